/*
 * Runs one UI step for a LinuxActivity, chosen by an action code. Code 1 replaces the content with
 * a SurfaceView, starts the render service once, binds to it and then calls nativeOnCreate. Every
 * other code calls LinuxActivity.animateLoading.
 */
package app.renderer;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.SurfaceView;

import app.billing.LinuxServiceConnection;

import nom.vrd.LinuxActivity;

public final class ActivityTask implements Runnable
{
	public final int action;
	public final LinuxActivity activity;

	public ActivityTask(LinuxActivity activity, int action)
	{
		this.action = action;
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		switch (action)
		{
			case 0: LinuxActivity.animateLoading(activity);return;

			case 1:
			{
				activity.animating = false;
				activity.surfaceView = new SurfaceView(activity);
				// The activity is the holder callback, so it receives this SurfaceView's surface
				// create, change and destroy events.
				activity.surfaceView.getHolder().addCallback(activity);
				activity.setContentView(activity.surfaceView);

				// start the render service in the foreground if it is not running yet
				if (!activity.isLaunched())
				{
					Intent intent = new Intent(activity, activity.getServiceClass());

					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
					{
						activity.startForegroundService(intent);
					}

					activity.markLaunched();
				}

				// connect to the render service for this instance
				activity.serviceConnection = new LinuxServiceConnection(activity);
				// The bind runs on every code-1 pass, while the start above is guarded by
				// isLaunched. BIND_AUTO_CREATE creates the service if it is not running.
				activity.bindService(new Intent(activity, activity.getServiceClass()), activity.serviceConnection, Context.BIND_AUTO_CREATE);
				
				activity.nativeOnCreate();
				return;
			}

			default: LinuxActivity.animateLoading(activity);return;
		}
	}
}

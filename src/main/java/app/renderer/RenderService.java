/*
 * Runs one Linux instance as a foreground service, with the instance id and launch activity
 * supplied by subclasses. On create it posts an ongoing notification and copies the X11 assets
 * into private storage. It then points TMPDIR at a per-instance folder and starts an
 * EglRenderThread. Clients bind to receive a RendererStub, which feeds surfaces to that thread. On
 * destroy the thread is stopped and joined, and then the whole process is killed.
 */
package app.renderer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import app.billing.AppUtils;
import app.cache.AppSupport;
import app.jobs.ProcessPriorityTask;

import com.garsanix.vr_desktop.Linux.X11.NomX;
import com.garsanix.vr_desktop.NativeUtils;

import java.io.File;

import nom.vrd.R;

public abstract class RenderService extends Service
{
	public static final int DEFAULT_ID = 0;

	public RendererStub binder;
	public EglRenderThread renderThread;

	public abstract Class getActivityClass();
	public abstract int getInstanceId();

	@Override
	public final IBinder onBind(Intent intent)
	{
		// One stub per service, created on first bind and handed to every later client.
		if (binder == null) binder = new RendererStub(this);

		return binder;
	}

	@Override
	public final boolean onUnbind(Intent intent)
	{
		// allow rebind if someone reconnects
		return true;
	}

	@Override
	public final void onCreate()
	{
		super.onCreate();

		final int notificationId = getInstanceId();
		final int instanceId = getInstanceId();
		final String instanceLabel = "Linux instance " + getInstanceId();
		final Class activityClass = getActivityClass();

		// The static flag limits channel creation to once per process.
		if (!AppUtils.channelCreated)
		{
			NotificationChannel channel = new NotificationChannel("LinuxInstances", "Linux instances", NotificationManager.IMPORTANCE_LOW);
			NotificationManager manager = getSystemService(NotificationManager.class);
			manager.createNotificationChannel(channel);
			AppUtils.channelCreated = true;
		}

		// Using the instance id as the request code keeps each instance's PendingIntent distinct.
		// Otherwise FLAG_UPDATE_CURRENT would overwrite a matching one.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, instanceId, new Intent(this, activityClass), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		// This keeps the startForegroundService call made in ActivityTask; the notification id
		// equals the instance id.
		startForeground(notificationId,
				new Notification.Builder(this, "LinuxInstances").setContentTitle(instanceLabel)
						.setContentText("Your Linux instance is running")
						.setSmallIcon(R.mipmap.ic_launcher).setOngoing(true)
						.setContentIntent(pendingIntent).build());

		// copy the linux assets to private storage
		File xhome = new File(getFilesDir().getAbsolutePath(), "X11");
		xhome.mkdirs();

		AppSupport.copyAssetFolder(getAssets(), "X11", xhome.getAbsolutePath());

		// use an instance specific temp directory
		File tmpdir = new File(xhome, "XInstance" + getInstanceId());
		// For instance 2 this is filesDir/X11/XInstance2, and TMPDIR is set to that path.
		tmpdir.mkdirs();

		NativeUtils.nativeSetEnv("TMPDIR", tmpdir.getAbsolutePath(), true);
		NomX.waitCallback = new ProcessPriorityTask(6);

		// The instance id doubles as the color mode.
		renderThread = new EglRenderThread(getInstanceId());
		renderThread.start();
	}

	@Override
	public final void onDestroy()
	{
		super.onDestroy();

		if (renderThread != null)
		{
			// Setting running and calling notifyAll under the lock wakes a thread blocked in
			// lock.wait. The interrupt cuts short its frame sleep.
			synchronized (renderThread.lock)
			{
				renderThread.running = false;
				renderThread.lock.notifyAll();
			}

			renderThread.interrupt();

			try
			{
				// Joining waits for the EGL teardown to finish before the process is killed below.
				renderThread.join();
			} catch (InterruptedException e)
			{
				// Restores the interrupt flag that join cleared.
				Thread.currentThread().interrupt();
			}

			renderThread = null;
		}

		android.os.Process.killProcess(android.os.Process.myPid());
	}

	@Override
	public final int onStartCommand(Intent intent, int flags, int startId)
	{
		// START_STICKY asks the system to recreate the service if its process is killed.
		return START_STICKY;
	}
}

/*
 * Base activity for one Linux display instance. It shows an animated loading text, loads the
 * native library on a background thread and then forwards lifecycle and key events to native code.
 * Subclasses supply the instance number, the launched flag and the render service class. Surfaces
 * from its SurfaceView go to the bound IRenderer, tagged with the static generation counter, which
 * each new surface raises. Every native call is gated on started, so callbacks that arrive before
 * loading finishes are dropped.
 */
package nom.vrd;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import app.tasks.BackgroundTask;

import app.billing.LinuxServiceConnection;

import compat.TaskDescriptionBuilder;

import app.touch.QueuedTaskHandler;

import app.renderer.IRenderer;
import app.renderer.ActivityTask;

public abstract class LinuxActivity extends Activity implements SurfaceHolder.Callback {
    
    /**
     * Shared by all subclasses; it starts at 1 and rises on each surfaceCreated, so the first
     * surface is sent as 2.
     */
    public static int generation = 1;
	
    public SurfaceView surfaceView;
    public LinuxServiceConnection serviceConnection;
    public QueuedTaskHandler handler;
    public TextView loadingText;
    
    // Set on the loading thread right after libDesktopV2 is loaded; the natives run only once it is.
    public volatile boolean started;
    public boolean bound;
	/**
	 * May be null; surfaceDestroyed checks for that, while updateSurface relies on bound instead.
	 */
	public IRenderer service;
	
    public boolean animating = true;
	
	/**
	 * The text cycles Loading, Loading.|, Loading..|, Loading...|, Loading..., then alternates
	 * between the last two; any other text is left as it is. Once animating is false the text is
	 * cleared and no further task is posted.
	 */
	public static void animateLoading(final LinuxActivity activity) {
		if (!activity.animating) {
			activity.loadingText.setText("");
		}
		else {
			String txt = activity.loadingText.getText().toString();
			if (txt.equals("Loading")) {
				activity.loadingText.setText("Loading.|");
			}
			else if (txt.equals("Loading.|")) {
				activity.loadingText.setText("Loading..|");
			}
			else if (txt.equals("Loading..|")) {
				activity.loadingText.setText("Loading...|");
			}
			else if (txt.equals("Loading...|")) {
				activity.loadingText.setText("Loading...");
			}
			else if (txt.equals("Loading...")) {
				activity.loadingText.setText("Loading...|");
			}
			activity.handler.postDelayed(new ActivityTask(activity, 2), "updateLoadingAnimation()", 500);
		}
	}

    public abstract int getGeneration();
    public abstract Class getServiceClass();
    public abstract boolean isLaunched();
    public abstract void markLaunched();

    public final void updateSurface() {
		Surface surface = surfaceView.getHolder().getSurface();
		// The surface is only sent while the service is bound and the surface is valid, so a call
		// before binding or after destruction does nothing.
		if (bound && surface != null && surface.isValid()) {
	    	try {
				service.setSurface(surface, generation);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
    }

	public native void nativeOnCreate();
    public native void nativeOnDestroy();
    public native void nativeOnConfigurationChanged();

    public native void nativeOnPause();
    public native void nativeOnResume();

	@Override
    public final boolean dispatchKeyEvent(KeyEvent event) {
    	// Until the library is loaded every key is reported as unhandled; super is never called,
    	// so the default Activity key handling does not run either.
    	return started && nativeDispatchKeyEvent(event.getKeyCode(), event.getAction());
    }

    public native boolean nativeDispatchKeyEvent(int keyCode, int action);


    @Override public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // For example, LinuxActivity1 with generation 3 gets the label "Linux 1, Generation: 3".
        String label = "Linux " + getGeneration() + ", Generation: " + generation;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        	ActivityManager.TaskDescription td = TaskDescriptionBuilder.newBuilder().setLabel(label).build();
        	setTaskDescription(td);
        }
        else {
        	setTaskDescription(new ActivityManager.TaskDescription(label, null, 0));
        }
        
		setContentView(R.layout.loading);

		loadingText = (TextView) findViewById(R.id.loadingTextView);

		// The first loading frame is posted 500 ms after creation, on the main looper.
		handler = new QueuedTaskHandler(getMainLooper());
		handler.postDelayed(new ActivityTask(this, 0), "updateLoadingAnimation()", 500);

		ActivityTask onLoaded = new ActivityTask(this, 1);
		
		if (!started) {
			// Loading runs on its own thread so that onCreate returns at once; onLoaded is handed
			// to that thread.
			new Thread(new BackgroundTask(10, this, onLoaded)).start();
		}
    }

    @Override public final void onDestroy() {
        super.onDestroy();
        // Unbinds only while bound, since unbinding a connection that isn't bound throws
        // IllegalArgumentException.
        if (bound) {
        	unbindService(serviceConnection);
    		serviceConnection = null;
            bound = false;
        }
	    
	    if (started) nativeOnDestroy();
	}

    @Override public final void onConfigurationChanged(final Configuration config) {
        super.onConfigurationChanged(config);
        if (started) nativeOnConfigurationChanged();
    }

    @Override public final void onPause() {
        super.onPause();
        if (started) nativeOnPause();
    }

    @Override public final void onResume() {
        super.onResume();
        if (started) nativeOnResume();
    }

    @Override public final void surfaceCreated(SurfaceHolder holder) {
    	// Raising the shared counter first gives each new surface its own number; surfaceDestroyed
    	// later clears by the current value.
    	generation++;
    	updateSurface();
    }

    @Override public final void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {}

    @Override public final void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // Reads the field once so the null check and the call use the same object; unlike
        // updateSurface, it does not test bound.
        IRenderer renderer = service;
    	if (renderer == null) return;
        try {
        	renderer.clearSurface(generation);
        }
        catch (RemoteException e) {
			e.printStackTrace();
		}
    }

}

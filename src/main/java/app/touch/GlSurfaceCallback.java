/*
 * Runs the EGL lifecycle of glView from surface callbacks. Creation sets up the default display, a
 * config, a window surface and an ES 2 context, queues start-up tasks, then starts a GL thread.
 * Destruction stops that thread before tearing EGL down. Size changes are queued only when glView
 * has a listener.
 */
package app.touch;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLDisplay;
import android.view.SurfaceHolder;

import com.garsanix.browser_module.OpenGLView;

public final class GlSurfaceCallback implements SurfaceHolder.Callback
{
	public final OpenGLView glView;

	public GlSurfaceCallback(OpenGLView openGLView)
	{
		glView = openGLView;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
		AppLog.debug("sdf", "OpenGLView.onSurfaceChanged: " + width + ", " + height);
		if (glView.listener != null) glView.queueEvent(new ConfigTask(this, width, height, 0));
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		AppLog.debug("sdf", "OpenGLView.onSurfaceCreated");
		EGLDisplay display = glView.eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
		int[] vers = new int[2];
		// The major version lands in vers[0] and the minor in vers[1], through the two offsets.
		EGL14.eglInitialize(display, vers, 0, vers, 1);
		AppLog.debug("sdf", "Initialized EGL version: " + vers[0] + "." + vers[1]);
		EGL14.eglBindAPI(EGL14.EGL_OPENGL_ES_API);

		int[] numConfigs = new int[1];
		EGLDisplay configDisplay = glView.eglDisplay;
		EGLConfig[] firstConfig = new EGLConfig[1];
		// Requests RGB 5-6-5 color, no depth buffer, ES 2 renderability and no multisampling.
		int[] config = new int[]
		{EGL14.EGL_RED_SIZE, 5, EGL14.EGL_GREEN_SIZE, 6, EGL14.EGL_BLUE_SIZE, 5, EGL14.EGL_DEPTH_SIZE, 0,
		 EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL14.EGL_SAMPLE_BUFFERS, 0, EGL14.EGL_SAMPLES, 0,
		 EGL14.EGL_NONE};
		// We initiate the search for a suitable configuration.
		if (!EGL14.eglChooseConfig(configDisplay, config, 0, firstConfig, 0, 1, numConfigs, 0))
		{
			AppLog.debug("EGL", "Initial eglChooseConfig failed at MSAA 0x");
		}
		// If the first query wrote nothing, the count keeps the array's initial zero and the
		// exception below is thrown.
		int count = numConfigs[0];
		if (count <= 0)
		{
			throw new IllegalArgumentException("No suitable EGL config found.");
		}

		// We now get the actual configurations and use the first one.
		EGLConfig[] configs = new EGLConfig[count];

		if (!EGL14.eglChooseConfig(configDisplay, config, 0, configs, 0, count, numConfigs, 0))
		{
			throw new IllegalArgumentException("Actual configurations retreival using eglChooseConfig failed");
		}

		// The same config backs both the window surface and the context.
		EGLConfig eglConfig = configs[0];
		glView.eglSurface = EGL14.eglCreateWindowSurface(glView.eglDisplay, eglConfig, holder, null, 0);
		int[] eglAttrs = new int[3];
		eglAttrs[0] = EGL14.EGL_CONTEXT_CLIENT_VERSION;
		eglAttrs[1] = 2;
		eglAttrs[2] = EGL14.EGL_NONE;
		glView.eglContext = EGL14.eglCreateContext(glView.eglDisplay, eglConfig, EGL14.EGL_NO_CONTEXT, eglAttrs, 0);
		// Both tasks are queued before the GL thread is started below.
		glView.queueEvent(new GlThreadTask(glView, 0));
		if (glView.listener != null)
		{
			glView.queueEvent(new androidx.lifecycle.MultiRoleTask(this, 3));
		}
		glView.glThread = new Thread(glView.threadGroup, new GlThreadTask(glView, 1), "GLThread");
		glView.glThread.start();
		// surfaceReady is set only once every EGL object exists and the thread is running.
		glView.surfaceReady = true;
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		AppLog.debug("sdf", "OpenGLView.onSurfaceDestroyed");
		glView.paused = true;
		glView.surfaceReady = false;
		// Wakes one thread waiting on queueLock, after the flags above are set, so it can observe
		// them.
		synchronized (glView.queueLock)
		{
			glView.queueLock.notify();
		}
		try
		{
			// The thread is joined before any EGL object is destroyed; an interrupt abandons the
			// wait and teardown goes on anyway.
			glView.glThread.join();
		}
		catch (InterruptedException e)
		{}
		glView.glThread = null;
		// The context is unbound first, then the context and surface are destroyed and the display
		// terminated.
		EGL14.eglMakeCurrent(glView.eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
		EGL14.eglDestroyContext(glView.eglDisplay, glView.eglContext);
		EGL14.eglDestroySurface(glView.eglDisplay, glView.eglSurface);
		EGL14.eglTerminate(glView.eglDisplay);
	}
}

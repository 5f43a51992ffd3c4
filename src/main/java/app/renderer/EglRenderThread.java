/*
 * Owns one EGL display and context on its own thread and redraws a window surface with an animated
 * clear color. The binder side supplies the Surface under lock, bumps serial and sets
 * surfaceChanged. The loop then picks up the change and makes the new surface current. While no
 * surface is set, the loop blocks in lock.wait. It ends when running turns false, then tears down
 * the surface, the context and the display in that order.
 */
package app.renderer;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.view.Surface;

public final class EglRenderThread extends Thread
{
	// selects which color channels the clear color animation uses
	public final int colorMode;

	public EglRenderThread(int colorMode)
	{
		this.colorMode = colorMode;
	}

	/**
	 * Guards surface, surfaceChanged and serial, which RendererStub writes from binder threads and
	 * this thread reads.
	 */
	public final Object lock = new Object();
	public Surface surface;
	public boolean surfaceChanged;
	public int serial;
	/**
	 * Volatile so the loop sees the stop flag set by RenderService.onDestroy without holding the
	 * lock.
	 */
	public volatile boolean running = true;

	public EGLDisplay display = EGL14.EGL_NO_DISPLAY;
	public EGLContext context = EGL14.EGL_NO_CONTEXT;
	public EGLSurface eglSurface = EGL14.EGL_NO_SURFACE;
	public EGLConfig eglConfig;

	public int width;
	public float phase;

	/**
	 * eglGetError returns the pending error and resets it, so this loop clears errors until
	 * EGL_SUCCESS comes back.
	 */
	public static void checkEglError()
	{
		int e;

		while ((e = EGL14.eglGetError()) != EGL14.EGL_SUCCESS)
		{
			Integer.toHexString(e);
		}
	}

	/**
	 * Always drops the old EGL surface first, so a null surface leaves nothing current.
	 */
	public final void makeSurfaceCurrent()
	{
		destroySurface();

		Surface s = surface;

		if (s == null) return;

		int[] attrs = new int[]{EGL14.EGL_NONE};
		eglSurface = EGL14.eglCreateWindowSurface(display, eglConfig, s, attrs, 0);
		checkEglError();

		if (eglSurface == EGL14.EGL_NO_SURFACE) return;

		boolean ok = EGL14.eglMakeCurrent(display, eglSurface, eglSurface, context);
		checkEglError();

		// A surface that cannot be made current is destroyed at once, so the render loop skips
		// drawing until a new surface arrives.
		if (!ok)
		{
			EGL14.eglDestroySurface(display, eglSurface);
			checkEglError();
			eglSurface = EGL14.EGL_NO_SURFACE;
			return;
		}

		int[] tmp = new int[1];

		EGL14.eglQuerySurface(display, eglSurface, EGL14.EGL_WIDTH, tmp, 0);
		checkEglError();
		width = tmp[0];

		EGL14.eglQuerySurface(display, eglSurface, EGL14.EGL_HEIGHT, tmp, 0);
		checkEglError();
		int height = tmp[0];

		// Height stays local while width is kept in a field. The viewport is set to the full
		// window size.
		GLES20.glViewport(0, 0, width, height);

		int glErr;

		while ((glErr = GLES20.glGetError()) != GLES20.GL_NO_ERROR)
		{
			switch (glErr)
			{
				case GLES20.GL_INVALID_ENUM:
				case GLES20.GL_INVALID_VALUE:
				case GLES20.GL_INVALID_OPERATION:
				case GLES20.GL_OUT_OF_MEMORY:
				case GLES20.GL_INVALID_FRAMEBUFFER_OPERATION:
					break;
				default:
					Integer.toHexString(glErr);
					break;
			}
		}
	}

	/**
	 * Unbinding the context before destroying the surface releases the surface while it is still
	 * current. The early return makes repeat calls harmless.
	 */
	public final void destroySurface()
	{
		if (eglSurface == EGL14.EGL_NO_SURFACE) return;

		// unbind context before destroy
		EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
		checkEglError();

		EGL14.eglDestroySurface(display, eglSurface);
		checkEglError();
		eglSurface = EGL14.EGL_NO_SURFACE;
	}

	@Override
	public final void run()
	{
		// get the default display
		display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
		checkEglError();

		if (display == EGL14.EGL_NO_DISPLAY)
		{
			throw new RuntimeException("eglGetDisplay failed");
		}

		int[] version = new int[2];
		boolean ok = EGL14.eglInitialize(display, version, 0, version, 1);
		checkEglError();

		if (!ok)
		{
			throw new RuntimeException("eglInitialize failed");
		}

		// choose EGL config
		EGLConfig[] configs = new EGLConfig[1];
		int[] numConfigs = new int[1];
		int[] configAttrs = new int[]{
				EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
				EGL14.EGL_SURFACE_TYPE, EGL14.EGL_WINDOW_BIT,
				EGL14.EGL_RED_SIZE, 8,
				EGL14.EGL_GREEN_SIZE, 8,
				EGL14.EGL_BLUE_SIZE, 8,
				EGL14.EGL_ALPHA_SIZE, 8,
				EGL14.EGL_NONE
		};

		ok = EGL14.eglChooseConfig(display, configAttrs, 0, configs, 0, configs.length, numConfigs, 0);
		checkEglError();

		if (!ok)
		{
			throw new RuntimeException("eglChooseConfig failed");
		}

		if (numConfigs[0] == 0)
		{
			throw new RuntimeException("No suitable EGLConfig");
		}

		eglConfig = configs[0];

		// create GLES context
		int[] ctxAttrs = new int[]{
				EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
				EGL14.EGL_NONE
		};
		context = EGL14.eglCreateContext(display, eglConfig, EGL14.EGL_NO_CONTEXT, ctxAttrs, 0);
		checkEglError();

		if (context == EGL14.EGL_NO_CONTEXT)
		{
			throw new RuntimeException("eglCreateContext failed");
		}

		// render loop
		while (running)
		{
			synchronized (lock)
			{
				// Waiting also destroys any stale EGL surface, so a cleared surface does not stay
				// bound while idle.
				while (running && surface == null)
				{
					destroySurface();
					try
					{
						lock.wait();
					} catch (InterruptedException ignored) {}
				}

				if (!running) break;

				// The flag is reset only after makeSurfaceCurrent, inside the lock, so a newer
				// setSurface cannot be lost between the two.
				if (surfaceChanged)
				{
					makeSurfaceCurrent();
					surfaceChanged = false;
				}
			}

			if (eglSurface == EGL14.EGL_NO_SURFACE) continue;

			// The three sines are about 2 radians apart. At phase 0 this gives r 0.5, g about 0.95
			// and b about 0.12.
			float r = (float) (0.5 + 0.5 * Math.sin(phase));
			float g = (float) (0.5 + 0.5 * Math.sin(phase + 2.0));
			float b = (float) (0.5 + 0.5 * Math.sin(phase + 4.0));

			if (colorMode == 1)
			{
				g = 0f; b = 0f;
			}
			if (colorMode == 2)
			{
				r = 0f; b = 0f;
			}

			GLES20.glClearColor(r, g, b, 1f);
			GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

			ok = EGL14.eglSwapBuffers(display, eglSurface);
			checkEglError();

			// drop the surface when swapping fails
			if (!ok)
			{
				synchronized (lock)
				{
					// With surface null, the next pass waits in lock.wait until setSurface
					// supplies a new Surface.
					surface = null;
					surfaceChanged = true;
				}

				destroySurface();
				continue;
			}

			// Phase grows 0.03 per frame. With the 16 ms sleep, one color cycle of 2π takes about
			// 210 frames.
			phase += 0.03f;

			try
			{
				Thread.sleep(16);
			} catch (InterruptedException ignored) {}
		}

		destroySurface();
		destroySurface();

		if (context != EGL14.EGL_NO_CONTEXT)
		{
			EGL14.eglDestroyContext(display, context);
			checkEglError();
			context = EGL14.EGL_NO_CONTEXT;
		}

		if (display != EGL14.EGL_NO_DISPLAY)
		{
			EGL14.eglTerminate(display);
			checkEglError();
			display = EGL14.EGL_NO_DISPLAY;
		}
	}
}

/*
 * Holds the state that a GL render thread, a Choreographer frame loop and the UI share: EGL
 * handles, flags for running, stopped, paused and render requests, and a queue of runnables.
 * queueEvent appends to that queue under the list's own monitor. Only while the view is running
 * and not stopped does it then notify queueLock, so a thread waiting on that lock wakes up. Other
 * classes read and write these public fields directly; LaunchActivity, for example, sets paused.
 */
package com.garsanix.browser_module;

import android.content.Context;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.util.AttributeSet;
import android.view.Choreographer;
import android.view.SurfaceView;

import app.tasks.FrameDispatcher;

import java.util.ArrayList;

import app.touch.FrameRenderer;

public class OpenGLView extends SurfaceView {

	public static final int defaultFlags = 0;
	public boolean running;
	public ThreadGroup threadGroup;
	public FrameRenderer listener;
	/**
	 * A raw list of Runnables that is guarded by its own monitor. queueLock is used only for the
	 * wake-up signal.
	 */
	public final ArrayList pendingEvents = new ArrayList();
	public final Object queueLock = new Object();
	public EGLDisplay eglDisplay;
	public EGLSurface eglSurface;
	public EGLContext eglContext;
	public boolean stopped,
			renderRequested,
			paused,
			surfaceReady;
	public Choreographer choreographer;
	public FrameDispatcher frameCallback;
	public Thread glThread;

	public OpenGLView(Context context) {
		super(context);
	}

	public final void queueEvent(Runnable r) {
		synchronized(pendingEvents) {
			pendingEvents.add(r);
		}
		// Wake the waiting GL thread so it picks up the queued runnable
		if(running && !stopped)
			synchronized(queueLock) {
				queueLock.notify();
			}
	}

	public void setListener(FrameRenderer cb) {
		listener = cb;
	}

	public Thread getGlThread() {
		return glThread;
	}

	public OpenGLView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

}

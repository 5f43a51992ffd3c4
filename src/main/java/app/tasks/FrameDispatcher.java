/*
 * Choreographer frame callback with two modes: kind 0 runs a wrapped runnable once, and any other
 * kind drives one frame of an OpenGLView. When the view has a listener, the callback records frame
 * timing on the owning VrScene, runs the frame tasks queued since the last frame, and calls
 * onResume on every mode listener. It then wakes a waiter on the view's queue lock when a render
 * is due, and reposts the view's callback unless the view is paused.
 */
package app.tasks;

import android.view.Choreographer;

import app.download.DeployListener;
import app.download.ScreenRenderer;
import app.download.VrScene;

import app.touch.FrameRenderer;

import com.garsanix.browser_module.OpenGLView;

import java.util.ArrayList;

public final class FrameDispatcher implements Choreographer.FrameCallback {

    public final int kind;
    public final Object target;

    public FrameDispatcher(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void doFrame(long frameTimeNanos) {
        switch (kind) {
            case 0:
                ((Runnable) target).run();
                break;
            default:
                OpenGLView view = (OpenGLView) target;
                FrameRenderer frameListener = view.listener;
                if (frameListener != null) {
                    ScreenRenderer listener = (ScreenRenderer) frameListener;
                    long timeNanos = System.nanoTime();
                    // Measures the time since the previous frame in milliseconds as a float;
                    // minFrameTime is only ever lowered here. Example: 116666667 − 100000000 ns
                    // gives 16.67 ms.
                    float time = timeNanos - ((VrScene) listener.owner).lastFrameTime;
                    time /= 1e6f;
                    ((VrScene) listener.owner).lastFrameTime = timeNanos;
                    if (time < ((VrScene) listener.owner).minFrameTime) {
                        ((VrScene) listener.owner).minFrameTime = time;
                    }

                    // The queue is copied and emptied under its lock, then run outside it, so
                    // tasks queued during the run wait for the next frame.
                    synchronized (((VrScene) listener.owner).frameTasks) {
                        ((VrScene) listener.owner).runningFrameTasks.clear();
                        ((VrScene) listener.owner).runningFrameTasks.addAll(((VrScene) listener.owner).frameTasks);
                        ((VrScene) listener.owner).frameTasks.clear();
                    }

                    for (Runnable task : (ArrayList<Runnable>) ((VrScene) listener.owner).runningFrameTasks) task.run();

                    ((VrScene) listener.owner).runningFrameTasks.clear();

                    synchronized (((VrScene) listener.owner).modeListeners) {
                        for (int i = 0; i < ((VrScene) listener.owner).modeListeners.size(); i++)
                            ((DeployListener) ((VrScene) listener.owner).modeListeners.get(i)).onResume();
                    }
                }
                synchronized (view.queueLock) {
                    // When the surface is ready and a render was requested, stopped is set and one
                    // waiter on queueLock is woken.
                    if (view.surfaceReady && view.renderRequested) {
                        view.stopped = true;
                        view.queueLock.notify();
                    }
                }
                // A frame callback fires only once, so this repost keeps the per-frame loop going.
                // While paused the loop stops until something posts the callback again.
                if (!view.paused) view.choreographer.postFrameCallback(view.frameCallback);

                break;
        }
    }
}

/*
 * Posts a runnable to run once on the calling thread's next Choreographer frame.
 */
package app.tasks;

import android.view.Choreographer;

public abstract class FrameScheduler {
    public static void postOnFrame(Runnable runnable) {
        Choreographer.getInstance().postFrameCallback(new FrameDispatcher(runnable, 0));
    }
}

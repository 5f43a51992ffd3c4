/*
 * Wraps a callback in a BackgroundTask tied to this object. runOnce posts that task to its
 * FrameDispatcher under the stored name and delay.
 */
package app.download;

import app.tasks.BackgroundTask;
import app.touch.FrameDispatcher;

public final class PostedTask {

    public final Object dispatcher;
    public final Object task;
    public boolean ran;

    public final Object name;
    public final int time;

    public PostedTask(FrameDispatcher dispatcher, Runnable callback,
        String name, int delayMillis) {
        this.dispatcher = dispatcher;
        this.name = name;
        this.time = delayMillis;
        this.task = new BackgroundTask(7, this, callback);
    }

    // Posts the task at most once
    public void runOnce() {
        // ran is tested and set under this object's lock, so concurrent callers post only once;
        // the post itself happens outside the lock.
        synchronized (this) {
            if (ran) {
                return;
            }
            ran = true;
        }
        ((FrameDispatcher) this.dispatcher).postDelayed(
                (Runnable) this.task, (String) this.name, this.time);
    }
}

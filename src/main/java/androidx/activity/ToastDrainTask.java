/*
 * Drains a toast overlay's message queue one entry at a time on the overlay's container view. Each
 * run takes the head message, posts the overlay's shared reposition task to show its name, and
 * reposts itself after the message's duration. The overlay's queue, showing flag, current message
 * and scheduled flag are shared state.
 */
package androidx.activity;

import android.view.View;

import app.touch.NamedSlot;
import app.touch.ReleaseTask;
import app.touch.ToastOverlay;

/**
 * The app's merged runnable. Kind 13: the toast overlay's queue drain, posted on its container.
 */
public final class ToastDrainTask implements Runnable {
    public final int kind;
    public final Object target;

    public ToastDrainTask(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            default:
                // Shows the next queued message for its time, then comes back for the one after.
                // Paused (showing set by onPause), it waits for onResume to post it again. An empty
                // queue hides the toast and ends the drain.
                ToastOverlay overlay = (ToastOverlay) this.target;
                // The showing check, the emptiness check and the removal all happen under the
                // queue's lock, so they form one step against any other code locking the queue.
                synchronized (overlay.queue) {
                    if (overlay.showing) return;
                    if (overlay.queue.isEmpty()) {
                        overlay.current = null;
                        overlay.scheduled = false;
                        overlay.toastView.setVisibility(View.GONE);
                        return;
                    }
                    NamedSlot next = (NamedSlot) overlay.queue.remove(0);
                    overlay.current = next;
                    overlay.displayTime = next.duration;
                    ReleaseTask show = overlay.repositionTask;
                    show.name = next.name;
                    show.scheduled = true;
                    overlay.containerView.post(show);
                    // Reposting this same task after the message's duration (for example 3000 ms)
                    // is what moves on to the next message. The drain stops only through the
                    // showing flag or the empty-queue branch.
                    overlay.containerView.postDelayed(this, next.duration);
                }
        }
    }
}

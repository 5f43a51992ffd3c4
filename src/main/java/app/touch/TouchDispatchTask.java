/*
 * Runnable for the touchpad listener, selected by kind. Kind 0 only unlocks scrolling. Any other
 * kind works on the queued move points while holding the pendingEvents lock. Below the scroll slop
 * it sends nothing: it re-posts itself while points wait and marks touch active. At or above the
 * slop, with touch inactive, it flushes a pending primary press, sends every due point as a
 * relative move, and re-posts if points remain. With touch active it clears the flag and drops the
 * queue.
 */
package app.touch;

import android.os.SystemClock;

import app.input.InputController;
import app.input.RemoteActions;

public final class TouchDispatchTask implements Runnable {
    public final int kind;
    public final TouchpadListener listener;

    public TouchDispatchTask(TouchpadListener listener, int kind) {
        this.kind = kind;
        this.listener = listener;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0 -> this.listener.scrollLocked = false;
            default -> {
                synchronized (listener.pendingEvents) {
                    // Only the first pointer's velocity decides the branch.
                    if (listener._pointers[0].velocity < listener.scrollSlopPx) {
                        if (listener.pendingEvents.size() > 0) {
                            listener.handler.schedule("dispatch touchpad move event", listener.dispatchTask);
                        }
                        listener.touchActive = true;
                    } else {
                        if (!listener.touchActive) {
                            ScheduledTask task = listener.primaryDownTask;
                            if (task.scheduled) {
                                task.cancel();
                                // cancel clears scheduled, and run executes the press right away,
                                // so the press is sent before any move.
                                task.run();
                            }
                            long now = SystemClock.uptimeMillis();
                            // Deliver every queued move whose time has come.
                            while (true) {
                                TimedPoint point = (TimedPoint) listener.pendingEvents.peek();
                                // Points are taken from the head in order; the first point not yet
                                // due stops the loop, even if later ones are due.
                                if (point == null || point.time > now) {
                                    break;
                                }
                                RemoteActions actions = listener.inputSender;
                                float x = point.x;
                                float y = point.y;
                                InputController controller = actions.owner;
                                controller.loadCursorImages();
                                // Each point switches the controller to input mode 1, records
                                // activity and resets the visibility timer before moving.
                                InputController.setInputMode(controller, 1);
                                controller.markActivity();
                                controller.resetVisibilityTimer(false);
                                controller.pointerController.moveBy(x, y, true);
                                // Removed only after moveBy; the head is still the peeked point
                                // because the lock is held.
                                listener.pendingEvents.remove();
                            }
                            if (listener.pendingEvents.size() > 0) {
                                // Re-posting picks up the points that were not yet due.
                                listener.handler.schedule("dispatch touchpad move event", listener.dispatchTask);
                            }
                        } else {
                            listener.touchActive = false;
                            listener.clearPendingEvents();
                        }
                    }
                }
            }
        }
    }
}

/*
 * Virtual mouse cursor kept in one eye's pixel space, which reports to a CursorEventSink through a
 * single reused CursorMotionState. show and hide send the press start and end with a numbered
 * buttonState. moveBy scales, clamps and change-checks under lock, then sends through syncTask and
 * onDrag. setPosition places the cursor and may reuse moveBy with zero deltas. The constructor
 * queues a centering task, and the animator shares the same event and sender.
 */
package app.input;

import app.download.DeployHandler;
import app.projection.Point2F;
import app.tasks.ToolModeResolver;
import app.touch.FrameDispatcher;

import codec.CursorEventSink;

public final class VirtualCursor {

    public final CursorEventSink host;
    public final Point2F position;
    public final Point2F lastSentPosition;
    public final FrameDispatcher sender;
    public final CursorMotionState event;
    public boolean pressed;

    public int pointerState;
    public int defaultState;
    public final Object lock;
    public boolean locked;
    public boolean visible;
    public final CursorAnimator animator;
    /**
     * Number of coming moveBy calls to drop. Every call decrements it, so it goes negative
     * afterwards.
     */
    public int skipFrames;
    public final CursorSyncTask syncTask;
    /** Numbers the presses: the window tree keeps a press on its window by this id (buttonState). */
    public int pressCount;

    public VirtualCursor(DeployHandler sender, CursorEventSink host) {
        position = new Point2F();
        lastSentPosition = new Point2F();
        event = new CursorMotionState(position);
        pointerState = 1;
        defaultState = 1;
        visible = false;
        lock = new Object();
        animator = new CursorAnimator(this);
        syncTask = new CursorSyncTask(this);
        this.sender = sender;
        this.host = host;
        sender.schedule("VirtualCursor move cursor to screen center",
                new CursorCenteringTask(this, host));
    }

    public final void show() {
        int id = pointerState;
        CursorMotionState event = this.event;
        event.action = 4;
        event.toolMode = id;
        long currentTime = System.nanoTime() / 1000000L;
        // downTime is static, so the following moves and the release report this press's start.
        CursorMotionState.downTime = currentTime;
        event.eventTime = currentTime;
        event.startTime = currentTime;
        // The moves and the release of this press carry the same id; hide() clears it.
        event.buttonState = ++pressCount;
        host.handleEvent(event);
        visible = true;
    }

    public final void hide() {
        CursorAnimator anim = animator;
        // A running animation is asked to finish: it either stops now or switches to damped mode
        // and stops on a later frame.
        if (anim.active) anim.tryFinish();

        int id = pointerState;
        CursorMotionState event = this.event;
        event.action = 5;
        event.toolMode = id;
        event.startTime = CursorMotionState.downTime;
        event.eventTime = System.nanoTime() / 1000000L;
        host.handleEvent(event);
        // Cleared after sending, so the release itself still carries the press id.
        event.buttonState = 0;
        visible = false;
        pointerState = defaultState;

    }

    public final void moveBy(float dx, float dy, boolean didPress) {
        synchronized (lock) {
            // Checked under the lock, so a dropped call changes nothing else; calls from
            // setPosition with update also count.
            if (skipFrames-- > 0) return;

            int maxX = ((InputController) host.data).host.getEyeWidth() - 1;
            int maxY = ((InputController) host.data).host.screenHeight - 1;
            if (maxX == 0) return;

            int mode = ToolModeResolver.resolve(((InputController) host.data).inputMode);
            float speed;
            if (mode == 0) {
                InputController ic = (InputController) host.data;
                // Mode 0 with tap-to-click, and mode 3, move at speed 1; every other case uses
                // moveSpeed.
                speed = ic.touchController.tapToClickEnabled ? 1f : ic.moveSpeed;
            } else if (mode == 3) {
                speed = 1f;
            } else {
                InputController ic = (InputController) host.data;
                speed = ic.moveSpeed;
            }

            // Speed ramps up from 1 to the full speed over move lengths of 1 to 16
            float moveLength = (float) Math.sqrt(dx * dx + dy * dy);
            // Example: moveSpeed 3 with a move of (6, 8) has length 10, so factor is 9/15 = 0.6
            // and speed is 1 + 0.6 × 2 = 2.2, giving deltas (−13.2, 17.6).
            float factor = (moveLength - 1f) / 15.0f;
            if (factor > 1f) factor = 1f;
            if (factor <= 0f) {
                speed = 1f;
            } else if (factor < 1f) {
                speed = 1f + factor * (speed - 1f);
            }

            // The x delta is negated, so input x runs opposite to screen x.
            float newDx = 0f - dx * speed;
            float newDy = speed * dy;

            // Set the event delta
            event.dx = newDx;
            event.dy = newDy;

            float newX = position.x + newDx;
            float newY = position.y + newDy;

            if (newX > (float) maxX) newX = (float) maxX;
            if (newX < 0f) newX = 0f;
            if (newY > (float) maxY) newY = (float) maxY;
            if (newY < 0f) newY = 0f;

            position.x = newX;
            position.y = newY;

            boolean shouldUpdate = false;
            // With no delta, an update is sent only if the position has drifted more than half a
            // pixel from the last sent one, e.g. after setPosition.
            if (newDx == 0f && newDy == 0f) {
                float lastDx = lastSentPosition.x - newX;
                float lastDy = lastSentPosition.y - newY;
                float lastDist = (float) Math.sqrt(lastDx * lastDx + lastDy * lastDy);
                shouldUpdate = lastDist > 0.5f;
            } else {
                shouldUpdate = true;
            }

            if (shouldUpdate) {
                // syncTask sends the move or hover event, and onDrag then gets the clamped
                // position.
                syncTask.run();
                float x = position.x;
                float y = position.y;
                lastSentPosition.x = x;
                lastSentPosition.y = y;
                host.onDrag(newX, newY);
            }

            if (didPress) {
                // updateTarget receives true only on the first pressed call after an unpressed
                // one.
                host.updateTarget(!pressed);
            }
            pressed = didPress;
        }
    }


    public final void setPosition(float newX, float newY, boolean changeX, boolean changeY,
                                  boolean press, boolean update) {
        synchronized (lock) {
            float x = changeX ? newX : position.x;
            float y = changeY ? newY : position.y;
            position.x = x;
            position.y = y;
            if (update) {
                // Zero deltas reuse moveBy's drift check and press handling; the nested lock is
                // the same reentrant monitor.
                moveBy(0.0f, 0.0f, press);
            }
        }
    }

}

/*
 * Sends the cursor's position to the host when it has changed since the last send or the event
 * carries a delta. It sends a move (action 2) while the cursor is shown and action 3 while hidden.
 * VirtualCursor.moveBy calls it directly.
 */
package app.input;

import app.projection.Point2F;

public final class CursorSyncTask implements Runnable {
    public final VirtualCursor cursor;

    public CursorSyncTask(VirtualCursor virtualCursor) {
        cursor = virtualCursor;
    }

    @Override
    public final void run() {
        VirtualCursor virtualCursor = cursor;
        if (!virtualCursor.visible) {
            // A hidden cursor falls back to its default pointer state before anything is sent.
            virtualCursor.pointerState = virtualCursor.defaultState;
        }
        CursorMotionState event = virtualCursor.event;
        Point2F position = virtualCursor.position;
        Point2F lastSent = virtualCursor.lastSentPosition;
        if (event.dx != 0.0F ||
                event.dy != 0.0F ||
                !(lastSent.x == position.x &&
                        lastSent.y == position.y)) {
            float x = position.x;
            float y = position.y;
            // Recording the position first means the next call sends nothing if the position is
            // unchanged and the delta is zero.
            lastSent.x = x;
            lastSent.y = y;
            if (virtualCursor.visible) {
                int toolMode = virtualCursor.pointerState;
                event.action = 2;
                event.toolMode = toolMode;
                event.startTime = CursorMotionState.downTime;
                event.eventTime = System.nanoTime() / 1000000L;
            } else {
                int toolMode = virtualCursor.pointerState;
                event.action = 3;
                event.toolMode = toolMode;
                event.startTime = CursorMotionState.downTime;
                event.eventTime = System.nanoTime() / 1000000L;
            }
            virtualCursor.host.handleEvent(event);
        }
    }
}

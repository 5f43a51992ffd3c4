/*
 * Keeps rescheduling itself on the cursor's sender to place the cursor at the center of one eye's
 * area. It only stores the position and sends no event, since update is false.
 */
package app.input;

import codec.CursorEventSink;

public final class CursorCenteringTask implements Runnable {
    public final VirtualCursor cursor;
    public final CursorEventSink context;
    public int retries;

    public CursorCenteringTask(VirtualCursor virtualCursor, CursorEventSink pool) {
        cursor = virtualCursor;
        context = pool;
        retries = 20;
    }

    // Retries until the host has a width, then a limited number of times more.
    @Override
    public final void run() {
        CursorEventSink pool = context;
        int width = ((InputController) pool.data).host.getEyeWidth();
        VirtualCursor virtualCursor = cursor;
        if (width > 0) {
            virtualCursor.setPosition(
                    (float) width * 0.5F,
                    (float) ((InputController) pool.data).host.screenHeight * 0.5F, true, true, true, false);
            // retries starts at 20, so once a width appears the cursor is centered 21 times before
            // the task stops. While the width is 0 it repeats with no limit.
            if (retries-- == 0) {
                return;
            }
        }
        virtualCursor.sender.schedule("VirtualCursor move cursor to screen center", this);
    }
}

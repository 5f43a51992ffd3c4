/*
 * Turns stylus touches into mouse actions on a RemoteActions handler. A press or hover may first
 * issue tapAt to put the cursor under the pen, and presses and releases become button presses.
 * Move samples are collected in a locked list, and a flush task is queued on the frame dispatcher
 * for them. The tap anchor, last down time and path length carry state from one gesture to the
 * next.
 */
package app.input;

import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;

import androidx.lifecycle.MultiRoleTask;

import app.touch.AppLog;
import app.touch.FrameDispatcher;

import com.garsanix.vr_desktop.LaunchActivity;

import java.util.LinkedList;

public final class StylusTouchListener implements View.OnTouchListener {
    public final LinkedList<TouchPoint> history;
    public final FrameDispatcher target;
    public final MultiRoleTask flushTask;
    public float downX;
    public float downY;
    public long lastDownTime;
    public final float moveSlop;
    public final float tapSlop;
    public final RemoteActions handler;
    public float movedDistance;
    public float lastX;
    public float lastY;

    public StylusTouchListener(LaunchActivity activity, FrameDispatcher actions, RemoteActions mouseEmulator) {
        history = new LinkedList<>();
        flushTask = new MultiRoleTask(this, 15);
        target = actions;
        handler = mouseEmulator;
        // Both slops are 9 dp in pixels, e.g. 18 px at density 2.
        float slop = activity.getResources().getDisplayMetrics().density * 9.0F;
        tapSlop = slop;
        moveSlop = slop;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        // All bits of InputDevice.SOURCE_STYLUS must be set; other sources return false
        // and are left to other listeners.
        if ((motionEvent.getSource() & InputDevice.SOURCE_STYLUS) == InputDevice.SOURCE_STYLUS) {
            RemoteActions mouseEmulator = handler;
            int maskedAction = motionEvent.getActionMasked();
            if (maskedAction == 0) {
                float eventX = motionEvent.getX();
                float eventY = motionEvent.getY();
                long eventTime = motionEvent.getEventTime();
                float delta = (float) (eventTime - lastDownTime);
                float dx = eventX - downX;
                float dy = eventY - downY;
                float distance = (float) Math.sqrt((double) (dx * dx + dy * dy));
                // A new tapAt is issued if more than 240 ms (event times are in milliseconds)
                // passed since the last down, the pen landed beyond the slop from the last anchor,
                // or the previous stroke wandered farther than the slop. Otherwise no tapAt is
                // sent and the anchor keeps its old value.
                if (delta > (float) 240 || distance > tapSlop || movedDistance > moveSlop) {
                    mouseEmulator.tapAt(eventX, eventY);
                    downX = eventX;
                    downY = eventY;
                }
                mouseEmulator.pressButton(true);
                // Path length restarts with each press, and lastX/lastY start from the press
                // point.
                movedDistance = 0.0F;
                lastDownTime = eventTime;
                lastX = eventX;
                lastY = eventY;
            } else if (maskedAction == 5) {
                AppLog.error("sdf", "Received ACTION_POINTER_DOWN in Stylus. This is abnormal?");
            } else if (maskedAction == 1) {
                // The flush runs on this thread before the list is cleared and the button
                // released.
                flushTask.run();
                synchronized (history) {
                    history.clear();
                }
                mouseEmulator.releaseButton(true);
            } else if (maskedAction == 2) {
                int historySize = motionEvent.getHistorySize();
                // Visits each historical sample and then the current one (index historySize),
                // adding each step to the path length.
                for (int i = 0; i < historySize + 1; i++) {
                    float currentX = i == historySize ? motionEvent.getX() : motionEvent.getHistoricalX(i);
                    float currentY = i == historySize ? motionEvent.getY() : motionEvent.getHistoricalY(i);
                    movedDistance += (float) Math.sqrt((double) ((currentX - lastX) * (currentX - lastX) +
                            (currentY - lastY) * (currentY - lastY)));
                    lastX = currentX;
                    lastY = currentY;
                    TouchPoint point = new TouchPoint(currentX, currentY);
                    synchronized (history) {
                        history.add(point);
                        // Only the add that makes the list non-empty queues the flush, so one
                        // queued flush covers a batch. The check sits under the same lock as the
                        // add.
                        if (history.size() == 1) {
                            target.enqueue(flushTask);
                        }
                    }
                }
            } else if (maskedAction == 7) {
                float eventX = motionEvent.getX();
                float eventY = motionEvent.getY();
                float delta = (float) (motionEvent.getEventTime() - lastDownTime);
                float dx = eventX - downX;
                float dy = eventY - downY;
                float distance = (float) Math.sqrt((double) (dx * dx + dy * dy));
                // Hover uses the same time and distance rules as a press, but ignores path length
                // and does not move the anchor.
                if (delta > (float) 240 || distance > tapSlop) {
                    mouseEmulator.tapAt(motionEvent.getX(), motionEvent.getY());
                }
            }
            return true;
        }
        return false;
    }
}

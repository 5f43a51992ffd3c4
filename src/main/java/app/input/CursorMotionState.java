/*
 * Mutable cursor event record that the cursor, animator and sync task fill in and hand to the
 * host, and that toMotionEvent turns into an Android MotionEvent. The kind of event is chosen by
 * passing action through ToolModeResolver. Pointer data goes through the shared PointerTemplates
 * objects, so one conversion must finish before the next starts. Static fields hold times shared
 * by all instances: the press start time and the scroll step counter.
 */
package app.input;

import android.view.MotionEvent;

import app.projection.Coordinates;
import app.projection.Point2F;
import app.tasks.ToolModeResolver;
import app.touch.AppLog;

public final class CursorMotionState {
    public static long downTime;
    public static long lastTime;
    public static long sequence;
    public float dx;
    public float dy;
    public float scroll;
    public Coordinates coordinates;
    public int buttonState;
    public int toolMode;
    public long startTime;
    public long eventTime;
    public int action;

    public CursorMotionState(Coordinates coords) {
        coordinates = coords;
    }

    public final MotionEvent toMotionEvent() {
        int action = this.action;
        // Returns null for an unset action, for non-cartesian coordinates, and for any resolved
        // value outside 0 to 7.
        if (action == 0) {
            return null;
        }
        Coordinates coords = coordinates;
        if (!(coords instanceof Point2F)) {
            AppLog.error("sdf", "Motion events must have cartesian coordinates");
            return null;
        }
        Point2F point = (Point2F) coords;
        int result = ToolModeResolver.resolve(action);
        MotionEvent.PointerCoords pointer = PointerTemplates.coords;
        switch (result) {
            case 0:
                // Scroll: AXIS_VSCROLL carries the signed amount, sent as a mouse event (tool type
                // 3) from a pointer-class source with no down time.
                pointer.setAxisValue(9, scroll);
                PointerTemplates.props.toolType = 3;
                return MotionEvent.obtain(0L, eventTime, 8, 1, PointerTemplates.propsArray, PointerTemplates.coordsArray, 0, 0, 0.0F, 0.0F, 0, 0, 2, 0);
            case 1:
                pointer.x = point.x;
                pointer.y = point.y;
                // toolMode 1 reports a finger and any other mode a mouse. Cases 1, 3 and 4 are
                // move, down and up with the primary button; case 2 is a hover move with no
                // button.
                PointerTemplates.props.toolType = toolMode != 1 ? 3 : 1;
                return MotionEvent.obtain(startTime, eventTime, 2, 1, PointerTemplates.propsArray, PointerTemplates.coordsArray, 0, 1, 0.0F, 0.0F, 0, 0, 0, 0);
            case 2:
                pointer.x = point.x;
                pointer.y = point.y;
                PointerTemplates.props.toolType = toolMode != 1 ? 3 : 1;
                return MotionEvent.obtain(startTime, eventTime, 7, 1, PointerTemplates.propsArray, PointerTemplates.coordsArray, 0, 0, 0.0F, 0.0F, 0, 0, 2, 0);
            case 3:
                pointer.x = point.x;
                pointer.y = point.y;
                PointerTemplates.props.toolType = toolMode != 1 ? 3 : 1;
                // Presses start a new gesture, so their down time is their own event time.
                return MotionEvent.obtain(eventTime, eventTime, 0, 1, PointerTemplates.propsArray, PointerTemplates.coordsArray, 0, 1, 0.0F, 0.0F, 0, 0, 0, 0);
            case 4:
                pointer.x = point.x;
                pointer.y = point.y;
                PointerTemplates.props.toolType = toolMode != 1 ? 3 : 1;
                return MotionEvent.obtain(startTime, eventTime, 1, 1, PointerTemplates.propsArray, PointerTemplates.coordsArray, 0, 1, 0.0F, 0.0F, 0, 0, 0, 0);
            case 5:
                pointer.x = point.x;
                pointer.y = point.y;
                PointerTemplates.props.toolType = 3;
                // Cases 5 and 6 repeat the down and up pair with the secondary button, always as a
                // mouse.
                return MotionEvent.obtain(eventTime, eventTime, 0, 1, PointerTemplates.propsArray, PointerTemplates.coordsArray, 0, 2, 0.0F, 0.0F, 0, 0, 0, 0);
            case 6:
                pointer.x = point.x;
                pointer.y = point.y;
                PointerTemplates.props.toolType = 3;
                return MotionEvent.obtain(startTime, eventTime, 1, 1, PointerTemplates.propsArray, PointerTemplates.coordsArray, 0, 2, 0.0F, 0.0F, 0, 0, 0, 0);
            case 7:
                pointer.x = point.x;
                pointer.y = point.y;
                PointerTemplates.props.toolType = 1;
                // Hover exit, reported as a finger.
                return MotionEvent.obtain(eventTime, eventTime, 10, 1, PointerTemplates.propsArray, PointerTemplates.coordsArray, 0, 0, 0.0F, 0.0F, 0, 0, 2, 0);
            default:
                return null;
        }
    }

    /**
     * Copies every field except coordinates, which stay this object's own.
     */
    public final void copyFrom(CursorMotionState other) {
        action = other.action;
        buttonState = other.buttonState;
        toolMode = other.toolMode;
        startTime = other.startTime;
        eventTime = other.eventTime;
        scroll = other.scroll;
        dx = other.dx;
        dy = other.dy;
    }
}

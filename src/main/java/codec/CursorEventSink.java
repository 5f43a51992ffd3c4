/*
 * Turns virtual cursor positions, given in eye-view pixels, into yaw and pitch, and routes them.
 * Pointer events are copied into the controller's shared pointerTracker and delivered to the
 * host's root node. Drags move the drawn cursor and ask for a redraw. toAngles is the one
 * conversion that every path uses. handleEvent writes the controller's touchPoint on every call,
 * so touchPoint holds the angles of the latest handled event.
 */
package codec;

import app.input.CursorMotionState;
import app.input.InputController;
import app.projection.LatLong;
import app.projection.PerspectiveProjection;
import app.projection.Point2F;
import app.window.RenderWindow;

/**
 * The virtual cursor's event sink: its pointer events go to the scene's window tree, and its
 * moves place the drawn cursor. The cursor's positions are pixels of the eye view with y from the
 * bottom, linear in yaw and pitch (as RenderWindow.computeOffsets maps them); the window tree
 * takes the cursor as a LatLong (longitude = yaw, latitude = pitch), so each event is handed on
 * through the controller's pointerTracker with its position turned into angles.
 */
public final class CursorEventSink {
    /**
     * Holds the same controller as inputController, typed only as Object.
     */
    public final Object data;
    public final InputController inputController;

    public CursorEventSink(InputController inputController) {
        this.data = inputController;
        this.inputController = inputController;
    }

    /** The yaw and pitch of the cursor pixel (x, y). */
    public final void toAngles(float x, float y, LatLong out) {
        // x is mapped onto -1..1 across the eye width and negated, so the left edge gives +maxYaw.
        // For example, x = 0 gives yaw = maxYaw and x = width/2 gives 0.
        float yaw = -(x * 2.0f / this.inputController.host.getEyeWidth() - 1.0f) * PerspectiveProjection.getMaxYaw();
        out.longitude = yaw;
        // Pitch is scaled by the screen height, not the eye width, and its range depends on the
        // yaw just computed. For example, y = screenHeight gives +maxPitch(yaw).
        out.latitude = (y * 2.0f / this.inputController.host.screenHeight - 1.0f) * PerspectiveProjection.getMaxPitch(yaw);
    }

    public final void handleEvent(CursorMotionState event) {
        InputController controller = this.inputController;
        CursorMotionState pointer = controller.pointerTracker;
        // The root node receives the controller's tracker, not event itself, so the tracker is
        // filled from event first.
        pointer.copyFrom(event);
        Point2F position = (Point2F) event.coordinates;
        // touchPoint gets the angles before onPointer runs, so code reached from the root node can
        // already read them.
        toAngles(position.x, position.y, controller.touchPoint);
        controller.host.rootNode.onPointer(pointer);
    }

    /** Button events that are not the primary button's (actions 6 and 7). */
    public final void dispatch(CursorMotionState event) {
        handleEvent(event);
    }

    /**
     * Places the drawn cursor at (x, y) and clamps it into the current bounds; a clamped cursor is
     * moved back through InputController.moveCursor, whose moving flag ends the round trip.
     */
    public final void onDrag(float x, float y) {
        InputController controller = this.inputController;
        // A fresh LatLong keeps drags from overwriting touchPoint, which only handleEvent writes.
        LatLong angles = new LatLong();
        toAngles(x, y, angles);
        ((RenderWindow) controller.activeCursor).computeOffsets(angles.longitude, angles.latitude);
        controller.moveCursor(angles.longitude, angles.latitude);
        controller.host.requestRender();
    }

    /** A press starts (true) or goes on (false): the drawn cursor is redrawn. */
    public final void updateTarget(boolean pressStarted) {
        this.inputController.host.requestRender();
    }
}

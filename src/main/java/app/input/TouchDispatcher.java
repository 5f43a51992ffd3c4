/*
 * Routes cursor motion events to a single component. It drops an event when the component is not
 * clickable, or, unless the event is exempt, when it lies outside the target projection. Accepted
 * events are converted into the target's y-down space and forwarded as a reused copy to the event
 * filter. A button state that the filter accepted is remembered, so later events with the same
 * state skip the bounds check.
 */
package app.input;

import app.download.VrScene;
import app.projection.Coordinates;
import app.projection.OrthoProjection;
import app.projection.Point2F;
import app.projection.Projection;
import app.window.Component;

public final class TouchDispatcher {
    public Projection lastTarget;
    public int lastPointerId;
    public final Point2F scratchPoint = new Point2F();
    /**
     * Refilled on every dispatch, so the sink receives the same instance each time.
     */
    public final CursorMotionState scratchMessage;
    public final VrScene app;
    public final Component input;
    public final Projection target;
    public final CursorEventFilter eventSink;

    public TouchDispatcher(VrScene app, Component input, OrthoProjection target, CursorEventFilter eventSink) {
        this.scratchMessage = new CursorMotionState(this.scratchPoint);
        this.app = app;
        this.input = input;
        this.target = target;
        this.eventSink = eventSink;
    }

    public final boolean dispatch(CursorMotionState event) {
        if (!this.input.isClickable()) {
            return false;
        }
        // A pointer that was already accepted here skips the bounds check.
        boolean checkTarget = event.buttonState == 0 || event.buttonState != this.lastPointerId;
        Projection projection = this.lastTarget;
        // The hit test runs only when lastTarget is null or differs from the screen bounds'
        // projection, and even then only if checkTarget holds.
        boolean hitTest = (projection == null || (this.app.inputController.screenBounds == null ? null : this.app.inputController.screenBounds.source) != projection) ? checkTarget : false;
        if (event.action == 8) {
            // Action 8 is never bounds-checked.
            hitTest = false;
        }
        Coordinates coords = event.coordinates;
        if (hitTest && !this.target.contains(coords)) {
            return false;
        }
        if (event.action == 4 || event.action == 6) {
            this.input.markDirty();
        }
        // Convert into the target's space, with y pointing down.
        this.target.convert(coords, this.scratchPoint);
        this.scratchPoint.y = this.target.getHeight() - this.scratchPoint.y;
        CursorMotionState scratch = this.scratchMessage;
        scratch.copyFrom(event);
        scratch.dx = event.dx;
        // dy is negated to match the flipped y axis; dx passes through unchanged.
        scratch.dy = -event.dy;
        boolean handled = this.eventSink.accept(this.scratchMessage);
        if (handled && event.buttonState != 0) {
            // A button state of 0 is never recorded, so events carrying no button state are always
            // bounds-checked.
            this.lastPointerId = event.buttonState;
        }
        return handled;
    }
}

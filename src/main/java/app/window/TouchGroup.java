/*
 * A container whose children see the shared perspective target shifted by this group's offsetX and
 * offsetY. The pointer, back-draw, front-draw and render overrides each call routeEvent with their
 * own TouchRoute. routeEvent adds the offsets to PerspectiveProjection's target yaw and pitch
 * under its lock, runs the matching container behaviour, then restores the saved values. Example:
 * with targetYaw 30 and offsetX 15, the children see 45, and the value is back to 30 afterwards.
 */
package app.window;

import app.download.VrScene;
import app.input.CursorMotionState;
import app.projection.PerspectiveProjection;
import app.touch.ShaderProgram;

public final class TouchGroup extends ContainerComponent {

    public final TouchRoute routeTouch = new TouchRoute(this, 0);
    public final TouchRoute routeBack = new TouchRoute(this, 1);
    public final TouchRoute routeFront = new TouchRoute(this, 2);
    public final TouchRoute routeAdvance = new TouchRoute(this, 3);
    public float offsetX;
    public float offsetY;

    public TouchGroup(VrScene host) {
        super(host);
    }

    public final boolean routeEvent(final TouchRoute route, Object shaderOrEvent) {
        synchronized(PerspectiveProjection.lock) {
            float savedYaw = PerspectiveProjection.targetYaw;
            float savedPitch = PerspectiveProjection.targetPitch;
            PerspectiveProjection.targetYaw += offsetX;
            PerspectiveProjection.targetPitch += offsetY;
            boolean result;
            // Only the touch route passes the children's result back; the draw and render routes
            // return false.
            switch (route.kind) {
                case 0:
                    result = route.owner.forwardTouch(shaderOrEvent);
                    break;
                case 1:
                    route.owner.drawChildren((ShaderProgram) shaderOrEvent, false);
                    result = false;
                    break;
                case 2:
                    route.owner.drawChildren((ShaderProgram) shaderOrEvent, true);
                    result = false;
                    break;
                default:
                    route.owner.forwardAdvance();
                    result = false;
                    break;
            }
            PerspectiveProjection.targetYaw = savedYaw;
            PerspectiveProjection.targetPitch = savedPitch;
            return result;
        }
    }
    
    /**
     * These forwards call the superclass versions directly. Calling onPointer or render here
     * instead would re-enter the overrides and loop through routeEvent again.
     */
    private boolean forwardAdvance() {
        return super.render();
    }

    private boolean forwardTouch(Object o) {
        return super.onPointer((CursorMotionState) o);
    }

    @Override
    public final boolean onPointer(CursorMotionState cursorMotionState) {
        return routeEvent(routeTouch, cursorMotionState);
    }
    @Override
    public final boolean render() {
        return routeEvent(routeAdvance, null);
    }
    @Override
    public final boolean drawBack(ShaderProgram shader) {
        return routeEvent(routeBack, shader);
    }
    @Override
    public final boolean drawFront(ShaderProgram shader) {
        return routeEvent(routeFront, shader);
    }

}

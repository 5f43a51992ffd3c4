/*
 * Defines what every window component must do: lifecycle, sizing, front and back drawing with a
 * ShaderProgram, pointer handling, parent links and a callback. The default methods add shared
 * behaviour. markDirty walks up to the nearest ContainerComponent and re-adds the branch that
 * holds this component. clampScroll checks a perspective view against pitch limits shifted by a
 * TouchGroup's vertical offset. The two static scratch objects are single instances shared by
 * every implementation.
 */
package app.window;

import app.input.CursorMotionState;
import app.input.KeyEventHolder;
import app.projection.LatLong;
import app.projection.PerspectiveProjection;
import app.projection.Point2F;
import app.projection.Projection;
import app.touch.ShaderProgram;

public interface Component {

    public static final LatLong scratchPoint = new LatLong();
    public static final Point2F scratchOffset = new Point2F();

    void release();

    void resize(int width, int height);

    boolean drawFront(ShaderProgram shader);

    void onAttach();

    WindowGroup getParent();

    int getSlotCount();

    boolean onPointer(CursorMotionState cursorMotionState);

    void setVisible(boolean visible);

    boolean isShown();

    void update();

    void setParent(WindowGroup parentGroup);

    boolean isClickable();

    boolean drawBack(ShaderProgram shader);

    void setCallback(SurfaceListener callback);

    void fireCallback();

    default boolean onMotionEvent(KeyEventHolder keyEventHolder) {
        return false;
    }

    /**
     * Walks up from the component to its first ContainerComponent ancestor. It then removes and re-adds
     * the child of that ancestor on this path, which is the component itself when its parent
     * is already a container. With no such ancestor it returns without doing anything.
     */
    static void notifyContainer(Component component, boolean append) {
        Component parent = component;
        while (true) {
            component = parent.getParent();
            if (component == null || (component instanceof ContainerComponent)) {
                break;
            }
            parent = component;
        }
        if (component == null) {
            return;
        }
        ContainerComponent container = (ContainerComponent) component;
        container.removeChild(parent);
        if (append) {
            container.addChild(parent, true);
        } else {
            container.addChild(parent, false);
        }
    }

    /**
     * Returns null here, so clampScroll returns false unless an implementation supplies a
     * PerspectiveProjection.
     */
    default Projection getView() {
        return null;
    }

    default boolean clampScroll(TouchGroup group) {
        if (!(getView() instanceof PerspectiveProjection)) return false;
        PerspectiveProjection view = (PerspectiveProjection)getView();
        scratchOffset.x = view.width * 0.5f;
        scratchOffset.y = view.height;
        LatLong hit;
        // Inside the projection lock, the global target yaw and pitch are set to zero. The
        // bottom-centre point (half width, full height) is then converted without the current look
        // rotation, and the saved values are restored before the lock is released.
        synchronized (PerspectiveProjection.lock) {
            float savedYaw = PerspectiveProjection.targetYaw;
            float savedPitch = PerspectiveProjection.targetPitch;
            PerspectiveProjection.targetYaw = 0.0f;
            PerspectiveProjection.targetPitch = 0.0f;
            view.convert(scratchOffset, scratchPoint);
            hit = scratchPoint;
            PerspectiveProjection.targetYaw = savedYaw;
            PerspectiveProjection.targetPitch = savedPitch;
        }
        final float pitch = hit.latitude; // the latitude of where you look
        final float yaw = hit.longitude;

        /** VERTICAL LIMIT **/
        final float camLat = (PerspectiveProjection.getMaxPitch(0)-group.offsetY);//camera max lat
        final float camLat_2 = (-PerspectiveProjection.getMaxPitch(0) - group.offsetY);//camera min lat

        // The allowed band is plus or minus getMaxPitch(0), shifted down by offsetY. Example: a
        // max pitch of 60 and offsetY 10 give a band of -70 to 50, so a hit latitude of 55 lowers
        // velocityPitch by 5 and returns true.
        if (pitch > camLat) {
            view.setVelocity(yaw, view.velocityPitch - (pitch- camLat));
            return true;
        } else if (pitch < camLat_2) {
            view.setVelocity(yaw, (camLat_2 - pitch) + view.velocityPitch);
            return true;
        }
        return false;
    }

    default void markDirty() {
        notifyContainer(this, true);
    }
}

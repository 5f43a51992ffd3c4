/*
 * Holds the default state and no-op behaviour that components share: the enabled, visible and
 * clickable flags, the parent group and an exit callback. Subclasses supply release, resize and
 * both draw methods from Component.
 */
package app.window;

import app.input.CursorMotionState;

public abstract class BaseComponent implements Component {

    public WindowGroup parent;
    public boolean enabled = true;
    public boolean visible = true;
    public boolean clickable = true;
    public SurfaceListener callback;

    public final void onAttach() {
    }

    public final WindowGroup getParent() {
        return parent;
    }

    public int getSlotCount() {
        return 1;
    }

    public boolean onPointer(CursorMotionState event) {
        return false;
    }

    public final void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * Shown needs both flags, so either setVisible(false) or clearing enabled hides the component.
     */
    public final boolean isShown() {
        return visible && enabled;
    }
    public final void update() {
    }
    public final void setParent(WindowGroup parent) {
        this.parent = parent;
    }
    public final boolean isClickable() {
        return clickable;
    }
    public final void setCallback(SurfaceListener callback) {
        this.callback = callback;
    }

    public void fireCallback() {
        // Reads the field once into a local, so the null check and the call use the same listener.
        SurfaceListener callback = this.callback;
        if (callback != null) {
            callback.onExit();
        }
    }
}

/*
 * On pause, releases whichever of the InputController's pointer, finger and stylus icons are
 * present, skipping null ones so any subset of the three can exist.
 */
package app.input;

import app.download.DeployListener;

public final class ButtonReleaseAll implements DeployListener {
    public final InputController owner;

    public ButtonReleaseAll(InputController owner) {
        this.owner = owner;
    }

    @Override
    public final void onPause() {
        InputController controller = this.owner;
        if (controller.pointerIcon != null) {
            controller.pointerIcon.release();
        }
        if (controller.fingerIcon != null) {
            controller.fingerIcon.release();
        }
        if (controller.stylusIcon != null) {
            controller.stylusIcon.release();
        }
    }
}

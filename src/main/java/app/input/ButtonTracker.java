/*
 * Turns two-button cursor presses and cursor moves into calls on the owning InputController and
 * into pointer events sent to the scene's root node. press and release update the per-button
 * flags. From the combined state they may then send a two-button event through the controller's
 * shared pointerTracker, stamped with the static CursorMotionState.downTime and the current time
 * in milliseconds. moveCursor maps a screen position through the perspective projection into
 * window skew coordinates and hands them to the pointer controller.
 */
package app.input;

import app.projection.PerspectiveProjection;
import app.window.RenderWindow;

/**
 * The owner is the InputController; press, release and moveCursor cast it to InputController.
 */
public final class ButtonTracker {
    public final Object owner;
    /**
     * Set by press and cleared by release; only buttons 1 and 2 touch these two flags.
     */
    public boolean button1Down;
    public boolean button2Down;

    public ButtonTracker(InputController controller) {
        this.owner = controller;
    }


    public final void press(int button) {
        InputController controller = (InputController) this.owner;
        InputController.setInputMode(controller, 2);
        InputController.onCursorDown(controller, button == 1);
        // Stays false only for buttons 1 and 2, so any other button number changes no flag and
        // sends no two-button event.
        boolean accounted = false;

        if (button == 1) {
            this.button1Down = true;
        } else if (button == 2) {
            this.button2Down = true;
        } else {
            accounted = true;
        }

        // Both buttons held together.
        if (!accounted && button1Down && button2Down) {
            controller.pointerTracker.action = 11;
            controller.pointerTracker.toolMode = 2;
            controller.pointerTracker.startTime = CursorMotionState.downTime;
            // nanoTime divided by one million gives milliseconds from an arbitrary origin, which
            // suits intervals but not wall-clock time.
            controller.pointerTracker.eventTime = System.nanoTime() / 1000000L;
            controller.host.rootNode.onPointer(controller.pointerTracker);
        }
    }

    public final void release(int button) {
        InputController controller = (InputController) this.owner;
        InputController.onCursorUp(controller, button == 1);
        boolean accounted = false;

        if (button == 1) {
            this.button1Down = false;
        } else if (button == 2) {
            this.button2Down = false;
        } else {
            accounted = true;
        }

        // Fires when, after this button is cleared, the other one is still recorded as down; for
        // example, releasing button 1 while button 2 is held sends action 12.
        if (!accounted && (button1Down || button2Down)) {
            controller.pointerTracker.action = 12;
            controller.pointerTracker.toolMode = 2;
            controller.pointerTracker.startTime = CursorMotionState.downTime;

            controller.pointerTracker.eventTime = System.nanoTime() / 1000000L;
            controller.host.rootNode.onPointer(controller.pointerTracker);
        }
    }

    public final void moveCursor(float x, float y, boolean boost) {
        InputController controller = (InputController) this.owner;
        InputController.setInputMode(controller, 2);
        controller.markActivity();
        // -1 keeps the cursor's current coordinate.
        float desiredX = (x == -1.0F) ? ((RenderWindow) controller.activeCursor).centerX : x;
        float desiredY = (y == -1.0F) ? ((RenderWindow) controller.activeCursor).centerY : y;

        InputController parent = (InputController) controller.pointerController.host.inputController;
        int width = parent.host.getEyeWidth();
        int height = parent.host.screenHeight;
        // Screen y is flipped against the parent's screen height; for example, height 1080 and y
        // 80 give 1000.
        float flippedY = (float) height - desiredY;

        if (boost) {
            // Scale the offset from the screen centre and clamp to the screen.
            float halfWidth = (float) width * 0.5F;
            float halfHeight = (float) height * 0.5F;
            // Example: width 1000 and x 900 give (900 - 500) * 1.25 + 500 = 1025, which the clamp
            // below turns into 999.
            desiredX = (desiredX - halfWidth) * 1.25F + halfWidth;
            flippedY = (flippedY - halfHeight) * 1.25F + halfHeight;
            if (desiredX < 0.0F) {
                desiredX = 0.0F;
            }
            if (flippedY < 0.0F) {
                flippedY = 0.0F;
            }
            if (desiredX >= (float) width) {
                desiredX = (float) (width - 1);
            }
            if (flippedY >= (float) height) {
                flippedY = (float) (height - 1);
            }
        }

        RenderWindow window = (RenderWindow) controller.activeCursor;
        // Axes passed as -1 are reset after boosting, so neither the boost nor the flip moves a
        // coordinate that was not supplied.
        if (x == -1.0F) {
            desiredX = window.centerX;
        }

        if (y == -1.0F) {
            flippedY = window.centerY;
        }

        window.centerX = desiredX;
        window.centerY = flippedY;
        // Maps 0..viewWidth onto -1..1, so desiredX at viewWidth / 2 gives 0; y is mapped the same
        // way, and z is the projection's focal scale.
        float scaledX = desiredX * 2.0F / window.viewWidth - 1.0F;
        window.direction.x = scaledX;
        window.direction.y = flippedY * 2.0F / window.viewHeight - 1.0F;
        window.direction.z = PerspectiveProjection.focalScale;
        window.direction.toLatLong(window.directionAngles);
        // Yaw and pitch come from the direction's longitude and latitude, then are divided by the
        // projection's limits to give a skew in -1..1.
        float yaw = window.directionAngles.longitude - 180.0F;
        float pitch = -window.directionAngles.latitude + 90.0F;
        window.skewX = -yaw / PerspectiveProjection.getMaxYaw();
        window.skewY = pitch / PerspectiveProjection.getMaxPitch(yaw);
        // Maps the normalized skew back to pixels; for example, a skew of 0 lands at half the view
        // width.
        window.skewX = (window.skewX + 1.0F) / 2.0F * window.viewWidth;
        window.skewY = (window.skewY + 1.0F) / 2.0F * window.viewHeight;
        // The two booleans tell the pointer controller which axes were actually supplied.
        controller.pointerController.setPosition(window.skewX, window.skewY, x != -1.0F, y != -1.0F, false, false);
    }
}

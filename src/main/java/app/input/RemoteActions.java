/*
 * Carries out remote-control commands against an InputController: volume changes with a short
 * toast, taps and long presses at a screen position, button presses and releases, and drag start
 * and end. Incoming positions have y measured from the opposite screen edge and are flipped
 * against the parent controller's screen height before they reach the pointer controller. mode
 * chooses between two orderings of mode switching and button calls for presses and releases.
 */
package app.input;

import android.media.AudioManager;
import app.download.VrScene;

public final class RemoteActions {
    /**
     * 0 selects the first branch of pressButton and releaseButton; any other value selects the
     * second.
     */
    public final int mode;
    public final InputController owner;

    public RemoteActions(InputController owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    public final void adjustVolume(int delta) {
        InputController controller = this.owner;
        AudioManager audio = (AudioManager) controller.host.activity.getSystemService("audio");
        // Stream 3 is AudioManager.STREAM_MUSIC; the new level is the current one plus delta, and
        // flags 0 adds no extra behaviour. A delta of 0 rewrites the same level and shows no
        // toast.
        audio.setStreamVolume(3, audio.getStreamVolume(3) + delta, 0);
        VrScene host = controller.host;
        if (delta > 0) {
            host.toastOverlay.show(100, "Volume up");
        }
        if (delta < 0) {
            host.toastOverlay.show(100, "Volume down");
        }
    }

    public final void tapAt(float x, float y) {
        InputController controller = this.owner;
        controller.loadCursorImages();
        InputController.setInputMode(controller, 4);
        InputController parent = (InputController) controller.pointerController.host.inputController;
        // Example: screenHeight 1080 and y 80 give 1000.
        y = (float) parent.host.screenHeight - y;
        controller.markActivity();
        controller.resetVisibilityTimer(false);
        // Both axes are always reported as supplied, and unlike ButtonTracker.moveCursor the last
        // flag is true.
        controller.pointerController.setPosition(x, y, true, true, false, true);
    }

    /**
     * Follows the same flow as tapAt, except that the input mode is set to 1 rather than 4.
     */
    public final void longPressAt(float x, float y) {
        InputController controller = this.owner;
        controller.loadCursorImages();
        InputController.setInputMode(controller, 1);
        InputController parent = (InputController) controller.pointerController.host.inputController;
        y = (float) parent.host.screenHeight - y;
        controller.markActivity();
        controller.resetVisibilityTimer(false);
        controller.pointerController.setPosition(x, y, true, true, false, true);
    }

    public final void pressButton(boolean primary) {
        InputController controller;
        switch (this.mode) {
            case 0:
                controller = this.owner;
                controller.loadCursorImages();
                InputController.setInputMode(controller, 4);
                InputController.onCursorDown(controller, primary);
                break;
            // Mode 0 switches the input mode to 4 before the down call; other modes call
            // onCursorDown first and only then switch to mode 1.
            default:
                controller = this.owner;
                controller.loadCursorImages();
                InputController.onCursorDown(controller, primary);
                InputController.setInputMode(controller, 1);
        }
    }

    public final void releaseButton(boolean primary) {
        InputController controller;
        switch (this.mode) {
            case 0:
                controller = this.owner;
                controller.loadCursorImages();
                InputController.setInputMode(controller, 4);
                InputController.onCursorUp(controller, primary);
                break;
            // Other modes leave the input mode unchanged on release.
            default:
                controller = this.owner;
                controller.loadCursorImages();
                InputController.onCursorUp(controller, primary);
        }
    }

    /**
     * Both branches fill the shared pointerTracker the same way except for the action code, and
     * the tracker is then sent to the root node once.
     */
    public final void setDragging(boolean active) {
        InputController owner = this.owner;
        if (active) {
            owner.pointerTracker.action = 9;
            owner.pointerTracker.toolMode = 1;
            owner.pointerTracker.startTime = CursorMotionState.downTime;
            owner.pointerTracker.eventTime = System.nanoTime() / 1000000L;
        } else {
            owner.pointerTracker.action = 10;
            owner.pointerTracker.toolMode = 1;
            owner.pointerTracker.startTime = CursorMotionState.downTime;
            owner.pointerTracker.eventTime = System.nanoTime() / 1000000L;
        }
        owner.host.rootNode.onPointer(owner.pointerTracker);
    }
}

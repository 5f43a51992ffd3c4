package app.billing;

import com.garsanix.vr_desktop.Applications.PromptApplication;

import app.touch.SettingsStore;
import app.input.KeyboardInputController;
import app.download.VrScene;

/**
 * Runs one of several unrelated jobs chosen by kind; target and payload are cast to whatever that
 * kind expects, so a kind paired with the wrong objects fails with ClassCastException.
 */
public final class DispatchTask implements Runnable {
    public final int kind;
    public final Object target;
    public final Object payload;

    /**
     * Arguments are in the order kind, target, payload.
     */
    public DispatchTask(int kind, Object target, Object payload) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void run() {
        // Every kind takes the tutorial-dismissal path (the library kinds 0 to 10 are in
        // LibraryDispatchTask).
        switch (this.kind) {
            default: {
                KeyboardInputController keyboard = (KeyboardInputController) this.payload;
                // Until the tutorial flag is set, this task queues itself for the next frame and
                // checks again then.
                if (keyboard.host.inputController.touchController.tapToClickEnabled) {
                    ((PromptApplication) this.target).close();
                    SettingsStore.putBoolean("Should show touch mode tutorial dialog", false);
                } else {
                    VrScene.dispatcher.enqueue(this);
                }
                // The keyboard window is hidden and the scene redrawn on every pass, whichever
                // branch was taken.
                keyboard.application.surface.setVisible(false);
                keyboard.application.surface.needsRedraw = false;
                keyboard.host.dispose();
                return;
            }
        }
    }

    /**
     * Arguments are in the order payload, target, kind, the reverse of the other constructor.
     */
    public DispatchTask(Object payload, Object target, int kind) {
        this.kind = kind;
        this.payload = payload;
        this.target = target;
    }
}

/*
 * Window-event hook that, on initialize, marks the keyboard controller's hide as requested.
 */
package app.input;

import app.bridge.WindowEvents;

public final class ImeStateSetter implements WindowEvents {
    public final KeyboardInputController keyboard;

    public ImeStateSetter(KeyboardInputController controller) {
        this.keyboard = controller;
    }

    @Override
    public final void initialize() {
        this.keyboard.hideRequested = true;
    }
}

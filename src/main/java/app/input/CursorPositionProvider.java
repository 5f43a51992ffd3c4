package app.input;

import app.projection.LatLong;

/**
 * Supplies the controller's pending position as the event sink. Both index values return the same
 * pending object.
 */
public final class CursorPositionProvider implements InputSupplier {
    public final int index;
    public final KeyboardInputController source;

    public CursorPositionProvider(KeyboardInputController keyboardInputController, int index) {
        this.index = index;
        this.source = keyboardInputController;
    }

    @Override
    public final LatLong getEventSink() {
        int i = this.index;
        KeyboardInputController keyboardInputController2 = this.source;
        switch (i) {
            case 0:
                return keyboardInputController2.pending;
            default:
                return keyboardInputController2.pending;
        }
    }
}

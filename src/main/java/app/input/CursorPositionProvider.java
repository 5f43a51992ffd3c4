/*
 * Supplies a LatLong from a KeyboardInputController as an InputSupplier. getEventSink returns the
 * controller's pending value, and the stored index selects a switch branch that returns that same
 * field for every value.
 */
package app.input;

import app.projection.LatLong;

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
        KeyboardInputController controller = this.source;
        switch (i) {
            case 0:
                return controller.pending;
            default:
                return controller.pending;
        }
    }
}

/*
 * Builds its single value once, in the constructor, from the kind. Kind 19 gives a fresh
 * KeyEventHolder and any other kind leaves value null; the second argument is ignored.
 */
package app.util;

import app.input.KeyEventHolder;

/**
 * A holder of one reusable value object, chosen by kind. Kind 19 holds the KeyEventHolder that
 * InputController refills for every key.
 */
public final class EventContainer {
    public final Object value;

    public EventContainer(int kind, int unused) {
        switch (kind) {
            case 19:
                this.value = new KeyEventHolder();
                return;
            default:
                this.value = null;
        }
    }
}

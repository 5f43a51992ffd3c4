/*
 * Supplies a LatLong through getEventSink; what it denotes depends on the implementation.
 */
package app.input;

import app.projection.LatLong;

public interface InputSupplier {
    LatLong getEventSink();
}

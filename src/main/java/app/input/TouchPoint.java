/*
 * Immutable x and y pair for one stylus move sample.
 */
package app.input;

public final class TouchPoint {
    public final float x;
    public final float y;

    public TouchPoint(float px, float py) {
        x = px;
        y = py;
    }
}

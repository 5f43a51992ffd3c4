/*
 * Holds a perspective projection reference plus a rectangle's start corner and size, all starting
 * at zero.
 */
package app.input;

import app.projection.PerspectiveProjection;

public final class CursorState {
    public final PerspectiveProjection source;
    public float startY;
    public float width;
    public float height;
    public float startX;

    public CursorState(PerspectiveProjection source) {
        this.source = source;
        this.startX = 0.0F;
        this.startY = 0.0F;
        this.width = 0.0F;
        this.height = 0.0F;
    }
}

package app.input;

import app.projection.PerspectiveProjection;

/**
 * All four coordinates start at 0 until set.
 */
public final class CursorState {
    public final PerspectiveProjection source;
    public float startY;
    public float lastX;
    public float lastY;
    public float startX;

    public CursorState(PerspectiveProjection source) {
        this.source = source;
        this.startX = 0.0F;
        this.startY = 0.0F;
        this.lastX = 0.0F;
        this.lastY = 0.0F;
    }
}

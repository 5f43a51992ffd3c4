package app.cursor;

/**
 * The texture that keeps what lies under the X cursor, so it can be put back when the cursor
 * moves without a full redraw.
 */
public final class CursorBackground {
    // The GL texture id.
    public int pixels;
}

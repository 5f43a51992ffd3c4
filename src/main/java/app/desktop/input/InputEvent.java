/*
 * Mutable record of one queued input event, holding its type, position and movement deltas and
 * tied to its window; DesktopWindow reuses these objects in its queue and pool, overwriting the
 * fields.
 */
package app.desktop.input;

public final class InputEvent {

    public final DesktopWindow owner;
    public int type;
    public int x;
    public int y;
    public int dx;
    public int dy;

    public InputEvent(DesktopWindow owner) {
        this.owner = owner;
    }

    public InputEvent(DesktopWindow owner, int type, int x, int y, int dx, int dy) {
        this.owner = owner;
        this.type = type;
        this.x = x;
        this.y = y;
        this.dx = dx;
        this.dy = dy;
    }

}

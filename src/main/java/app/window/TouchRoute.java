/*
 * Pairs a TouchGroup with the kind number that routeEvent switches on.
 */
package app.window;

public final class TouchRoute {
    public final TouchGroup owner;
    public final int kind;

    public TouchRoute(TouchGroup group, int kind) {
        this.kind = kind;
        this.owner = group;
    }
}

// Stands in for GeckoView (org.mozilla.geckoview.CompositorController): records the clear colour
// a session is given; nothing is drawn.
package org.mozilla.geckoview;

public final class CompositorController {
    public int clearColor;

    public void setClearColor(int color) {
        clearColor = color;
    }
}

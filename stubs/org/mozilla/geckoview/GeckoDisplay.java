// Stands in for GeckoView (org.mozilla.geckoview.GeckoDisplay): records the surface and the
// geometry a session's display is given; nothing is drawn into the surface.
package org.mozilla.geckoview;

import android.view.Surface;

public class GeckoDisplay {
    public final GeckoSession session;
    public Surface surface;
    public int width, height, verticalClipping, toolbarMaxHeight, left, top;

    GeckoDisplay(GeckoSession session) {
        this.session = session;
    }

    public void surfaceChanged(Surface surface, int width, int height) {
        this.surface = surface;
        this.width = width;
        this.height = height;
    }

    public void surfaceDestroyed() {
        surface = null;
    }

    public void setVerticalClipping(int clippingHeight) {
        verticalClipping = clippingHeight;
    }

    public void setDynamicToolbarMaxHeight(int height) {
        toolbarMaxHeight = height;
    }

    public void screenOriginChanged(int left, int top) {
        this.left = left;
        this.top = top;
    }
}

// Stands in for GeckoView (org.mozilla.gecko.SurfaceViewWrapper): only the listener that is told
// about the surface a view hands to Gecko.
package org.mozilla.gecko;

import android.view.Surface;

public class SurfaceViewWrapper {
    public interface Listener {
        void onSurfaceChanged(Surface surface, int width, int height);

        void onSurfaceDestroyed();
    }
}

package app.gecko;

import android.view.Surface;

import com.garsanix.GeckoView.MyGeckoView;

import org.mozilla.gecko.SurfaceViewWrapper;
import org.mozilla.geckoview.GeckoDisplay;

/**
 * Hands the view's surface to a GeckoDisplay. A display or a surface can arrive first; whichever
 * comes second pushes the surface.
 */
public final class SurfaceListener implements SurfaceViewWrapper.Listener {
    // The backreference to the view associated with this object's output.
    public final MyGeckoView view;

    // This is meant to hold temporary data while the listener manipulates it within a method.
    public final int[] screenLocation;

    // The object representing the display this listener is listening for.
    public GeckoDisplay display;

    // Set to true once a surface is available, and back to false when it is destroyed.
    public boolean surfaceReady;

    // Vertical clipping passed to the display.
    public int verticalClipping;

    // Dynamic toolbar maximum height passed to the display.
    public int toolbarMaxHeight;


    /**
     * Creates a new surface listener with a backlinked view to allow communication both ways.
     *
     * @param backlinkView Expected to be the Gecko-enabled view that is holding this surface.
     */
    public SurfaceListener(MyGeckoView backlinkView) {
        view = backlinkView;
        screenLocation = new int[2];
    }

    /**
     * The display is stored even without a surface; it is only configured once surfaceReady is
     * set.
     */
    public final void setDisplay(GeckoDisplay newDisplay) {    // Signals that a display is available to give a surface to
        display = newDisplay;
        if(!surfaceReady) {
            return;
        }

        if(display != null) {
            display.setVerticalClipping(verticalClipping);
        }
        updateScreenOrigin();
        TextureSurfaceHost surfHost = view.surfaceHost;
        if(surfHost != null && display != null) {
            display.surfaceChanged(surfHost.surface, surfHost.width, surfHost.height);
            display.setDynamicToolbarMaxHeight(toolbarMaxHeight);
            view.setActive(true);
        }
    }

    /**
     * screenLocation is a reused buffer, so no array is allocated per call.
     */
    public final void updateScreenOrigin() {
        if(display == null) {
            return;
        }

        TextureSurfaceHost surfHost = view.surfaceHost;
        if(surfHost != null) {
            surfHost.textureView.getLocationOnScreen(screenLocation);
            display.screenOriginChanged(screenLocation[0], screenLocation[1]);
        }
    }

    @Override
    public final void onSurfaceChanged(Surface newSurface, int width, int height) {
        if(display != null) {
            display.surfaceChanged(newSurface, width, height);
            display.setDynamicToolbarMaxHeight(toolbarMaxHeight);
            // Only the first surface activates the view; later size changes are just forwarded.
            if(!surfaceReady) {
                view.setActive(true);
            }
        }

        // Set even without a display, so a later setDisplay pushes the existing surface.
        surfaceReady = true;
    }

    @Override
    public final void onSurfaceDestroyed() {
        if(display != null) {
            display.surfaceDestroyed();
            view.setActive(false);
        }

        surfaceReady = false;
    }
}

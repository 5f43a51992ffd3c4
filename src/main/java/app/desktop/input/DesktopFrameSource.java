/*
 * A TextureSource that also reports pixels per window unit on each axis and can be disposed.
 */
package app.desktop.input;

import app.window.TextureSource;

public interface DesktopFrameSource extends TextureSource {
    float getPixelScaleX();

    float getPixelScaleY();

    /**
     * Called from DesktopWindow.fireCallback when a source is set.
     */
    void dispose();
}

package app.desktop.input;

import app.window.TextureSource;

public interface DesktopFrameSource extends TextureSource {
    float getPixelScaleX();

    float getPixelScaleY();

    /**
     * Called from DesktopWindow.fireCallback when a handler is set.
     */
    void dispose();
}

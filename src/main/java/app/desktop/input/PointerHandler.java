package app.desktop.input;

import app.window.TextureSource;

public interface PointerHandler extends TextureSource {
    float getScrollX();

    float getScrollY();

    /**
     * Called from DesktopWindow.fireCallback when a handler is set.
     */
    void release2();
}

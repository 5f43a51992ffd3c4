package app.deploy;

import app.bridge.WindowConfig;
import app.download.VrScene;

/**
 * Window configuration with a text label and a second scale, default 1.
 */
public final class PromptLabel extends WindowConfig {
    public String label;
    public float scale2 = 1.0f;
    // Sized for fullscreen: the frame's borders are not taken off the content size.
    public boolean fullscreen;
    public PromptLabel(VrScene vrScene) {
        super(vrScene);
    }
}

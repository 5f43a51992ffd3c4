package app.deploy;

import app.bridge.WindowConfig;
import app.download.VrScene;

/**
 * Window configuration with a text label and a second scale, default 1.
 */
public final class PromptLabel extends WindowConfig {
    public String label;
    public float scale2 = 1.0f;
    public PromptLabel(VrScene vrScene) {
        super(vrScene);
    }
}

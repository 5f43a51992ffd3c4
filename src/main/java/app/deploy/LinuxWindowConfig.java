/*
 * Plain settings holder passed when a Linux window is created; all fields are public and are set
 * after construction.
 */
package app.deploy;

import app.bridge.WindowConfig;
import app.download.VrScene;

/**
 * Window configuration of a Linux window: a text label and the X screen's scale, default 1.
 */
public final class LinuxWindowConfig extends WindowConfig {
    public String label;
    public float screenScale = 1.0f;
    // Sized for fullscreen: the frame's borders are not taken off the content size.
    public boolean fullscreen;
    public LinuxWindowConfig(VrScene vrScene) {
        super(vrScene);
    }
}

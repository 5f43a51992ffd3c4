/*
 * Plain settings holder for a self-themed window, built from the scene and page url that
 * FramedWindowConfig takes; all extra fields are public and are set after construction.
 */
package app.bridge;

import app.download.VrScene;

import helpers.NativeBridge;

/**
 * Settings of a self-themed page window: the page draws its own frame from the theme page
 * `<theme>.html`.
 */
public class SelfThemedConfig extends FramedWindowConfig {
	public String theme;
	/** Use the general scale from the settings instead of scale. */
	public boolean useDelegateScale = false;
	/** Closing the window releases it; otherwise it is only taken off the desktop. */
	public boolean dismissOnExit = true;
	public boolean topmost = false;
	public NativeBridge bridge;

	public SelfThemedConfig(VrScene app, String url) {
		super(app, url);
	}
}

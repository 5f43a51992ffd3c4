package app.bridge;

import app.download.VrScene;

/**
 * Adds the page URL, which may be null as GeckoNavigationDelegate passes it, plus a cursor type
 * defaulting to 1 and an unpinned state.
 */
public class FramedWindowConfig extends WindowConfig {
	public String url;
	public int cursorType = 1;
	public boolean pinned = false;

	public FramedWindowConfig(VrScene app, String string) {
		super(app);
		url = string;
	}
}

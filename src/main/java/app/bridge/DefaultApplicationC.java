package app.bridge;

import app.download.VrScene;

/** Settings of a TextureApplication window. */
public class DefaultApplicationC extends WindowConfig {
	public DefaultApplicationC(VrScene app) {
		super(app);
	}
}

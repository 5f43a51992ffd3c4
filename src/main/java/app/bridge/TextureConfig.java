/*
 * Adds nothing to WindowConfig beyond passing the scene through.
 */
package app.bridge;

import app.download.VrScene;

/** Settings of a TextureApplication window. */
public class TextureConfig extends WindowConfig {
	public TextureConfig(VrScene app) {
		super(app);
	}
}

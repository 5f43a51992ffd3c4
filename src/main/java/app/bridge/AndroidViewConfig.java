/*
 * Adds nothing to WindowConfig; it only passes the scene on to the parent constructor.
 */
package app.bridge;

import app.download.VrScene;

/** Settings of an AndroidViewApplication window. */
public class AndroidViewConfig extends WindowConfig {
	public AndroidViewConfig(VrScene app) {
		super(app);
	}
}

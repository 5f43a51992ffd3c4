/*
 * Adds nothing to WindowConfig; it only passes the scene on to the parent constructor.
 */
package app.bridge;

import app.download.VrScene;

/** Settings of an ActivityApplication window. */
public class ActivityConfig extends WindowConfig {
	public ActivityConfig(VrScene app) {
		super(app);
	}
}

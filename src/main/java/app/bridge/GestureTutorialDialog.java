/*
 * Builds an ErrorDialog on the scene, fills in the gestures tutorial title and message, gives it a
 * fixed size and hands it to PromptApplication.create, which shows it.
 */
package app.bridge;

import com.garsanix.vr_desktop.Applications.PromptApplication;

import app.download.VrScene;

/**
 * Shows the gestures tutorial prompt, e.g. once the phantom-process guide has finished.
 */
public final class GestureTutorialDialog {
	public final VrScene scene;

	public GestureTutorialDialog(VrScene host) {
		scene = host;
	}

	public final void showGesturesTutorial() {
		ErrorDialog prompt = new ErrorDialog(scene);
		prompt.title = "Gestures Tutorial";
		// The message carries HTML strong tags around the key phrases.
		prompt.message = "To switch between touch mode and mouse mode, <strong>touch and hold</strong> the <strong>upper-left corner</strong> of the screen for <strong>1 second</strong>.";
		prompt.setSize(420, 190);
		PromptApplication.create(prompt, null);
	}
}

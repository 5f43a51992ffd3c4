/*
 * Ends the scene's activity when the exit prompt reports the exact answer "Yes".
 */
package app.bridge;

import app.download.VrScene;

/**
 * Answer of the exit prompt: "Yes" finishes the activity; any other answer only closes the prompt.
 */
public final class ExitHandler implements ChoiceListener {
	public final VrScene scene;

	public ExitHandler(VrScene host) {
		scene = host;
	}

	@Override
	public void onChoice(String choice) {
		// The match is case-sensitive, and choice must not be null.
		if (choice.equals("Yes")) scene.activity.finish();
	}
}

/*
 * Carries the launcher and a prompt kind as a ChoiceListener whose onChoice does nothing, so the
 * chosen answer is never read.
 */
package app.actions;

import com.garsanix.vr_desktop.Applications.LauncherApplication;

import app.bridge.ChoiceListener;

/**
 * Answer of a launcher prompt about a permission the installed version cannot have. kind: 0 for
 * storage, 1 for recording. The prompt only informs: any answer just closes it.
 */
public final class ApplicationAction implements ChoiceListener {
	public final LauncherApplication launcher;
	public final int kind;

	public ApplicationAction(LauncherApplication app, int action) {
		launcher = app;
		kind = action;
	}

	@Override
	public void onChoice(String choice) {
	}
}

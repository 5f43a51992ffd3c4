/*
 * Restores a saved window size at start and records in maximized whether one was saved. While
 * maximized, each later visibility change posts a MultiRoleTask of role 8 after 500 ms.
 */
package app.bridge;

import com.garsanix.vr_desktop.Applications.FramedWindowApplication;

import androidx.lifecycle.MultiRoleTask;

import app.download.DeployListener;
import app.download.VrScene;

public final class MaximizeStateListener implements DeployListener {
	public final FramedWindowApplication application;
	public boolean maximized;

	public MaximizeStateListener(FramedWindowApplication app) {
		application = app;
	}

	@Override
	public void onStart() {
		if (maximized = application.sizeSaved) application.restoreSize();
	}

	@Override
	public void onVisibilityChanged(boolean v) {
		if (maximized) VrScene.dispatcher.postDelayed(new MultiRoleTask(this, 8), "Maximize", 500L);
	}
}

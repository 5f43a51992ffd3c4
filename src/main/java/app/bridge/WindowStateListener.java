package app.bridge;

import com.garsanix.vr_desktop.Applications.FramedWindowApplication;

import app.download.DeployListener;
import app.window.SurfaceListener;

public final class WindowStateListener implements SurfaceListener {
	public final FramedWindowApplication application;
	public final DeployListener maximizeListener;

	public WindowStateListener(FramedWindowApplication app, MaximizeStateListener listener) {
		application = app;
		maximizeListener = listener;
	}

	@Override
	public void onEnter() {
		// Toggles fullscreen on each entry.
		application.setFullscreen(!application.frame.fullscreen);
	}

	@Override
	public void onExit() {
		// Drops the cursor limits of fullscreen only if this frame holds them, then drops the
		// maximize listener so it stops firing.
		if (application.frame.fullscreen) application.app.inputController.setBounds(null);
		application.app.modeListeners.remove(maximizeListener);
	}
}

/*
 * Handles a self-themed window's close request and ignores the frame's size and bounds changes. On
 * close it queues a task for this controller on the host, then either closes the application or
 * only detaches the window surface from its parent group.
 */
package app.bridge;

import com.garsanix.vr_desktop.Applications.PromptApplication;
import com.garsanix.vr_desktop.Applications.SelfThemedApplication;

import androidx.lifecycle.MultiRoleTask;

import app.control.WindowController;
import app.window.FrameBufferedWindow;
import app.window.WindowGroup;

/**
 * Window controller of a self-themed page. The page is the whole window, so only the close request
 * matters: it closes the application (a prompt always, as its own close does), or, for the ones
 * kept for reuse, only takes the window off the desktop.
 */
public final class SelfThemedWindowController extends WindowController {
	public final SelfThemedApplication application;
	public final boolean dismissOnExit;

	public SelfThemedWindowController(SelfThemedApplication app, boolean dismiss) {
		application = app;
		dismissOnExit = dismiss;
	}

	@Override
	public void onSizeChanged(int left, int bottom) {}

	@Override
	public void onBoundsChanged(int width, int height, int contentWidth, int contentHeight) {}

	@Override
	public void onClose() {
		FrameBufferedWindow surface = application.surface;
		// Without a surface there is nothing to close, and no task is queued either.
		if (surface == null) return;

		application.host.queueEvent(new MultiRoleTask(this, 10));

		if (dismissOnExit || application instanceof PromptApplication) {
			application.close();
			return;
		}
		// The surface itself stays alive; only its link to the parent group is cut, and a surface
		// with no parent is left as it is.
		WindowGroup parent = surface.parent;
		if (parent != null) parent.removeChild(surface);
	}
}

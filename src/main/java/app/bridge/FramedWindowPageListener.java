/*
 * Prepares a framed page once it reports "Page started". It sets the extra bar height as a CSS
 * variable and in frame.toolbarScale, resizes the content to the viewport, and enables the close
 * and maximize buttons as configured. The maximize button toggles between restoring a saved size
 * and laying the window out again, then requests a render.
 */
package app.bridge;

import com.garsanix.vr_desktop.Applications.FramedWindowApplication;

import app.gecko.MessageHandler;
import app.projection.OrthoProjection;
import app.window.DesktopSurface;

public final class FramedWindowPageListener implements MessageHandler {
	public final FramedWindowApplication application;
	public final float extraBarHeight;
	public final boolean showCloseButton;
	public final boolean showMaximizeButton;

	public FramedWindowPageListener(FramedWindowApplication app, float height, boolean showClose, boolean showMaximize) {
		application = app;
		extraBarHeight = height;
		showCloseButton = showClose;
		showMaximizeButton = showMaximize;
	}

	@Override
	public boolean accept(String messageCandidate) {
		if (!messageCandidate.startsWith("Page started")) {
			if (messageCandidate.equals("maximizeButtonPressed")) {
				if (application.sizeSaved) application.restoreSize();
				else application.updateLayout();

				application.app.requestRender();

				return true;
			}

			return false;
		}

		DesktopSurface frame  = application.frame;
		OrthoProjection state = frame.viewport;

		// The assignment stores the height and yields it for the CSS value, so 24.0f becomes
		// '24.0px'.
		String script = "document.documentElement.style.setProperty('--extraBar-height', '" + (frame.toolbarScale = extraBarHeight) + "px')";
		frame.view.runScript(script);

		frame.setContentSize(state.width, state.height);

		if (showCloseButton) application.frame.view.sendMessage( "EnableCloseButton");
		if (showMaximizeButton) application.frame.view.sendMessage("EnableMaximizeButton");

		// Returns false so other handlers also see the page start.
		return false;
	}
}

/*
 * Watches page messages and, when the self-themed page reports that it started, asks it to enable
 * its close button, but only if the window was built with one.
 */
package app.bridge;

import com.garsanix.vr_desktop.Applications.SelfThemedApplication;

import app.gecko.MessageHandler;

/**
 * Enables the close button of a self-themed page once the page has started.
 */
public final class PageStartListener implements MessageHandler {
	public final SelfThemedApplication application;
	/**
	 * Fixed at construction; when false, a page start changes nothing.
	 */
	public final boolean decorated;

	public PageStartListener(SelfThemedApplication app, boolean showClose) {
		application = app;
		decorated = showClose;
	}

	@Override
	public boolean accept(String message) {
		if (!message.startsWith("Page started")) return false;

		if (decorated) application.view.view.sendMessage("EnableCloseButton");

		// Other listeners still see "Page started".
		return false;
	}
}

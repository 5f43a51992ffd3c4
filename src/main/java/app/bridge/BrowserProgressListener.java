/*
 * Toggles the browser's loading state from Gecko's page events. onPageStart sets it, and
 * onPageStop clears it whether the page loaded or failed, so a failed load also brings back the
 * reload button.
 */
package app.bridge;

import com.garsanix.vr_desktop.Applications.BrowserApplication;

import org.mozilla.geckoview.GeckoSession;

/**
 * Shows the stop button while the browser's page loads and the reload button otherwise.
 */
public final class BrowserProgressListener implements GeckoSession.ProgressDelegate {
	public final BrowserApplication application;

	public BrowserProgressListener(BrowserApplication app) {
		application = app;
	}

	@Override
	public void onPageStart(GeckoSession session, String url) {
		application.setLoading(true);
	}

	@Override
	public void onPageStop(GeckoSession session, boolean success) {
		application.setLoading(false);
	}
}

/*
 * Wraps the navigation delegate the session had before. Top-level loads are decided by
 * BrowserApplication.decideNavigation. Subframes are checked only against the blocked-host list,
 * and each location change rewrites the address text. Load errors are the one event forwarded to
 * the wrapped delegate; with none, the result is null.
 */
package app.bridge;

import com.garsanix.vr_desktop.Applications.BrowserApplication;
import com.garsanix.vr_desktop.Applications.LauncherApplication;

import org.mozilla.geckoview.AllowOrDeny;
import org.mozilla.geckoview.GeckoResult;
import org.mozilla.geckoview.GeckoSession;
import org.mozilla.geckoview.WebRequestError;

import app.billing.AppUtils;
import app.gecko.TrackingGeckoSession;
import app.window.AndroidViewWindow;

/**
 * Navigation of the browser's content: every load, a frame's too, is checked, the address bar
 * follows the page, pop-ups open in a new browser window; load errors go to the delegate it replaced.
 */
public final class BrowserNavigationDelegate implements GeckoSession.NavigationDelegate {
	public final BrowserApplication application;
	public final TrackingGeckoSession session;
	/**
	 * May be null, in which case onLoadError returns null instead of forwarding.
	 */
	public final GeckoSession.NavigationDelegate previous;

	public BrowserNavigationDelegate(BrowserApplication app, TrackingGeckoSession owner, GeckoSession.NavigationDelegate delegate) {
		application = app;
		session = owner;
		previous = delegate;
	}

	@Override
	public GeckoResult<AllowOrDeny> onLoadRequest(GeckoSession gSession, LoadRequest request) {
		return BrowserApplication.decideNavigation(application, request.uri);
	}

	/** A frame from a blocked host is left out; the page around it stays. */
	@Override
	public GeckoResult<AllowOrDeny> onSubframeLoadRequest(GeckoSession gSession, LoadRequest request) {
		return GeckoResult.fromValue(AppUtils.isBlockedHost(request.uri) ? AllowOrDeny.DENY : AllowOrDeny.ALLOW);
	}

	@Override
	public void onLocationChange(GeckoSession gSession, String url) {
		application.setUrlText(url);
	}

	@Override
	public GeckoResult<String> onLoadError(GeckoSession gSession, String uri, WebRequestError error) {
		return previous == null ? null : previous.onLoadError(gSession, uri, error);
	}

	@Override
	public GeckoResult<GeckoSession> onNewSession(GeckoSession gSession, String uri) {
		// A pop-up gets a fresh BrowserApplication attached beside this one, in the same launch
		// context.
		BrowserApplication popUp = new BrowserApplication(application.launchContext, "popUpWindow");
		LauncherApplication.attachToWindow(application.launchContext, popUp, application, false);
		// Returns the new browser's own session so that Gecko loads the pop-up into it. The cast
		// assumes the new browser's content is an AndroidViewWindow.
		return GeckoResult.fromValue(((AndroidViewWindow) popUp.content).view.getSession());
	}
}

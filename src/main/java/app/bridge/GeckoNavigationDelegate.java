/*
 * Handles Gecko navigation callbacks for a GeckoViewApplication. A failed load first delivers
 * "Start drawing content" to the view's message handlers. It then returns an HTML error page as a
 * data: URL, built from the errorTemplate.html asset with $ERROR replaced by the category and
 * reason names. A request for a new session opens a new GeckoViewApplication window of random size
 * in the same container, and gives Gecko that window's session.
 */
package app.bridge;

import com.garsanix.GeckoView.MyGeckoView;
import com.garsanix.vr_desktop.Applications.FramedWindowApplication;
import com.garsanix.vr_desktop.Applications.GeckoViewApplication;

import java.util.Iterator;

import org.mozilla.geckoview.GeckoResult;
import org.mozilla.geckoview.GeckoSession;
import org.mozilla.geckoview.WebRequestError;

import app.cache.AppSupport;
import app.download.VrScene;
import app.gecko.MessageHandler;
import app.touch.AppLog;
import app.touch.Offset2D;
import app.window.AndroidViewWindow;
import app.window.Component;
import app.window.ContainerComponent;
import app.window.TouchGroup;
import app.window.BaseWindowGroup;

public final class GeckoNavigationDelegate implements GeckoSession.NavigationDelegate {
	public final GeckoViewApplication application;
	public final MyGeckoView view;

	public GeckoNavigationDelegate(GeckoViewApplication app, MyGeckoView gecko) {
		application = app;
		view = gecko;
	}

	@Override
	public GeckoResult<String> onLoadError (GeckoSession session, String uri, WebRequestError error) {
		AppLog.error("sdf", "onLoadError=" + uri + ", category=" + error.category + ", code=" + error.code);

		Iterator iterator = view.messageHandlers.iterator();
		// Stops at the first handler that returns true. ActionRouter's view-window routers return
		// false, so the signal passes all of them and a window still starts drawing when its page
		// fails.
		while (iterator.hasNext() && !((MessageHandler) iterator.next()).accept("Start drawing content")) {}

		int category = error.category;
		int code     = error.code;

		// Any number not listed in the switches below leaves UNKNOWN.
		String categoryString = "UNKNOWN", reasonString = "UNKNOWN";

		StringBuilder content = new StringBuilder("data:text/html,");

		String base = AppSupport.readAssetAsString(application.environment.activity, "errorTemplate.html");

		StringBuilder details = new StringBuilder();

		switch (category) {
			case 1: categoryString = "ERROR_CATEGORY_UNKNOWN"; break;
			case 2: categoryString = "ERROR_CATEGORY_SECURITY"; break;
			case 3: categoryString = "ERROR_CATEGORY_NETWORK"; break;
			case 4: categoryString = "ERROR_CATEGORY_CONTENT"; break;
			case 5: categoryString = "ERROR_CATEGORY_URI"; break;
			case 6: categoryString = "ERROR_CATEGORY_PROXY"; break;
			case 7: categoryString = "ERROR_CATEGORY_SAFEBROWSING"; break;
		}

		// Category 3 with code 51 gives "ERROR_CATEGORY_NETWORK<br>ERROR_NET_TIMEOUT".
		details.append(categoryString).append("<br>");

		switch (code) {
			case 17:  reasonString = "ERROR_UNKNOWN"; break;
			case 34:  reasonString = "ERROR_SECURITY_SSL"; break;
			case 50:  reasonString = "ERROR_SECURITY_BAD_CERT"; break;
			case 147: reasonString = "ERROR_NET_RESET"; break;
			case 35:  reasonString = "ERROR_NET_INTERRUPT"; break;
			case 51:  reasonString = "ERROR_NET_TIMEOUT"; break;
			case 67:  reasonString = "ERROR_CONNECTION_REFUSED"; break;
			case 69:  reasonString = "ERROR_UNKNOWN_PROTOCOL"; break;
			case 37:  reasonString = "ERROR_UNKNOWN_HOST"; break;
			case 83:  reasonString = "ERROR_UNKNOWN_SOCKET_TYPE"; break;
			case 36:  reasonString = "ERROR_UNSAFE_CONTENT_TYPE"; break;
			case 99:  reasonString = "ERROR_REDIRECT_LOOP"; break;
			case 115: reasonString = "ERROR_OFFLINE"; break;
			case 131: reasonString = "ERROR_PORT_BLOCKED"; break;
			case 38:  reasonString = "ERROR_PROXY_CONNECTION_REFUSED"; break;
			case 85:  reasonString = "ERROR_FILE_NOT_FOUND"; break;
			case 101: reasonString = "ERROR_FILE_ACCESS_DENIED"; break;
			case 52:  reasonString = "ERROR_CORRUPTED_CONTENT"; break;
			case 68:  reasonString = "ERROR_CONTENT_CRASHED"; break;
			case 84:  reasonString = "ERROR_INVALID_CONTENT_ENCODING"; break;
			case 54:  reasonString = "ERROR_UNKNOWN_PROXY_HOST"; break;
			case 53:  reasonString = "ERROR_MALFORMED_URI"; break;
			case 87:  reasonString = "ERROR_SAFEBROWSING_PHISHING_URI"; break;
			case 39:  reasonString = "ERROR_SAFEBROWSING_MALWARE_URI"; break;
			case 55:  reasonString = "ERROR_SAFEBROWSING_UNWANTED_URI"; break;
			case 71:  reasonString = "ERROR_SAFEBROWSING_HARMFUL_URI"; break;
		};

		details.append(reasonString);

		// The template text follows the data:text/html, prefix as it is, with every $ERROR
		// replaced by the details.
		return GeckoResult.fromValue(content.append(base.replace("$ERROR", details.toString())).toString());
	}

	@Override
	public GeckoResult<GeckoSession> onNewSession(GeckoSession session, String uri) {
		Component current;

		// Walks up from the window to the nearest TouchGroup ancestor. The window must have one,
		// since a null result makes reading offsetX below throw NullPointerException.
		for (  current = application.window;
		     (current != null) && !(current instanceof TouchGroup);
		       current = current.getParent()  ) {}


		TouchGroup parentTouchGroup = (TouchGroup) current;

		Offset2D newOffset = GeckoViewApplication.createRandomBounds();
		// The direct parent must be a ContainerComponent, and the new window is added to it beside
		// this one.
		BaseWindowGroup container = (ContainerComponent) application.window.parent;

		// The position is the negated group offset, so an offsetX of 150 places the window at x
		// -150.
		float posX = -parentTouchGroup.offsetX, posY = -parentTouchGroup.offsetY;
		// The random bounds give the size, truncated, so a width of 512.7 becomes 512.
		int width = (int) newOffset.offsetX, height = (int) newOffset.offsetY;

		VrScene env = application.environment;
		// No URL is set here, because Gecko loads the requested page into the session returned
		// below.
		FramedWindowConfig data = new FramedWindowConfig(env, null);

		data.posX = posX;
		data.posY = posY;
		data.width = width;
		data.height = height;

		FramedWindowApplication newWindow = new GeckoViewApplication(data);
		container.addChild(newWindow.window, true);

		env.requestRender();

		// The new window's content must be an AndroidViewWindow, and its view's session is
		// returned for Gecko to use.
		return GeckoResult.fromValue(((AndroidViewWindow) newWindow.content).view.getSession());
	}
}

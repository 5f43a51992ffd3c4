/*
 * Decides each top-level load of a self-themed page in three steps. Mailto links are handed to the
 * system as an ACTION_VIEW intent and denied in Gecko. Non-web URLs and the local asset server's
 * pages load in place. Any other web URL is denied here and reopened in a new BrowserApplication
 * attached next to this application.
 */
package app.bridge;

import android.content.Intent;
import android.net.Uri;

import com.garsanix.vr_desktop.Applications.BrowserApplication;
import com.garsanix.vr_desktop.Applications.LauncherApplication;
import com.garsanix.vr_desktop.Applications.SelfThemedApplication;

import org.mozilla.geckoview.AllowOrDeny;
import org.mozilla.geckoview.GeckoResult;
import org.mozilla.geckoview.GeckoSession;

import app.billing.AppUtils;

import server.AssetRequestHandler;

/**
 * Keeps a self-themed page in its window: links to other sites open in a browser window, mail
 * links go to the system.
 */
public final class ApplicationNavigationDelegate implements GeckoSession.NavigationDelegate {
	public final SelfThemedApplication application;

	public ApplicationNavigationDelegate(SelfThemedApplication app) {
		application = app;
	}

	@Override
	public GeckoResult<AllowOrDeny> onLoadRequest(GeckoSession session, LoadRequest request) {
		String uri = request.uri;
		if (AppUtils.isMailto(uri)) {
			try {
				application.host.activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
			} catch (Exception e) {
				e.printStackTrace();
			}
			return GeckoResult.fromValue(AllowOrDeny.DENY);
		}
		// The app pages themselves come from the local asset server.
		if (!AppUtils.isWebUrl(uri) || uri.startsWith(AssetRequestHandler.toAssetUrl("")))
			return GeckoResult.fromValue(AllowOrDeny.ALLOW);

		BrowserApplication browser = new BrowserApplication(application.host, "url:" + uri);
		LauncherApplication.attachToWindow(application.host, browser, application, false);
		return GeckoResult.fromValue(AllowOrDeny.DENY);
	}
}

/*
 * GeckoView content delegate that forwards every page title change to the self-themed
 * application's view, so its title bar always shows the page's current title.
 */
package app.bridge;

import com.garsanix.vr_desktop.Applications.SelfThemedApplication;

import org.mozilla.geckoview.GeckoSession;

/**
 * Shows a self-themed page's title in its title bar.
 */
public final class TitleChangeListener implements GeckoSession.ContentDelegate {
	public final SelfThemedApplication application;

	public TitleChangeListener(SelfThemedApplication app) {
		application = app;
	}

	@Override
	public void onTitleChange(GeckoSession session, String title) {
		application.view.setTitle(title);
	}
}

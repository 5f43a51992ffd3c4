/*
 * Passes Gecko content events to a GeckoViewApplication. Page titles go into the frame's title bar
 * by script, fullscreen changes go to the application, and viewport-fit changes are only logged.
 * When the surface is not yet in texture mode, the title goes to a PageTitleTask that retries
 * later.
 */
package app.bridge;

import com.garsanix.vr_desktop.Applications.GeckoViewApplication;

import org.mozilla.geckoview.GeckoSession;

import app.download.VrScene;
import app.gecko.TrackingGeckoSession;
import app.touch.AppLog;
import app.window.DesktopSurface;

public final class GeckoContentDelegate implements GeckoSession.ContentDelegate {
	public final GeckoViewApplication application;

	public GeckoContentDelegate(GeckoViewApplication app) {
		application = app;
	}

	@Override
	public void onTitleChange (GeckoSession session, String title) {
		DesktopSurface surface = application.frame;

		// The title is placed inside a JavaScript template literal, so characters that could end or interpolate it are escaped.
		String safeTitle = (title == null) ? null : title.replace("\\", "\\\\").replace("`", "\\`").replace("$", "\\$");

		// In texture mode the title is written at once, and a null title shows as the text "null".
		if (surface.textureMode) {
			String script = "document.getElementById('titleBar').textContent = `" + safeTitle + "`";
			surface.view.runScript(script);
			return;
		}

		Runnable titleTask = new PageTitleTask(surface, safeTitle);
		VrScene.dispatcher.postDelayed(titleTask, "setPageTitleTask", 100L);
	}

	@Override
	public void onMetaViewportFitChange(GeckoSession session, String metaViewportFit) {
		AppLog.error("sdf", "onMetaViewportFitChange: " + ((TrackingGeckoSession) session).currentUrl + ", " + metaViewportFit);
	}

	@Override
	public void onFullScreen(GeckoSession session, boolean fullScreen) {
		application.setFullscreen(fullScreen);
	}
}

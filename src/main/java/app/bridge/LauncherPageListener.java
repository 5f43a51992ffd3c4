/*
 * Keeps the launcher page's status text and writes it into the page element with id status through
 * a script run in the GeckoView. setStatus stores the text and shows it at once, and accept shows
 * it again each time the page reports "Page started", so a reloaded page gets the last text.
 */
package app.bridge;

import com.garsanix.GeckoView.MyGeckoView;
import com.garsanix.vr_desktop.Applications.LauncherApplication;

import app.download.VrScene;
import app.gecko.MessageHandler;

/**
 * The status line of the launcher page (the trial time left). The text is kept so that a page
 * that starts again shows it too.
 */
public final class LauncherPageListener implements MessageHandler {
	public final LauncherApplication launcher;
	public final VrScene scene;
	public final MyGeckoView view;
	/**
	 * Empty until setStatus is first called, so a page that starts earlier gets an empty status
	 * line.
	 */
	public String status = "";

	public LauncherPageListener(LauncherApplication app, VrScene host, MyGeckoView gecko) {
		launcher = app;
		scene = host;
		view = gecko;
	}

	public final void setStatus(String text) {
		status = text;
		showStatus();
	}

	public final void showStatus() {
		// The text goes into a JavaScript template literal, so escape what could end or expand it.
		String text = status.replace("\\", "\\\\").replace("`", "\\`").replace("$", "\\$");
		view.runScript("document.getElementById('status').textContent = `" + text + "`");
	}

	@Override
	public boolean accept(String message) {
		if (!message.startsWith("Page started")) return false;
		showStatus();
		// Other listeners still see "Page started".
		return false;
	}
}

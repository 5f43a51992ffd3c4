/*
 * Checks every 100 ms until the surface enters texture mode, then writes the title by script. It
 * reposts itself at most 24 times, so it runs up to 25 times in all and then stops.
 */
package app.bridge;

import app.download.VrScene;
import app.window.AndroidViewWindow;
import app.window.DesktopSurface;

public final class PageTitleTask implements Runnable {
	public final AndroidViewWindow surface;
	public final String title;
	public int retries;

	public PageTitleTask(DesktopSurface surface, String string) {
		this.surface = surface;
		title = string;
		retries = 24;
	}

	@Override
	public void run() {
		if (surface.textureMode) {
			String script = "document.getElementById('titleBar').textContent = `" + title + "`";
			surface.view.runScript(script);
			return;
		}

		if (retries > 0) {
			VrScene.dispatcher.postDelayed(this, "setPageTitleTask", 100L);
			retries--;
		}
	}
}

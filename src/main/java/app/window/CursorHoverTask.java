/*
 * Sends the stored cursor position to the page as a message "CursorEvent,mouseover,x,y", for
 * example "CursorEvent,mouseover,12.5,40.0"; mouseX and mouseY must be set before it runs.
 */
package app.window;

import com.garsanix.GeckoView.MyGeckoView;

public final class CursorHoverTask implements Runnable {
	public float mouseX, mouseY;
	public final AndroidViewWindow window;

	public CursorHoverTask(AndroidViewWindow x) {
		window = x;
	}

	@Override
	public final void run() {
		final MyGeckoView geckoView = window.view;
		final StringBuilder sb = new StringBuilder("CursorEvent,mouseover,");
		sb.append(mouseX);
		sb.append(',');
		sb.append(mouseY);
		geckoView.sendMessage(sb.toString());
	}
}

/*
 * Action 0 switches the DesktopSurface to fullscreen; any other action clears flipY, which
 * SurfaceResizeTask sets during a resize, and requests a redraw.
 */
package app.window;

public final class PageTask implements Runnable {
	public final int action;
	public final DesktopSurface target;

	public PageTask(DesktopSurface windowBase, int x) {
		action = x;
		target = windowBase;
	}

	@Override
	public final void run() {
		final DesktopSurface windowBase = target;
		switch (action) {
			default: {
				windowBase.flipY = false;
				windowBase.requestRedraw();
				return;
			}
			case 0: {
				windowBase.setFullscreen(true, true, false);
			}
		}
	}
}

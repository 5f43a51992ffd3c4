/*
 * Carries a new size to the view. Any action other than 0 tells the Gecko display that the view's
 * surface changed to width × height. Action 0 finishes a desktop resize: it schedules
 * PageResizeTask after 33 ms, sets flipY at once and schedules PageTask 1 to clear it after 1000
 * ms.
 */
package app.window;

import android.view.Surface;

import com.garsanix.GeckoView.MyGeckoView;

import app.download.VrScene;
import app.jobs.InputEventHandler;
import app.projection.OrthoProjection;

public final class SurfaceResizeTask implements Runnable {
	public final int action;
	public final AndroidViewWindow target;
	public final int width, height;

	public SurfaceResizeTask(AndroidViewWindow gw, int width, int height, int action) {
		this.action = action;
		target = gw;
		this.width = width;
		this.height = height;
	}

	@Override
	public final void run() {
		final AndroidViewWindow gw = target;
		switch (action) {
			default: {
				final MyGeckoView session = gw.view;
				final Surface surface = session.getSurface();
				session.display.onSurfaceChanged(surface, width, height);
				return;
			}
			case 0: {
				// resizeState must be non-null with a DesktopSurface target and an OrthoProjection
				// argument; applySize posts this action only when it is non-null.
				final InputEventHandler resizeState = gw.resizeState;
				final DesktopSurface windowBase = (DesktopSurface) resizeState.target;
				final OrthoProjection viewPort = (OrthoProjection) resizeState.argument;
				PageResizeTask pageResizeTask = new PageResizeTask(width, height, viewPort, windowBase);
				VrScene.dispatcher.postDelayed(pageResizeTask, "Finalize resize", 33L);
				windowBase.flipY = true;

				PageTask pageTask = new PageTask(windowBase, 1);
				VrScene.dispatcher.postDelayed(pageTask, "Restore normal transparency deduction", 1000L);
			}
		}
	}
}

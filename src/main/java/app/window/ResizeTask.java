/*
 * Has two modes that act on an AndroidViewWindow. The default mode, mode 1 from the one- and
 * two-argument constructors, re-applies the viewport's current size through applySize while
 * holding this object's lock, which draw also takes. Mode 0 sets the SurfaceTexture buffer to the
 * stored size and reposts itself to the view until a texture exists.
 */
package app.window;

import android.graphics.SurfaceTexture;

public final class ResizeTask implements Runnable {
	public int mode = 1;
	public int width, height;
	public final AndroidViewWindow window;

	public ResizeTask(AndroidViewWindow gw) {
		window = gw;
	}

	public ResizeTask(AndroidViewWindow gw, int x) {
		this(gw);
	}

	public ResizeTask(AndroidViewWindow gw, int width, int height) {
		mode = 0;
		window = gw;
		this.width = width;
		this.height = height;
	}

	@Override
	public final void run() {
		switch (mode) {
			default: {
				synchronized (this) {
					final AndroidViewWindow gw = window;
					AndroidViewWindow.applySize(gw, gw.viewport.width, gw.viewport.height);
				}
				return;
			}
			case 0: {
				final AndroidViewWindow gw = window;
				final SurfaceTexture surfaceTexture = gw.surfaceTexture;
				if (surfaceTexture == null) {
					gw.view.post(this);
				} else {
					surfaceTexture.setDefaultBufferSize(width, height);
				}
			}
		}
	}
}

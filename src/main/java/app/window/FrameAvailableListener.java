/*
 * Forwards each new-frame callback from a SurfaceTexture by queueing the stored runnable on the
 * window's host with queueEvent; action 0 and every other action value take this same path.
 */
package app.window;

import android.graphics.SurfaceTexture;

public final class FrameAvailableListener implements SurfaceTexture.OnFrameAvailableListener {
	public final int action;
	public final AndroidViewWindow target;
	public final Runnable runnable;

	public FrameAvailableListener(AndroidViewWindow gw, Runnable runnable, int action) {
		this.action = action;
		target = gw;
		this.runnable = runnable;
	}

	@Override
	public final void onFrameAvailable(final SurfaceTexture surfaceTexture) {
		final AndroidViewWindow gw = target;
		final Runnable x = runnable;
		switch (action) {
			default: {
				gw.host.queueEvent(x);
				return;
			}
			case 0: {
				gw.host.queueEvent(x);
			}
		}
	}
}

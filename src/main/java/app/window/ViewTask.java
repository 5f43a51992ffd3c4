package app.window;

import android.opengl.GLES20;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;

import com.garsanix.GeckoView.MyGeckoView;

import app.download.VrScene;
import app.touch.GlUtils;
import app.touch.TextureRecord;

/**
 * One runnable type for several window actions, chosen by the action code. Any code without a case
 * below behaves like 8 and requests a redraw.
 */
public final class ViewTask implements Runnable {
	public final int action;
	public final AndroidViewWindow target;

	public ViewTask(AndroidViewWindow gw, int x) {
		action = x;
		target = gw;
	}

	@Override
	public final void run() {
		final AndroidViewWindow w = target;
		switch (action) {
			default: {
				w.requestRedraw();
				return;
			}
			case 0: {
				w.view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
				// The release feedback follows the press 100 ms later.
				VrScene.dispatcher.postDelayed(new ViewTask(w, 5), "toggleFullScreenTask haptic feedback", 100L);
				final SurfaceListener inputHandler;
				inputHandler = w.inputHandler;
				if (inputHandler != null) {
					inputHandler.onEnter();
					return;
				}
				return;
			}
			case 1: {
				w.needsRedraw = true;
				return;
			}
			case 2: {
				w.textureMode = true;
				w.requestRedraw();
				return;
			}
			case 3: {
				// The view leaves the container before its session is closed.
				final ViewGroup viewGroup = w.host.container;
				final MyGeckoView geckoView = w.view;
				viewGroup.removeView(geckoView);
				geckoView.getSession().close();
				return;
			}
			// The record is always removed from the list once found. A record marked deleted names a
			// texture that is already gone, so only the others are deleted.
			case 4: {
				final int textureId = w.textureId;
				final TextureRecord record = GlUtils.findTexture(textureId);
				if (record != null) {
					GlUtils.textures.remove(record);
					if (!record.deleted) {
						final int[] nameBuffer = GlUtils.nameBuffer;
						nameBuffer[0] = textureId;
						GLES20.glDeleteTextures(1, nameBuffer, 0);
						return;
					}
				}
				return;
			}
			case 5: {
				w.view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY_RELEASE);
				return;
			}
			case 6: {
				final View view = w.view;
				int n;
				// 0 while the window is shown, 4 otherwise.
				if (w.isShown()) {
					n = 0;
				} else {
					n = 4;
				}
				view.setVisibility(n);
				return;
			}
			case 7: {
				w.view.setLayoutParams(w.layoutParams);
				return;
			}
			case 8: {
				w.requestRedraw();
				return;
			}
			// The TextureView lost its SurfaceTexture: it goes back under the view, below the
			// view's other children, to get a new one, which the next release() takes.
			case 10: {
				final View textureView = w.view.getTextureView();
				synchronized (w.surfaceLock) {
					if (textureView.getParent() == null) {
						w.view.addView(textureView, 0);
					}
					w.surfaceCreationPending = false;
				}
				w.requestRedraw();
				return;
			}
		}
	}
}

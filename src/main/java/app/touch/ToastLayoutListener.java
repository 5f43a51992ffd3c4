/*
 * Layout listener that ignores every old and new bound it is given and asks its ToastOverlay to
 * recompute the position on each change.
 */
package app.touch;

import android.view.View;

/** Re-centres the toast whenever its size changes with new text. */
public final class ToastLayoutListener implements View.OnLayoutChangeListener
{
	public final ToastOverlay overlay;

	public ToastLayoutListener(ToastOverlay overlay)
	{
		this.overlay = overlay;
	}

	@Override
	public final void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
	{
		overlay.updatePosition();
	}
}

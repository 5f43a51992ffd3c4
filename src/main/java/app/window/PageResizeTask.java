/*
 * Recomputes a DesktopSurface's base scale for a new page size and applies it against the current
 * viewport. baseScaleX is baseWidth / width and baseScaleY is baseHeight / height; the applied
 * scale is baseScale × viewport size / base size, which works out to viewport size / page size, so
 * a 1024-wide viewport with a 512-wide page gives 2.
 */
package app.window;

import app.projection.OrthoProjection;

public final class PageResizeTask implements Runnable {
	public final DesktopSurface target;
	public final int width, height;
	public final OrthoProjection size;

	public PageResizeTask(int width, int height, OrthoProjection viewPort, DesktopSurface windowBase) {
		target = windowBase;
		this.width = width;
		this.height = height;
		size = viewPort;
	}

	@Override
	public final void run() {
		final DesktopSurface windowBase = target;
		float mScaleX = windowBase.baseWidth;
		mScaleX /= width;
		final float baseHeight = windowBase.baseHeight;
		windowBase.baseScaleX = mScaleX;
		mScaleX = baseHeight / height;
		windowBase.baseScaleY = mScaleX;
		final OrthoProjection viewPort = size;
		mScaleX = viewPort.width;
		final float viewHeight = viewPort.height;
		final float scaleX = windowBase.baseScaleX * mScaleX / windowBase.baseWidth;
		mScaleX = windowBase.baseScaleY * viewHeight / windowBase.baseHeight;
		windowBase.applyScale(scaleX, mScaleX);
	}
}

/*
 * Frame geometry for the framed-window theme page. The constants hold the border and title bar in
 * CSS pixels, and the scale-taking methods multiply by the scale and truncate the result to whole
 * device pixels. The scaled getters call the overridable unscaled ones, so a subclass that
 * overrides getFrameLeft also changes getLeftWidth, while getBottomHeight uses BORDER directly.
 */
package app.metrics;

import android.content.Context;

import server.AssetRequestHandler;

/**
 * Sizes of the window frame drawn by the frame theme page (assets/themes/darkWindowTheme), in CSS
 * pixels of that page; the methods that take a scale give device pixels. The values match the
 * page's style sheet. Subclasses stand for other pages, such as self-themed ones.
 */
public class ViewMetrics {
	/**
	 * The frame theme that every framed window shares.
	 */
	public static ViewMetrics instance;

	public static final float BORDER = 4.0f;
	public static final float TITLE_BAR = 28.0f;

	public String getStartUrl(Context context) {
		return AssetRequestHandler.toAssetUrl("themes/darkWindowTheme/content.html");
	}

	/**
	 * The page's clear colour: transparent, so the content drawn below shows through.
	 */
	public int getBackgroundColor() {
		return 0;
	}

	public boolean shouldClearBorders() {
		return true;
	}

	public float getFrameLeft() {
		return BORDER;
	}

	public float getFrameRight() {
		return BORDER;
	}

	public float getFrameTop() {
		return BORDER;
	}

	/**
	 * The title bar plus the extra bar below it (FramedWindowPageListener's --extraBar-height).
	 */
	public float getTitleBarHeight(float extraBar) {
		return TITLE_BAR + extraBar;
	}

	public float getLeftEdge() {
		return BORDER;
	}

	public float getRightEdge() {
		return BORDER;
	}

	public float getTopEdge() {
		return BORDER;
	}

	public float getBottomEdge() {
		return BORDER;
	}

	public int getLeftWidth(float scale) {
		// The cast truncates: scale 2.75 gives 4 × 2.75 = 11, while scale 2.6 gives 10.4, which
		// truncates to 10.
		return (int) (getFrameLeft() * scale);
	}

	public int getRightWidth(float scale) {
		return (int) (getFrameRight() * scale);
	}

	public int getBottomHeight(float scale) {
		return (int) (BORDER * scale);
	}

	public int getTopHeight(float scale, float extraBar) {
		// For example, extraBar 0 and scale 2 give (4 + 28) × 2 = 64 px.
		return (int) ((getFrameTop() + getTitleBarHeight(extraBar)) * scale);
	}

	/**
	 * Unscaled top frame with the title bar.
	 */
	public float topBorderHeight() {
		return getFrameTop() + getTitleBarHeight(0.0f);
	}

	public float bottomBorderHeight() {
		return BORDER;
	}
}

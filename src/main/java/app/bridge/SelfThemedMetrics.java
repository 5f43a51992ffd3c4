/*
 * Gives ViewMetrics the self-themed window's own settings: the frame view starts at the stored
 * page url, while the scale, the delegate-scale choice and the native bridge travel with it for
 * whatever reads these fields.
 */
package app.bridge;

import android.content.Context;

import com.garsanix.vr_desktop.Applications.SelfThemedApplication;

import app.metrics.ViewMetrics;

import helpers.NativeBridge;

/**
 * Frame metrics of a self-themed window: the frame view shows the application's own page, which
 * draws its title bar and borders itself from its theme.
 */
public final class SelfThemedMetrics extends ViewMetrics {
	public final SelfThemedApplication application;
	public final NativeBridge bridge;
	public final String url;
	public final float scale;
	public final boolean useDelegateScale;

	public SelfThemedMetrics(SelfThemedApplication app, NativeBridge nativeBridge, String pageUrl, float pageScale, boolean delegateScale) {
		application = app;
		bridge = nativeBridge;
		url = pageUrl;
		scale = pageScale;
		useDelegateScale = delegateScale;
	}

	/**
	 * Ignores the context and always returns the url fixed at construction.
	 */
	@Override
	public String getStartUrl(Context context) {
		return url;
	}
}

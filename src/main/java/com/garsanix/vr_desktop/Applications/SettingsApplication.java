/*
 * Shows the settings page as a lazily created singleton self-themed window, 500 by 300 units
 * scaled by display density, with a WebMessageHandler on its view. Static helpers read stored
 * settings and derive their defaults. UI scale comes from display density and is clamped, and
 * Linux audio and Ulauncher default on or off from core count, measured boot time and total RAM.
 */
package com.garsanix.vr_desktop.Applications;

import com.garsanix.GeckoView.MyGeckoView;
import com.garsanix.vr_desktop.LaunchActivity;

import helpers.NativeBridge;

import app.touch.SettingsStore;

import app.download.VrScene;

import app.bridge.SelfThemedConfig;
import app.bridge.WebMessageHandler;

import app.cache.AppSupport;

import server.AssetRequestHandler;

public class SettingsApplication extends SelfThemedApplication {
	public static final String PAGE_URL=AssetRequestHandler.toAssetUrl("apps/settings/index.html");
	public static SettingsApplication instance;
	public final VrScene scene;

	public SettingsApplication(VrScene scene) {
		this.scene=scene;

		float scale=MyGeckoView.getGlobalDisplayDensity();
		final SelfThemedConfig config=new SelfThemedConfig(scene, PAGE_URL);

		config.width=(int)(500*scale);
		config.height=(int)(scale*300);
		config.useDelegateScale=true;
		config.theme="settingsTheme";
		config.focusable=true;
		config.dismissOnExit=false;

		configure(config);

		// The minimums are in unscaled units, while the config size above was multiplied by
		// density.
		view.minWidth=500;
		view.minHeight=300;
		state=new NativeBridge();

		view.view.addMessageListener(new WebMessageHandler(this, view.view, 3));
	}
	
	public static boolean isSharpenEnabled() {
		return SettingsStore.getBoolean("Settings_Linux_Sharpen", false);
	}

	public static float computeScale(LaunchActivity activity, float userScale) {
		final float density=getDensityScale(activity);
		// Scale interpolates from 0.7 toward density by userScale and snaps to the nearest integer
		// only within 6% of density. At density 2 with 0.6667, scale ≈ 1.567, delta 0.12, rounded
		// value 2, and the gap of 0.433 is too large, so 1.567 is kept.
		final float scale=(density-0.7f)*userScale+0.7f;
		final float delta=getDensityScale(activity)*0.06f;
		final float autoScale=(int)(0.5f+scale); // Round scale to int
		return Math.abs(autoScale-scale)<=delta ? autoScale : scale;
	}

	public static float getDensityScale(LaunchActivity activity) {
		final float scale=activity.getResources().getDisplayMetrics().density;
		// Densities below 1.3 are raised to 1.3, so every scale here uses at least that.
		return scale<1.3f ? 1.3f : scale;
	}

	public static SettingsApplication getInstance(VrScene scene) {
		if (instance==null)
			instance=new SettingsApplication(scene);
		return instance;
	}

	public static float getGeneralScale(VrScene scene) {
		// Default used when no scale setting is stored
		final float defaultScale=scene.isDesktopMode ? 1f : computeScale(scene.activity, 0.66666666f);
		float scale=SettingsStore.getFloat("Settings_General_Scale", defaultScale);
		final LaunchActivity activity=scene.activity;
		final float maxScale=getDensityScale(activity);
		if (scale>maxScale)
			scale=maxScale;
		final float minScale=0.7f;
		if (scale<minScale)
			scale=minScale;
		return scale;
	}

	public static boolean isLinuxAudioEnabled(LaunchActivity activity) {
		// With the default boot time of 5, the condition below 5 is false, so audio defaults off
		// until a lower boot time is stored. The default also needs more than 4 cores and over 1e9
		// bytes of RAM, and a stored setting overrides it.
		final boolean highPerformance=AppSupport.getCoreCount()>4&&SettingsStore.getFloat("Performance_Boot_Time", 5f)<5f;
		boolean enabled=highPerformance&AppSupport.getTotalRam(activity)>1000_000_000l;
		enabled=SettingsStore.getBoolean("Settings_Linux_Audio", enabled);
		return enabled;
	}

	public static boolean isUlauncherEnabled(LaunchActivity activity) {
		// Defaults on only above 2e9 bytes of total RAM, unless a stored setting says otherwise.
		final boolean highPerformance=AppSupport.getTotalRam(activity)>2000_000_000l;
		boolean enabled=SettingsStore.getBoolean("Settings_Linux_Ulauncher", highPerformance);
		return enabled;
	}
}

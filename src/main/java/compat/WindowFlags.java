/*
 * Writes the display cutout mode into the given window attributes. The caller still has to apply
 * those attributes to a window for the mode to take effect.
 */
package compat;

import android.view.WindowManager;

/**
 * Window attributes that only exist on newer Android versions.
 */
public final class WindowFlags {
	/** Display cutout mode, Android P and later. */
	public static void setCutoutMode(WindowManager.LayoutParams attributes, int mode) {
		attributes.layoutInDisplayCutoutMode = mode;
	}
}

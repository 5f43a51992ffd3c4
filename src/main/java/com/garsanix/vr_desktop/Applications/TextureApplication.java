/*
 * Declares a framed-window type whose only constructor builds a 1 by 1 orthographic projection,
 * discards it and then throws.
 */
package com.garsanix.vr_desktop.Applications;

import app.projection.OrthoProjection;

import app.bridge.TextureConfig;

public class TextureApplication extends FramedWindowApplication {

	public TextureApplication(TextureConfig config) {
		new OrthoProjection(1, 1);
		// Construction always fails with a NullPointerException
		throw null;
	}
}

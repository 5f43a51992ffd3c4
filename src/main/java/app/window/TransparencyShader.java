/*
 * A ShaderProgram built from the themes/transparencyShader.txt asset, read through the
 * DesktopSurface view's context; after the base link it looks up the uBorders uniform location for
 * callers to set.
 */
package app.window;

import android.opengl.GLES20;

import app.cache.AppSupport;
import app.touch.ShaderProgram;

public final class TransparencyShader extends ShaderProgram {
	public int bordersLocation;
	public final DesktopSurface owner;

	public TransparencyShader(DesktopSurface windowBase) {
		super(AppSupport.readAssetAsString(windowBase.view.getContext(), "themes/transparencyShader.txt"), true, true, true);
		owner = windowBase;
	}

	@Override
	public final void link() {
		super.link();
		bordersLocation = GLES20.glGetUniformLocation(program, "uBorders");
	}
}

/*
 * Wraps an offscreen colour target. The constructor only records a size, allocate builds the
 * texture and the framebuffer on the GL thread, and callers render into framebufferId and then
 * sample textureId through begin.
 */
package app.framebuffer;

import android.opengl.GLES20;

import app.touch.GlUtils;

/**
 * A framebuffer with one RGBA texture as its colour attachment. The ids stay 0 until allocate()
 * runs on the GL thread.
 */
public final class OffscreenTarget {
	public int framebufferId;
	public int textureId;
	public int width;
	public int height;

	public OffscreenTarget(final int width, final int height) {
		this.width = width;
		this.height = height;
	}

	/**
	 * Creates new names, so after a lost context the old ones are simply forgotten.
	 */
	public final void allocate() {
		// Math.max turns a zero size into 1, so a 0x480 target gets a 1x480 texture while width
		// stays 0.
		textureId = GlUtils.createTexture(GLES20.GL_TEXTURE_2D, Math.max(width, 1), Math.max(height, 1), true, false);
		final int[] ids = new int[1];
		GLES20.glGenFramebuffers(1, ids, 0);
		framebufferId = ids[0];
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebufferId);
		GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, textureId, 0);
		// Rebinding 0 restores the default framebuffer, so later draws don't land in this target.
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
	}

	/**
	 * Binds the texture on unit 0 for drawing the target as a quad.
	 */
	public final void begin() {
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
	}
}

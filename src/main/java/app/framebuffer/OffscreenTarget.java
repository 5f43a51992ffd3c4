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
		textureId = GlUtils.createTexture(3553, Math.max(width, 1), Math.max(height, 1), true, false);
		final int[] ids = new int[1];
		GLES20.glGenFramebuffers(1, ids, 0);
		framebufferId = ids[0];
		GLES20.glBindFramebuffer(36160, framebufferId);
		// 36064 is GL_COLOR_ATTACHMENT0.
		GLES20.glFramebufferTexture2D(36160, 36064, 3553, textureId, 0);
		GLES20.glBindFramebuffer(36160, 0);
	}

	/**
	 * Binds the texture on unit 0 for drawing the target as a quad.
	 */
	public final void begin() {
		GLES20.glActiveTexture(33984);
		GLES20.glBindTexture(3553, textureId);
	}
}

/*
 * Lazily turns one asset image into a texture: bind decodes the asset, uploads it and binds it to
 * unit 0; later binds reuse the id until release resets it to 0.
 */
package app.draw;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import java.io.InputStream;

import app.touch.AppLog;
import app.touch.GlUtils;

/**
 * An image from the assets as a GL texture. The texture is made on the first bind on the GL
 * thread, and made again after release (a lost context).
 */
public final class ImageTexture {
	public final Context context;
	public final String assetPath;
	public int textureId;

	public ImageTexture(final Context context, final String assetPath) {
		this.context = context;
		this.assetPath = assetPath;
	}

	public final void bind() {
		// 0 means there is no texture yet, since GL never hands out the name 0.
		if (textureId == 0) {
			final Bitmap bitmap;
			try (InputStream in = context.getAssets().open(assetPath)) {
				bitmap = BitmapFactory.decodeStream(in);
			} catch (Exception e) {
				// Nothing is bound and textureId stays 0, so the next bind tries again.
				AppLog.error("sdf", "Couldn't load " + assetPath + ": " + e);
				return;
			}
			textureId = GlUtils.createTexture(GLES20.GL_TEXTURE_2D, bitmap.getWidth(), bitmap.getHeight(), true, false);
			GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
			// The pixels now live in the texture, so the bitmap's memory is freed at once.
			bitmap.recycle();
		}
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
	}

	/**
	 * The GL context that held the texture is gone, so its name is only forgotten.
	 */
	public final void release() {
		textureId = 0;
	}
}

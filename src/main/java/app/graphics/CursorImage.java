/*
 * Loads an asset image as a GL texture on demand. The constructor decodes only the bounds, so
 * getWidth and getHeight work before any GL context exists. bind decodes the full bitmap, uploads
 * it and binds it, and release deletes it so that the next bind uploads it again. textureId 0
 * marks that no texture exists.
 */
package app.graphics;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import java.io.IOException;
import java.io.InputStream;

import app.content.ContentSource;
import app.touch.AppLog;
import app.touch.GlUtils;

/**
 * A PNG from the assets as a GL texture. The size is read at once; the texture is made on the
 * first bind on the GL thread and made again after release().
 */
public final class CursorImage implements ContentSource {
    public final Context context;
    public final String assetName;
    public int width;
    public int height;
    public int textureId;

    public CursorImage(Context context, String assetName) {
        this.context = context;
        this.assetName = assetName;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A bounds-only decode fills outWidth and outHeight without allocating pixels.
        options.inJustDecodeBounds = true;
        try (InputStream in = context.getAssets().open(assetName)) {
            BitmapFactory.decodeStream(in, null, options);
        } catch (IOException e) {
            AppLog.error("sdf", "Can't read " + assetName + ": " + e);
        }
        this.width = options.outWidth;
        this.height = options.outHeight;
    }

    @Override
    public final int getWidth() {
        return this.width;
    }

    @Override
    public final int getHeight() {
        return this.height;
    }

    @Override
    public final void bind() {
        // A zero id triggers the upload, so a new object and a released one both decode here.
        if (this.textureId == 0) {
            Bitmap bitmap;
            try (InputStream in = this.context.getAssets().open(this.assetName)) {
                bitmap = BitmapFactory.decodeStream(in);
            } catch (IOException e) {
                AppLog.error("sdf", "Can't read " + this.assetName + ": " + e);
                // A failed read returns without binding and leaves textureId at 0, so the next
                // bind tries again.
                return;
            }
            this.textureId = GlUtils.createTexture(GLES20.GL_TEXTURE_2D, bitmap.getWidth(), bitmap.getHeight(), true, false);
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
            // Once the pixels are in GL the bitmap is recycled, and only the texture id is kept.
            bitmap.recycle();
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.textureId);
    }

    @Override
    public final void release() {
        if (this.textureId != 0) {
            GLES20.glDeleteTextures(1, new int[]{this.textureId}, 0);
            // Resetting the id to 0 lets the next bind recreate the texture.
            this.textureId = 0;
        }
    }
}

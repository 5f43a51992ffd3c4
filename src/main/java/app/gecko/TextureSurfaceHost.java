package app.gecko;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.TextureView;

import org.mozilla.gecko.SurfaceViewWrapper;

public final class TextureSurfaceHost
        implements TextureView.SurfaceTextureListener {
    public final TextureView textureView;

    public Surface surface;

    public SurfaceTexture texture;

    public int width;

    public int height;

    public SurfaceViewWrapper.Listener listener;

    /**
     * Registers itself as the listener at construction, so size and availability are tracked even
     * before a listener is set.
     */
    public TextureSurfaceHost(Context context) {
        textureView = new TextureView(context);
        textureView.setSurfaceTextureListener(this);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture tex, int width, int height) {
        this.width = width;
        this.height = height;
        // Each availability wraps the texture in a new Surface; size changes reuse that Surface.
        // The texture kept from before and its Surface are released once the listener has the new
        // one.
        Surface previous = surface;
        SurfaceTexture previousTexture = texture;
        surface = new Surface(tex);
        texture = tex;
        // A listener assigned after this callback hears nothing until the next size change.
        if (listener != null) {
            listener.onSurfaceChanged(surface, width, height);
        }
        if (previous != null) {
            previous.release();
            previousTexture.release();
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture tex, int width, int height) {
        this.width = width;
        this.height = height;
        if (listener != null) {
            listener.onSurfaceChanged(surface, width, height);
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture tex) {
        // Returning false tells TextureView not to release the SurfaceTexture itself: the window
        // still draws from it once the view is taken out, until the next one is available.
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture tex) {
    }
}

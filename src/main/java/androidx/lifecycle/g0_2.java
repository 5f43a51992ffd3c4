package androidx.lifecycle;

import android.graphics.Rect;

import app.download.BoundsProvider;
import app.window.AndroidViewWindow;

/**
 * The app's merged holder. Roles, by constructor:
 * (server, header, body): an answer of the local asset server, header text in k, body bytes in l;
 * (window, projection): the bounds provider of an Android view window.
 */
public final class g0_2 implements BoundsProvider {
    public final Object j;
    public Object k;
    public Object l;

    public g0_2(Object server, String header, byte[] body) {
        this.j = server;
        this.k = header;
        this.l = body;
    }

    public g0_2(Object window, Object projection) {
        this.j = window;
        this.k = projection;
    }

    @Override
    public final boolean isActive() {
        // A redraw was requested since the last filter pass.
        return ((AndroidViewWindow) j).state == 2;
    }

    @Override
    public final Rect getBounds() {
        return ((AndroidViewWindow) j).getBounds();
    }

    @Override
    public final boolean isEnabled() {
        return ((AndroidViewWindow) j).isShown();
    }
}

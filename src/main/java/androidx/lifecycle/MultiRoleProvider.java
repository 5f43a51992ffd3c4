/*
 * Serves as either a reply from the local asset server (header text in k, body bytes in l) or a
 * bounds provider that forwards each query to the AndroidViewWindow in owner. The three
 * BoundsProvider methods cast owner to that window, so they work only on instances built with the
 * two-argument constructor.
 */
package androidx.lifecycle;

import android.graphics.Rect;

import app.download.BoundsProvider;
import app.window.AndroidViewWindow;

/**
 * The app's merged holder. Roles, by constructor:
 * (server, header, body): an answer of the local asset server, header text in k, body bytes in l;
 * (window, projection): the bounds provider of an Android view window.
 */
public final class MultiRoleProvider implements BoundsProvider {
    public final Object owner;
    public Object k;
    public Object l;

    public MultiRoleProvider(Object server, String header, byte[] body) {
        this.owner = server;
        this.k = header;
        this.l = body;
    }

    public MultiRoleProvider(Object window, Object projection) {
        this.owner = window;
        this.k = projection;
    }

    @Override
    public final boolean isActive() {
        // A redraw was requested since the last filter pass.
        return ((AndroidViewWindow) owner).state == 2;
    }

    @Override
    public final Rect getBounds() {
        return ((AndroidViewWindow) owner).getBounds();
    }

    @Override
    public final boolean isEnabled() {
        return ((AndroidViewWindow) owner).isShown();
    }
}

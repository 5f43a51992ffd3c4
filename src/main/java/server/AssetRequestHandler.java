/*
 * Resolves a request path against two sources: first the shared map of virtual files held by a
 * MultiRoleDelegate, then the activity's assets. In a virtual file, the first complete <include>
 * tag pair is replaced by the named asset's contents. The body is returned in a MultiRoleHolder
 * together with the cleaned path, and null means not found.
 */
package server;

import android.app.Activity;

import androidx.fragment.app.MultiRoleHolder;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import app.cache.AppSupport;
import app.download.PromptDelegate;
import ui.support.MultiRoleDelegate;

/**
 * Serves the local asset server's GETs: a path names an asset, or a virtual file of the scene's
 * map (themeFiles), whose text may pull in an asset with <include>/assets/PATH</include>.
 */
public final class AssetRequestHandler implements RequestHandler {
    public final Activity activity;
    public final MultiRoleDelegate files;
    public final PromptDelegate host;

    public AssetRequestHandler(Activity activity, MultiRoleDelegate files, PromptDelegate host) {
        this.activity = activity;
        this.files = files;
        this.host = host;
    }

    /** The address of an asset on the local server, e.g. "apps/launcher/index.html". */
    public static String toAssetUrl(String assetPath) {
        // Dropping one leading slash makes "/apps/x.html" and "apps/x.html" give the same address.
        return "http://127.0.0.1:24012/" + (assetPath.startsWith("/") ? assetPath.substring(1) : assetPath);
    }

    /** The bytes of the path in l, or null when there is no such file. */
    @Override
    public final MultiRoleHolder respond(String path) {
        // The query string and all leading slashes are stripped, so "/a.html?x=1" and "a.html"
        // look up the same key.
        int query = path.indexOf('?');
        if (query >= 0) path = path.substring(0, query);
        while (path.startsWith("/")) path = path.substring(1);
        String virtual;
        // The read is done under a lock on files, so writers that also synchronize on it are never
        // seen half-done.
        synchronized (files) {
            virtual = (String) ((HashMap) files.delegate).get(path);
        }
        byte[] body;
        if (virtual != null) {
            int start = virtual.indexOf("<include>");
            int end = virtual.indexOf("</include>");
            // Only the first include is expanded, and only when its closing tag comes after the
            // opening one. Text without a complete pair is served as it is.
            if (start >= 0 && end > start) {
                String included = virtual.substring(start + "<include>".length(), end);
                if (included.startsWith("/assets/")) included = included.substring("/assets/".length());
                byte[] asset = readAsset(included);
                // If the included asset is missing, the whole virtual file is reported as not
                // found.
                if (asset == null) return null;
                // new String(asset) and getBytes both use the platform default charset.
                body = (virtual.substring(0, start) + new String(asset) + virtual.substring(end + "</include>".length())).getBytes();
            } else {
                body = virtual.getBytes();
            }
        } else {
            // With no virtual file for it, the root path is answered as not found.
            if (path.isEmpty()) return null;
            body = readAsset(path);
            if (body == null) return null;
        }
        return new MultiRoleHolder(body, path, 0);
    }

    /**
     * Any IOException, including a missing asset or a failed close, becomes null.
     */
    private byte[] readAsset(String assetPath) {
        try (InputStream in = activity.getAssets().open(assetPath)) {
            return AppSupport.readAll(in);
        } catch (IOException e) {
            return null;
        }
    }
}

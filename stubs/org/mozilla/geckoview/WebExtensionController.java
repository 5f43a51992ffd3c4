// Stands in for GeckoView (org.mozilla.geckoview.WebExtensionController): installs a built-in
// extension by reading its manifest from the app's assets ("resource://android/assets/<dir>/")
// and keeps the list of installed extensions. No script of the extension is run.
package org.mozilla.geckoview;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class WebExtensionController {
    private static final String ASSETS = "resource://android/assets/";
    public final GeckoRuntime runtime;
    private final List<WebExtension> installed = new ArrayList<>();

    WebExtensionController(GeckoRuntime runtime) {
        this.runtime = runtime;
    }

    public GeckoResult<List<WebExtension>> list() {
        return GeckoResult.fromValue(new ArrayList<>(installed));
    }

    public GeckoResult<WebExtension> installBuiltIn(String uri) {
        // A bad address or an unreadable manifest throws at once here, while GeckoView reports
        // such failures through the returned result.
        if (!uri.startsWith(ASSETS)) {
            throw new IllegalArgumentException("Not a built-in extension: " + uri);
        }
        String dir = uri.substring(ASSETS.length());
        if (!dir.isEmpty() && !dir.endsWith("/")) {
            dir += "/";
        }
        JSONObject manifest;
        try (InputStream in = runtime.context.getAssets().open(dir + "manifest.json")) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            manifest = new JSONObject(bytes.toString("UTF-8"));
        } catch (Exception e) {
            throw new RuntimeException("Can't read the manifest of " + uri, e);
        }
        JSONObject gecko = manifest.optJSONObject("browser_specific_settings");
        gecko = gecko == null ? null : gecko.optJSONObject("gecko");
        String id = gecko == null ? null : gecko.optString("id", null);
        WebExtension extension = new WebExtension(uri, id, new WebExtension.MetaData(manifest.optString("version", null)));
        for (int i = installed.size() - 1; i >= 0; i--) {
            if (installed.get(i).id != null && installed.get(i).id.equals(id)) {
                installed.remove(i);
            }
        }
        installed.add(extension);
        return GeckoResult.fromValue(extension);
    }
}

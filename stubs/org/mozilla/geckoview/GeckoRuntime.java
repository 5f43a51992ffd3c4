// Stands in for GeckoView (org.mozilla.geckoview.GeckoRuntime): the engine that sessions open on.
// It only holds the context and the web-extension controller.
package org.mozilla.geckoview;

import android.content.Context;

public final class GeckoRuntime {
    public final Context context;
    private final WebExtensionController webExtensionController;

    private GeckoRuntime(Context context) {
        this.context = context;
        webExtensionController = new WebExtensionController(this);
    }

    public static GeckoRuntime create(Context context) {
        return new GeckoRuntime(context.getApplicationContext() != null ? context.getApplicationContext() : context);
    }

    public WebExtensionController getWebExtensionController() {
        return webExtensionController;
    }
}

// Stands in for GeckoView (org.mozilla.geckoview.GeckoSessionSettings): a session's settings,
// none of which the stand-in uses.
package org.mozilla.geckoview;

public final class GeckoSessionSettings {
    public GeckoSessionSettings() {
    }
}

package app.gecko;

import org.mozilla.geckoview.GeckoSession;
import org.mozilla.geckoview.GeckoSessionSettings;

/**
 * GeckoSession that tracks currentUrl and keeps its navigation delegate in a field. GeckoView
 * itself only ever sees the forwarder.
 */
public final class TrackingGeckoSession extends GeckoSession {
    // Current URL, updated on loadUri and on location changes.
    public String currentUrl;

    // Navigation delegate that the forwarder relays to.
    public NavigationDelegate navigationDelegate;


    public TrackingGeckoSession(GeckoSessionSettings geckoSettings) {
        super(geckoSettings);

        // The forwarder stays installed; delegates set later are only stored in this object.
        super.setNavigationDelegate(new NavigationDelegateForwarder(this));
    }

    @Override
    public final NavigationDelegate getNavigationDelegate() {
        return navigationDelegate;    // The stored delegate, not the installed forwarder
    }

    @Override
    public final void loadUri(String newUrl) {
        // Remember the URL before loading it.
        currentUrl = newUrl;

        // And only then hand over to the super-class.
        super.loadUri(newUrl);
    }

    @Override
    public final void setNavigationDelegate(NavigationDelegate newNavigationDelegate) {
        // Only stored; the forwarder relays calls to it.
        navigationDelegate = newNavigationDelegate;
    }
}

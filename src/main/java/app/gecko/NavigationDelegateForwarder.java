/*
 * Stands in as the session's real navigation delegate and passes each callback on to whatever
 * delegate the owning TrackingGeckoSession currently stores. The target is read on every call, so
 * a delegate set later takes effect at once without reinstalling anything. When none is stored,
 * void callbacks do nothing and result callbacks return null.
 */
package app.gecko;

import org.mozilla.geckoview.AllowOrDeny;
import org.mozilla.geckoview.GeckoResult;
import org.mozilla.geckoview.GeckoSession;
import org.mozilla.geckoview.WebRequestError;

public final class NavigationDelegateForwarder implements GeckoSession.NavigationDelegate {
    // So this relaying forwarder can get the actual delegate.
    public final TrackingGeckoSession owner;


    /**
     * Creates a forwarder for a given owning session.
     *
     * @param main Session this forwarder should relay calls for; the forwarder will grab the
     *             actual delegate from that session whenever needed.
     */
    public NavigationDelegateForwarder(TrackingGeckoSession main) {
        owner = main;
    }

    @Override
    public final void onCanGoBack(GeckoSession gSession, boolean canGoBack) {
        // Copied into a local so that the null check and the call use the same delegate, even if
        // the field changes in between.
        GeckoSession.NavigationDelegate realDelegate = owner.navigationDelegate;
        if(realDelegate != null) {
            realDelegate.onCanGoBack(gSession, canGoBack);
        }
    }

    @Override
    public final void onCanGoForward(GeckoSession gSession, boolean canGoForward) {
        GeckoSession.NavigationDelegate realDelegate = owner.navigationDelegate;
        if(realDelegate != null) {
            realDelegate.onCanGoForward(gSession, canGoForward);
        }
    }

    @Override
    public final GeckoResult<String> onLoadError(GeckoSession gSession, String targetPageUrl, WebRequestError errorDetails) {
        GeckoSession.NavigationDelegate realDelegate = owner.navigationDelegate;
        if(realDelegate != null) {
            return realDelegate.onLoadError(gSession, targetPageUrl, errorDetails);
        } else {
            // A null result leaves the decision to GeckoView's default handling, as if no delegate
            // were set.
            return null;
        }
    }

    @Override
    public final GeckoResult<AllowOrDeny> onLoadRequest(GeckoSession gSession, LoadRequest loadRequest) {
        GeckoSession.NavigationDelegate realDelegate = owner.navigationDelegate;
        if(realDelegate != null) {
            return realDelegate.onLoadRequest(gSession, loadRequest);
        } else {
            return null;
        }
    }

    @Override
    public final void onLocationChange(GeckoSession gSession, String newUrl) {
        // The URL is recorded before the null check, so currentUrl stays current even when no
        // delegate is set.
        owner.currentUrl = newUrl;
        GeckoSession.NavigationDelegate realDelegate = owner.navigationDelegate;
        if(realDelegate != null) {
            realDelegate.onLocationChange(gSession, newUrl);
        }
    }

    @Override
    public final GeckoResult<GeckoSession> onNewSession(GeckoSession gSession, String newUrl) {
        GeckoSession.NavigationDelegate realDelegate = owner.navigationDelegate;
        if(realDelegate != null) {
            // The new session the delegate creates is returned as given; with no delegate,
            // GeckoView receives null.
            return realDelegate.onNewSession(gSession, newUrl);
        } else {
            return null;
        }
    }

    @Override
    public final GeckoResult<AllowOrDeny> onSubframeLoadRequest(GeckoSession gSession, LoadRequest loadRequest) {
        GeckoSession.NavigationDelegate realDelegate = owner.navigationDelegate;
        if(realDelegate != null) {
            return realDelegate.onSubframeLoadRequest(gSession, loadRequest);
        } else {
            return null;
        }
    }
}

package app.gecko;

import app.touch.FrameDispatcher;

import org.mozilla.geckoview.GeckoSession;
import org.mozilla.geckoview.WebExtension;

public abstract class WebExtensionMessaging {
    // Messaging extension, shared by all sessions.
    public static WebExtension webExtension;

    // Whether messaging can be set up now; until then, calls are deferred through the dispatcher.
    public static boolean messagingReady;

    /**
     * Until messagingReady is set, the call re-queues itself on the dispatcher as an
     * ActionRunnable of kind 0, which calls this method again. Once ready, webExtension must be
     * set or this throws.
     */
    public static void installMessageDelegate(GeckoSession session, WebExtension.PortDelegate objectDelegate, FrameDispatcher dispatcher) {
        if(!messagingReady) {
            dispatcher.enqueue(new ActionRunnable(session, objectDelegate, dispatcher, 0));
            return;
        }

        if(webExtension == null) {
            throw new RuntimeException("Can't set messaging delegate when messaging extension is not ready.");
        }

        PortDelegateBridge portDelegate = new PortDelegateBridge(objectDelegate);
        session.getWebExtensionController().setMessageDelegate(webExtension, portDelegate, "browser");
    }
}

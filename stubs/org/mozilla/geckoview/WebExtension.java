// Stands in for GeckoView (org.mozilla.geckoview.WebExtension): an installed extension, its
// message delegates and ports. Nothing runs the extension's scripts: a port passes the app's
// messages on (into toPage, where whoever plays the page reads them) and whoever plays the page
// (a test, the example) sends the content script's messages in with fromPage.
package org.mozilla.geckoview;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class WebExtension {
    public final String id;
    public final String location;
    public final MetaData metaData;

    public WebExtension(String location, String id, MetaData metaData) {
        this.location = location;
        this.id = id;
        this.metaData = metaData;
    }

    public static class MetaData {
        public final String version;

        public MetaData(String version) {
            this.version = version;
        }
    }

    public interface MessageDelegate {
        default void onConnect(Port port) {
        }
    }

    public interface PortDelegate {
        default void onPortMessage(Object message, Port port) {
        }

        default void onDisconnect(Port port) {
        }
    }

    public static class Port {
        public final String name;
        public final WebExtension sender;
        // Every message the app posted to the page, oldest first.
        public final List<JSONObject> toPage = new ArrayList<>();
        public boolean connected = true;
        private PortDelegate delegate;

        public Port(String name, WebExtension sender) {
            this.name = name;
            this.sender = sender;
        }

        public void setDelegate(PortDelegate delegate) {
            this.delegate = delegate;
        }

        public void postMessage(JSONObject message) {
            if (!connected) {
                return;
            }
            toPage.add(message);
        }

        public void disconnect() {
            connected = false;
        }

        /** Stand-in only: the content script sends a message to the app. */
        public void fromPage(Object message) {
            if (connected && delegate != null) {
                delegate.onPortMessage(message, this);
            }
        }

        /** Stand-in only: the page goes away, as on a new load or a closed session. */
        public void pageDisconnected() {
            if (!connected) {
                return;
            }
            connected = false;
            if (delegate != null) {
                delegate.onDisconnect(this);
            }
        }
    }

    /**
     * The extension side of one session: the message delegate the app sets and the port the
     * content script of the current page opened.
     */
    public static class SessionController {
        public final GeckoSession session;
        public WebExtension extension;
        public String nativeApp;
        public MessageDelegate messageDelegate;
        public Port port;

        SessionController(GeckoSession session) {
            this.session = session;
        }

        public void setMessageDelegate(WebExtension extension, MessageDelegate delegate, String nativeApp) {
            this.extension = extension;
            this.messageDelegate = delegate;
            this.nativeApp = nativeApp;
            if (port == null && session.isPageLoaded()) {
                connect();
            }
        }

        /** The page's content script connects to the app, as on every page load. */
        void connect() {
            disconnect();
            if (messageDelegate == null) {
                return;
            }
            port = new Port(nativeApp, extension);
            messageDelegate.onConnect(port);
        }

        void disconnect() {
            Port old = port;
            port = null;
            if (old != null) {
                old.pageDisconnected();
            }
        }
    }
}

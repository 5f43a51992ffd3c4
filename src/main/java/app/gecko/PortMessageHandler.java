package app.gecko;

import com.garsanix.GeckoView.MyGeckoView;

import app.touch.AppLog;

import org.mozilla.geckoview.WebExtension;

public final class PortMessageHandler implements WebExtension.PortDelegate {

    // The view we are handling messages for.
    public final MyGeckoView view;

    /**
     * Creates a messaging handler that responds to messages coming in through ports on behalf of a
     * given GeckoView.
     *
     * @param messagesTarget View whose messages will be processed by this handler.
     */
    public PortMessageHandler(MyGeckoView messagesTarget) {
        view = messagesTarget;
    }

    @Override
    public final void onDisconnect(WebExtension.Port port) {
        view.port = null;
    }

    @Override
    public final void onPortMessage(Object rawMessage, WebExtension.Port port) {
        // Every message is handled as text. "Page started" messages are also passed on to the
        // handlers; devicePixelRatio messages are not.
        String message = rawMessage.toString();

        if(message.startsWith("Page started")) {
            // Keeping the port lets the view send messages back. It is cleared again on
            // disconnect.
            view.port = port;

            // Reapply the current scale
            view.setScale(view.getScale());
        } else if(message.startsWith("devicePixelRatio:")) {
            // Store the device pixel ratio for later use
            float devicePixelRatio = Float.parseFloat(message.substring(message.indexOf(':') + 1));
            MyGeckoView.devicePixelRatio = devicePixelRatio;
            return;  // Not passed to the handlers
        }

        // Then we offer the message to the registered handlers until one accepts it.
        boolean handled = false;
        // Handlers are tried in list order, so earlier handlers take priority. Each entry must be
        // a MessageHandler.
        for(Object h : view.messageHandlers) {
            if(((MessageHandler) h).accept(message)) {
                handled = true;
                break;
            }
        }

        if(!handled) {
            AppLog.error("sdf", "Message received but not handled: " + message);
        }
    }
}

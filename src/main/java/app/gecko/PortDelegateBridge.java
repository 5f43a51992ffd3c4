package app.gecko;

import org.mozilla.geckoview.WebExtension;

/**
 * Message delegate that gives every newly connected port the same port delegate, so all ports
 * report to one handler.
 */
public final class PortDelegateBridge implements WebExtension.MessageDelegate {
    // Delegate installed on every port that connects.
    public final WebExtension.PortDelegate portDelegate;

    /**
     * Create a bridge around the given port delegate.
     *
     * @param objectDelegate Delegate set on each web extension port that connects.
     */
    public PortDelegateBridge(WebExtension.PortDelegate objectDelegate) {
        portDelegate = objectDelegate;
    }


    @Override
    public final void onConnect(WebExtension.Port port) {
        port.setDelegate(portDelegate);
    }

}

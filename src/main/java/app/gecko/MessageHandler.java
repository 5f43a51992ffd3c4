package app.gecko;

/**
 * Handles messages that arrive from the web extension's port. The MyGeckoView tries its handlers in
 * order until one of them accepts the message; a message no handler accepts is logged.
 */
public interface MessageHandler {
    /**
     * Receives a message from the web extension and tells whether this handler handled it.
     *
     * @param message Message that arrived.
     * @return True if the message was handled, so no further handler is tried; false to pass it
     * on to the next handler.
     */
    boolean accept(String message);
}

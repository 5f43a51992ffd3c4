/*
 * Base for timeout handlers bound to an InputController. Each instance builds two NamedSlot
 * messages, one for failed Wifi and one for failed Bluetooth remote-control connections, and
 * subclasses decide what onTimeout does.
 */
package app.input;

import app.touch.NamedSlot;

public abstract class ConnectionFailure {
    public final InputController owner;
    public final NamedSlot wifiError;
    public final NamedSlot bluetoothError;

    public abstract void onTimeout();

    public ConnectionFailure(InputController owner) {
        this.owner = owner;
        this.wifiError = new NamedSlot("Can't accept remote-control Wifi connections. Specified port is already in use. Please choose another one by clicking \"Remote control\" in the options menu", 8000);
        this.bluetoothError = new NamedSlot("Can't accept remote-control Bluetooth connections. Is Bluetooth enabled?", 5000);
    }
}

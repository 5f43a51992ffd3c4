package app.input;

import app.touch.AppLog;

/**
 * Mode 0 handles the TCP cursor server. Any other mode handles the Bluetooth cursor server.
 */
public final class CursorTimeout extends ConnectionFailure {
    public final InputController controller;
    public final int mode;

    /**
     * controller is the same object as super.owner.
     */
    public CursorTimeout(InputController owner, int mode) { super(owner); this.mode = mode; this.controller = owner; }

    @Override
    public final void onTimeout() {
        switch (this.mode) {
            case 0:
                super.owner.host.toastOverlay.show(2000, "Remote not responding");
                AppLog.error("sdf", "Remote cursor TCP: client not responsive");
                // Drops the unresponsive client after telling the user.
                this.controller.cursorTcpServer.disconnect();
                return;
            default:
                super.owner.host.toastOverlay.show(2000, "Remote not responding");
                AppLog.error("sdf", "Remote cursor Bluetooth: client not responsive");
                this.controller.cursorBluetoothServer.disconnect();
        }
    }
}

/*
 * Handles the result of a port check, with behaviour chosen by mode. In mode 0, a success saves
 * the port and moves the guide forward. In any other mode, the result is stored in
 * connectionCheckStarted; on success it runs adb pair against localhost at that port, feeding in
 * the saved pairing code, and passes the outcome to PairingResultListener. A failure in mode 0
 * changes nothing.
 */
package app.pairing;

import app.input.MessageFormat;
import app.touch.SettingsStore;

import com.garsanix.vr_desktop.PhantomProcessKillingDisablingGuide.PhantomProcessKillingDisablingGuideActivity;

public final class ConnectionCallback implements PageContainer {
    public final PhantomProcessKillingDisablingGuideActivity activity;
    public final int mode;

    public ConnectionCallback(PhantomProcessKillingDisablingGuideActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    public final void onConnectionResult(int port, boolean success) {
        switch (mode) {
            case 0:
                activity.getClass();
                if (success) {
                    SettingsStore.putInt(port, "ppkt connection port");
                    activity.showNextPage();
                    return;
                }
                return;
            default:
                // A failed check clears the flag, so the user can start another attempt.
                activity.connectionCheckStarted = success;
                if (success) {
                    // "12345" is used only when no pairing code has been saved.
                    String pairingCode = SettingsStore.prefs.getString("ppkt pairing code", "12345");
                    activity.runCommand(
                            MessageFormat.concat("$BIN/adb pair localhost:", port),
                            pairingCode,
                            new PairingResultListener(activity, 0));
                    return;
                }
                return;
        }
    }
}

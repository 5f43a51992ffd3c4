/*
 * Scans command output for one success phrase, chosen by kind, and acts on the outcome when the
 * command ends. Kind 0 looks for a pairing success message, then either starts a connection check
 * or jumps to the pairing-failed page. Any other kind looks for the phantom process limit reported
 * as the largest int value and passes its follow-up to a UI-thread task.
 */
package app.pairing;

import androidx.lifecycle.MultiRoleTask;

import com.garsanix.vr_desktop.PhantomProcessKillingDisablingGuide.PhantomProcessKillingDisablingGuideActivity;

import nom.vrd.R;

public final class PairingResultListener implements OutputListener {
    /**
     * Once a line matches, paired stays true for the rest of the output, because later lines never
     * reset it.
     */
    public boolean paired;
    public final int kind;
    public final PhantomProcessKillingDisablingGuideActivity activity;

    public PairingResultListener(PhantomProcessKillingDisablingGuideActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onOutput(String output) {
        switch (this.kind) {
            case 0:
                if (output.contains("Successfully paired")) {
                    this.paired = true;
                    return;
                }
                return;
            default:
                // 2147483647 is Integer.MAX_VALUE, so a match means the setting was read back at
                // its highest value.
                if (output.contains("max_phantom_processes: 2147483647")) {
                    this.paired = true;
                    return;
                }
                return;
        }
    }

    @Override
    public final void onFinished() {
        int i = this.kind;
        PhantomProcessKillingDisablingGuideActivity phantomProcessKillingDisablingGuideActivity = this.activity;
        switch (i) {
            case 0:
                boolean wasSuccessful = this.paired;
                // The activity's flag mirrors the pairing result, so it is false after a failed
                // pairing and true only when checkConnection is called.
                phantomProcessKillingDisablingGuideActivity.connectionCheckStarted = wasSuccessful;
                if (wasSuccessful) {
                    phantomProcessKillingDisablingGuideActivity.checkConnection();
                    return;
                } else {
                    phantomProcessKillingDisablingGuideActivity.jumpToPage(R.id.ppkt_pairingFailed_page);
                    return;
                }
            default:
                // Other kinds hand the follow-up to the UI thread through MultiRoleTask with code 20.
                phantomProcessKillingDisablingGuideActivity.runOnUiThread(new MultiRoleTask(this, 20));
                return;
        }
    }
}

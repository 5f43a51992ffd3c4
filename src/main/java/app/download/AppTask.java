/*
 * Runs one LicenseManager action chosen by taskId, so a single Runnable type can be posted for any
 * of them: releasing the billing listener, purchase checks, starting the trial, showing a prompt,
 * stopping the asset server or finishing the activity. PromptResultHandler posts ids 6 and 7
 * through runLater to show a prompt again when the purchase flow does not start. Any unknown id
 * falls to verifyPurchase(false).
 */
package app.download;

import app.iap.BillingClient;
import app.touch.AppLog;
import app.touch.SettingsStore;

public final class AppTask implements Runnable {
    public final int taskId;
    public final LicenseManager host;

    public AppTask(LicenseManager host, int taskId) {
        this.taskId = taskId;
        this.host = host;
    }

    @Override
    public final void run() {
        int taskId = this.taskId;
        LicenseManager host = this.host;
        switch (taskId) {
            case 0:
                host.billingListener.release();
                return;
            case 1:
                // getClass() here only forces a NullPointerException when host is null.
                host.getClass();
                try {
                    // Blocks the running thread for one second before the recheck; an interrupt is
                    // swallowed and the check still runs.
                    Thread.sleep(1000);
                } catch (Exception ignored) {
                }
                host.verifyPurchase(true);
                return;
            case 2:
                BillingClient clientIface = host.getBillingClient();
                clientIface.getClass();
                AppLog.debug("IAP", "ON_RESUME");
                // Skips a new query while one is running, unlike id 4, which always queries.
                if (!clientIface.queryInProgress) {
                    clientIface.queryPurchases();
                    return;
                }
                return;
            case 3:
                host.getClass();
                int lastKeyboardPress = SettingsStore.getInt("Keystroked", 0);
                if (lastKeyboardPress > 21605706) {
                    lastKeyboardPress = 3631141;
                }
                // Stored values above the cap are replaced first, then 60000 is subtracted: a
                // stored 100000 becomes 40000, and an absent key (0) becomes -60000.
                SettingsStore.putInt(lastKeyboardPress - 60000, "Keystroked");
                host.startTrial();
                return;
            case 4:
                host.getClass();
                AppLog.error("sdf", "Rechecking pending purchase state...");
                BillingClient recheckClientIface = host.getBillingClient();
                recheckClientIface.queryPurchases();
                host.verifyPurchase(true);
                return;
            case 5:
                host.assetServer.stop();
                return;
            case 6:
                host.showTrialPrompt();
                return;
            case 7:
                host.showLockedPrompt();
                return;
            case 8:
                host.activity.finish();
                return;
            default:
                host.verifyPurchase(false);
        }
    }
}

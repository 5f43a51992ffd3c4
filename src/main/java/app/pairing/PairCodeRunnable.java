/*
 * Runs one step of the pairing guide, chosen by its action code, against a text view. The view
 * serves both as the input and as the place where errors are shown. The steps check the pairing
 * code, start a port check through ConnectionCallback in mode 0 or 1, allow navigation only when
 * developer options are enabled, and open developer settings. Errors appear through
 * showErrorOnUiThread with a string resource, and passing 0 clears the error.
 */
package app.pairing;

import android.widget.TextView;

import app.touch.SettingsStore;
import util.Preconditions;
import app.cache.AppSupport;

import com.garsanix.vr_desktop.PhantomProcessKillingDisablingGuide.PhantomProcessKillingDisablingGuideActivity;

import nom.vrd.R;

public final class PairCodeRunnable implements Runnable {
    public final int action;
    public final PhantomProcessKillingDisablingGuideActivity activity;
    public final TextView view;

    public PairCodeRunnable(int i, TextView textView, PhantomProcessKillingDisablingGuideActivity ppktActivity) {
        this.action = i;
        this.activity = ppktActivity;
        this.view = textView;
    }

    @Override
    public final void run() {
        int i = this.action;
        TextView textView = this.view;
        PhantomProcessKillingDisablingGuideActivity ppktActivity = this.activity;
        switch (i) {
            case 0:
                ppktActivity.getClass();
                String pairCode = textView.getText().toString();
                // Only the length is checked, so any six characters are saved as the pairing code,
                // not only digits.
                if (pairCode.length() != 6) {
                    ppktActivity.showErrorOnUiThread(R.string.ppkt_pairCode_InvalidPairingCode, textView);
                    return;
                } else {
                    SettingsStore.putString("ppkt pairing code", pairCode);
                    ppktActivity.showNextPage();
                    return;
                }
            case 1:
                ppktActivity.getClass();
                // Mode 0: on success the port is saved and the guide moves on, with no pairing.
                ppktActivity.checkConnectionPort(textView, new ConnectionCallback(ppktActivity, 0));
                return;
            case 2:
                if (!ppktActivity.isDeveloperOptionsEnabled()) {
                    ppktActivity.showErrorOnUiThread(R.string.ppkt_enableDeveloperOptions_developerOptionsNotEnabled, textView);
                    return;
                }
                ppktActivity.showErrorOnUiThread(0, textView);
                // The launch result is ignored here; the default case is the one that falls back
                // to a help page.
                ppktActivity.launchSettingsAction("android.settings.APPLICATION_DEVELOPMENT_SETTINGS");
                return;
            case 3:
                if (!ppktActivity.isDeveloperOptionsEnabled()) {
                    ppktActivity.showErrorOnUiThread(R.string.ppkt_enableDeveloperOptions_developerOptionsNotEnabled, textView);
                    return;
                }
                ppktActivity.showErrorOnUiThread(0, textView);
                ppktActivity.showNextPage();
                return;
            case 4:
                ppktActivity.showErrorOnUiThread(0, textView);
                ppktActivity.showPreviousPage();
                return;
            case 5:
                if (!ppktActivity.isDeveloperOptionsEnabled()) {
                    ppktActivity.showErrorOnUiThread(R.string.ppkt_enableDeveloperOptions_developerOptionsNotEnabled, textView);
                    return;
                } else {
                    ppktActivity.showNextPage();
                    return;
                }
            case 6:
                // This step is skipped while a check is running. On success, mode 1 goes on to adb
                // pairing.
                if (!ppktActivity.connectionCheckStarted) {
                    ppktActivity.checkConnectionPort(textView, new ConnectionCallback(ppktActivity, 1));
                    return;
                }
                return;
            default:
                if (!ppktActivity.isDeveloperOptionsEnabled()) {
                    ppktActivity.showErrorOnUiThread(R.string.ppkt_enableDeveloperOptions_developerOptionsNotEnabled, textView);
                    return;
                }
                ppktActivity.showErrorOnUiThread(0, textView);
                // If developer settings can't be opened, the guide jumps to the help page and a
                // support report is sent, with the failure reason appended.
                if (ppktActivity.launchSettingsAction("android.settings.APPLICATION_DEVELOPMENT_SETTINGS")) {
                    ppktActivity.showNextPage();
                    return;
                }
                ppktActivity.jumpToPage(R.id.ppkt_noDeveloperOptions_page);
                StringBuilder sb = new StringBuilder();
                sb.append(AppSupport.buildSupportReport(ppktActivity, false));
                sb.append("<pre><br>Failure reason: No developer options.<br></pre>");
                Preconditions.sendPending("UFBLVEZhaWxlZA", sb.toString(), false, false, null);
                return;
        }
    }
}

/*
 * Handles a dialog answer by clearing the pending prompt and ignoring "skip". While the trial is
 * active, any other answer rechecks the purchase. Otherwise it unlocks the lock window and shows
 * the trial prompt again.
 */
package app.download;

import app.bridge.ChoiceListener;
import app.window.BaseWindowGroup;

public final class DialogResultHandler implements ChoiceListener {
    public final LicenseManager host;
    public final boolean resumeAfter;

    public DialogResultHandler(LicenseManager host, boolean _resumeAfter) {
        this.host = host;
        this.resumeAfter = _resumeAfter;
    }

    @Override
    public final void onChoice(String result) {
        LicenseManager host = this.host;
        host.pendingPrompt = null;
        // pendingPrompt is already cleared at this point, so a skipped prompt is released too.
        if (result.equals("skip")) {
            return;
        }
        if (host.isTrialActive()) {
            host.verifyPurchase(this.resumeAfter);
            return;
        }
        BaseWindowGroup _lockWindow = host.lockState;
        _lockWindow.touchable = true;
        _lockWindow.setOwnVisibility(true);
        host.showTrialPrompt();
    }
}

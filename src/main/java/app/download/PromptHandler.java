/*
 * Answers a prompt selection by passing the host and the prompt's surface to
 * LicenseManager.unlockWith. onCancel is not overridden here.
 */
package app.download;

import app.bridge.AppPromptListener;
import com.garsanix.vr_desktop.Applications.PromptApplication;

public final class PromptHandler implements AppPromptListener {
    public final int actionId;

    public final LicenseManager host;

    public PromptHandler(LicenseManager host, int actionId) {
        this.actionId = actionId;
        this.host = host;
    }

    @Override
    public final void onSelect(PromptApplication promptApplication) {
        int id = this.actionId;
        LicenseManager host = this.host;
        // Every actionId, known or not, takes the same path, so the id does not change what a
        // selection does.
        switch (id) {
            case 2:
                LicenseManager.unlockWith(host, promptApplication.surface);
                return;
            case 1:
                 LicenseManager.unlockWith(host, promptApplication.surface);
                return;
            case 0:
                 LicenseManager.unlockWith(host, promptApplication.surface);
                return;
            default:
                LicenseManager.unlockWith(host, promptApplication.surface);
        }
    }
}

/*
 * Finishes the guide with status 3 and the stored message when a dialog button wired to this
 * listener is clicked. The dialog and the which argument are ignored, so every such button acts
 * the same way.
 */
package app.pairing;

import android.content.DialogInterface;

import com.garsanix.vr_desktop.PhantomProcessKillingDisablingGuide.PhantomProcessKillingDisablingGuideActivity;

public final class DialogStartListener implements DialogInterface.OnClickListener {
    public final PhantomProcessKillingDisablingGuideActivity activity;
    public final String message;

    public DialogStartListener(PhantomProcessKillingDisablingGuideActivity activity, String message) {
        this.activity = activity;
        this.message = message;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.activity.finishGuide(3, true, this.message);
    }
}

package app.pairing;

import com.garsanix.vr_desktop.PhantomProcessKillingDisablingGuide.PhantomProcessKillingDisablingGuideActivity;

import app.touch.AppLog;
import app.touch.SettingsStore;

/**
 * Finishes the guide with status 4 and a log under the given heading, built when it runs. Action 0
 * does so only when no connection is in progress, and any other action finishes unconditionally.
 */
public final class ActivityStringRunnable implements Runnable {
    public final int action;
    public final PhantomProcessKillingDisablingGuideActivity activity;
    public final String message;

    public ActivityStringRunnable(PhantomProcessKillingDisablingGuideActivity activity, String message2, int i) {
        this.action = i;
        this.activity = activity;
        this.message = message2;
    }

    @Override
    public final void run() {
        int i = this.action;
        PhantomProcessKillingDisablingGuideActivity ppktActivity = this.activity;
        String str =
        "<pre>"+
            this.message +
            "<br>Screen splits   : "+(SettingsStore.getBoolean("ppkt entered multi-window",false) || ppktActivity.isInMultiWindowMode())+'.' +
            (PhantomProcessKillingDisablingGuideActivity.failingCommand == null ? "" : "<br>Failing command : "+PhantomProcessKillingDisablingGuideActivity.failingCommand) +
            "</pre>" +
            "<pre>Logcat:<br>===========<br>"+AppLog.getLog()+"</pre>"
        ;
        switch (i) {
            case 0:
                if (!ppktActivity.connectionCheckStarted) {
                    ppktActivity.finishGuide(4, true, str);
                    return;
                }
                return;
            default:
                ppktActivity.finishGuide(4, true, str);
                return;
        }
    }
}

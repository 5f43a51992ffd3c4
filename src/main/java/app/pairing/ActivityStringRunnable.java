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

    public ActivityStringRunnable(PhantomProcessKillingDisablingGuideActivity activity, String message, int action) {
        this.action = action;
        this.activity = activity;
        this.message = message;
    }

    @Override
    public final void run() {
        String str =
        "<pre>"+
            this.message +
            "<br>Screen splits   : "+(SettingsStore.getBoolean("ppkt entered multi-window",false) || activity.isInMultiWindowMode())+'.' +
            (PhantomProcessKillingDisablingGuideActivity.failingCommand == null ? "" : "<br>Failing command : "+PhantomProcessKillingDisablingGuideActivity.failingCommand) +
            "</pre>" +
            "<pre>Logcat:<br>===========<br>"+AppLog.getLog()+"</pre>"
        ;
        switch (action) {
            case 0:
                if (!activity.connectionCheckStarted) {
                    activity.finishGuide(4, true, str);
                    return;
                }
                return;
            default:
                activity.finishGuide(4, true, str);
                return;
        }
    }
}

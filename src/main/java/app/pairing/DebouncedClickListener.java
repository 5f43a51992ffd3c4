/*
 * Runs the wrapped action on a click unless fewer than 350 ms of uptime have passed since the last
 * accepted click. The timestamp is kept on the activity, so every listener built for one activity
 * shares a single window. For example, a tap on one button at 1000 ms blocks a tap on any other
 * button until 1350 ms.
 */
package app.pairing;

import android.os.SystemClock;
import android.view.View;

import com.garsanix.vr_desktop.PhantomProcessKillingDisablingGuide.PhantomProcessKillingDisablingGuideActivity;

public final class DebouncedClickListener implements View.OnClickListener {
    public final PhantomProcessKillingDisablingGuideActivity activity;
    public final Runnable action;

    public DebouncedClickListener(PhantomProcessKillingDisablingGuideActivity activity, Runnable action) {
        this.activity = activity;
        this.action = action;
    }

    @Override
    public final void onClick(View v) {
        activity.getClass();
        long currentTime = SystemClock.uptimeMillis();
        if (currentTime - activity.lastClickTime >= 350) {
            activity.lastClickTime = currentTime;
            this.action.run();
        }
    }
}

package app.pairing;

import android.os.SystemClock;
import android.view.View;

import com.garsanix.vr_desktop.PhantomProcessKillingDisablingGuide.PhantomProcessKillingDisablingGuideActivity;

public final class DebouncedClickListener implements View.OnClickListener {
    public final PhantomProcessKillingDisablingGuideActivity activity;
    public final Runnable action;

    public DebouncedClickListener(PhantomProcessKillingDisablingGuideActivity activity2, Runnable action2) {
        this.activity = activity2;
        this.action = action2;
    }

    @Override
    public final void onClick(View v) {
        PhantomProcessKillingDisablingGuideActivity ppktActivity = this.activity;
        ppktActivity.getClass();
        long currentTime = SystemClock.uptimeMillis();
        // The timestamp lives on the activity, so all debounced buttons share one 350 ms window. A
        // tap 200 ms after any other is dropped. uptimeMillis does not jump with wall-clock
        // changes.
        if (currentTime - ppktActivity.lastClickTime >= 350) {
            ppktActivity.lastClickTime = currentTime;
            this.action.run();
        }
    }
}

/*
 * Output listener whose onFinished casts its three fields and asks the guide activity held in
 * first to run the command string in second. It passes null as the middle argument and the
 * OutputListener found in the payload of the TaggedHolder in third. The kind field is stored but
 * onFinished does not read it.
 */
package app.tasks;

import app.download.TaggedHolder;
import app.pairing.OutputListener;

import com.garsanix.vr_desktop.PhantomProcessKillingDisablingGuide.PhantomProcessKillingDisablingGuideActivity;

/**
 * Kind 5: once "adb kill-server" has finished, runs the guide's command (second) with the
 * listener that the holder (third) carries.
 */
public final class TaskRunnable implements OutputListener {
    public final int kind;
    public final Object first;
    public final Object second;
    public final Object third;

    public TaskRunnable(Object first, Object second, Object third, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public final void onFinished() {
        PhantomProcessKillingDisablingGuideActivity activity = (PhantomProcessKillingDisablingGuideActivity) this.first;
        activity.runCommand((String) this.second, null, (OutputListener) ((TaggedHolder) this.third).payload);
    }
}

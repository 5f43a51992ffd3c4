/*
 * Marks a prompt application's view dirty; both type values do the same thing. The target is read
 * as a SelfThemedApplication, so PromptApplication is one of those.
 */
package app.download;

import com.garsanix.vr_desktop.Applications.PromptApplication;
import com.garsanix.vr_desktop.Applications.SelfThemedApplication;

public final class ThemedAppRunnable implements Runnable {
    public final PromptApplication target;

    public final int type;

    public ThemedAppRunnable(PromptApplication target, int type) {
        this.type = type;
        this.target = target;
    }

    @Override
    public final void run() {
        int type = this.type;
        SelfThemedApplication target = this.target;
        switch (type) {
            case 0:
                target.view.markDirty();
                return;
            default:
                target.view.markDirty();
        }
    }
}

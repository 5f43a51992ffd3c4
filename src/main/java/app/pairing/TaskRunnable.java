/*
 * A Runnable that carries a target and an int. When run, kind 0 sets the current page of a page
 * container using the value, with false as the second argument; every other kind passes the value
 * and target to a static method of the component event dispatcher.
 */
package app.pairing;

import app.bridge.GestureTutorialDialog;

import com.garsanix.vr_desktop.PhantomProcessKillingDisablingGuide.PhantomProcessKillingDisablingGuideActivity;

import org.mozilla.gecko.media.GeckoHlsPlayer;

public final class TaskRunnable implements Runnable {
    public final int kind;
    public final Object target;
    public final int value;

    /**
     * The arguments come in the order target, value, kind, so callers must not confuse value with
     * kind.
     */
    public TaskRunnable(Object target, int value, int kind) {
        this.kind = kind;
        this.target = target;
        this.value = value;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        int value = this.value;
        Object target = this.target;
        switch (kind) {
            case 0:
                PageContainer container = (PageContainer) target;
                GestureTutorialDialog dialog = PhantomProcessKillingDisablingGuideActivity.gestureTutorial;
                ((PageHost) container).setCurrentPage(value, false);
                return;
            default:
                // Any kind other than 0 lands here, so the target must then be a dispatcher
                // instance.
                GeckoHlsPlayer.ComponentEventDispatcher.a(value, (GeckoHlsPlayer.ComponentEventDispatcher) target);
                return;
        }
    }
}

/*
 * A Runnable that carries one target and one boolean and, when run, does the action chosen by
 * kind. Kind 0 switches the guide activity to one of two pages, kind 1 finishes an OutputListener,
 * and kind 2 sets a window's custom-render flag.
 */
package app.pairing;

import app.bridge.GestureTutorialDialog;

import app.desktop.input.DesktopWindow;

import com.garsanix.vr_desktop.PhantomProcessKillingDisablingGuide.PhantomProcessKillingDisablingGuideActivity;

import nom.vrd.R;

/**
 * Kind picks both the action and the type target is cast to, so a mismatched pair throws
 * ClassCastException only when run. Kinds above 2 do nothing.
 */
public final class PageRunnable implements Runnable {
    public final int kind;
    public final Object target;
    public final boolean flag;

    public PageRunnable(Object target, boolean flag, int kind) {
        this.kind = kind;
        this.target = target;
        this.flag = flag;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        boolean flag = this.flag;
        Object target = this.target;
        switch (kind) {
            case 0:
                PhantomProcessKillingDisablingGuideActivity activity = (PhantomProcessKillingDisablingGuideActivity) target;
                GestureTutorialDialog dialog = PhantomProcessKillingDisablingGuideActivity.gestureTutorial;
                activity.getClass();
                // true selects the page for wireless debugging already being enabled; false
                // selects the split-screen page.
                activity.jumpToPage(flag ? R.id.ppkt_wirelessDebuggingAlreadyEnabled_page : R.id.ppkt_splitScreen_page);
                return;
            case 1:
                ((OutputListener) target).onFinished();
                return;
            case 2:
                ((DesktopWindow) target).customRenderEnabled = flag;
                return;

        }
    }
}

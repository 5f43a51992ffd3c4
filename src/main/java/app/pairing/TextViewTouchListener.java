/*
 * Clears any error shown on the given text view whenever the view this listener is attached to is
 * touched. Returning false leaves the touch unconsumed, so normal handling such as focus and
 * typing still happens.
 */
package app.pairing;

import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.garsanix.vr_desktop.PhantomProcessKillingDisablingGuide.PhantomProcessKillingDisablingGuideActivity;

public final class TextViewTouchListener implements View.OnTouchListener {
    public final PhantomProcessKillingDisablingGuideActivity activity;
    public final TextView view;

    public TextViewTouchListener(PhantomProcessKillingDisablingGuideActivity activity, TextView textView) {
        this.activity = activity;
        this.view = textView;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        this.activity.showErrorOnUiThread(0, this.view);
        return false;
    }
}

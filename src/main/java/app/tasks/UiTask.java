/*
 * Runnable for UI updates whose kind selects the action. Every kind reaches the single default
 * branch, which casts target to the guide activity and value to a TextView, then sets or clears
 * that field's error from the string resource id held in index.
 */
package app.tasks;

import android.widget.TextView;

import com.garsanix.vr_desktop.PhantomProcessKillingDisablingGuide.PhantomProcessKillingDisablingGuideActivity;


public final class UiTask implements Runnable {

    // Selects which action run() performs: 2, the guide's field error (the profile installer's
    // kinds 0 and 1 and the Gecko process kind went with their libraries).
    public final int kind;
    public final Object target;
    public final int index;
    public final Object value;

    /**
     * The parameters take index first and kind second, the reverse of the field order.
     */
    public UiTask(int index, int kind, Object target, Object value) {
        this.kind = kind;
        this.target = target;
        this.index = index;
        this.value = value;
    }

    @Override
    public final void run() {
        switch (kind) {
            default: {
                PhantomProcessKillingDisablingGuideActivity activity = (PhantomProcessKillingDisablingGuideActivity) target;
                TextView view = (TextView) value;
                // A zero resource id clears the error, anything else shows it and focuses the field.
                if (index == 0) {
                    view.setError(null);
                } else {
                    view.setError(activity.getResources().getString(index));
                    // The focusable flags are set before requestFocus, which does nothing on a
                    // view that cannot take focus.
                    view.setFocusable(true);
                    view.setFocusableInTouchMode(true);
                    view.requestFocus();
                }
                break;
            }
        }
    }
}

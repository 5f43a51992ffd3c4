/*
 * Activity lifecycle callback that passes post-resume and post-start events on to a shared a0_2
 * instance, whose counter and flag it updates in place.
 */
package androidx.lifecycle;

import android.app.Activity;

import base.Preconditions;

public final class x_2 extends e_2 {
    final a0_2 this$0;

    public x_2(a0_2 processLifecycleState) {
        this.this$0 = processLifecycleState;
    }

    @Override
    public void onActivityPostResumed(Activity activity) {
        Preconditions.checkNotNull("activity", activity);
        this.this$0.b();
    }

    @Override
    public void onActivityPostStarted(Activity activity) {
        Preconditions.checkNotNull("activity", activity);
        a0_2 processLifecycleState = this.this$0;
        // Field a counts started activities; ON_START goes out only when the count reaches 1 while
        // d is set, and clearing d stops later first starts from repeating it.
        int i = processLifecycleState.a + 1;
        processLifecycleState.a = i;
        if (i == 1 && processLifecycleState.d) {
            processLifecycleState.f.l0(j_2.ON_START);
            processLifecycleState.d = false;
        }
    }
}

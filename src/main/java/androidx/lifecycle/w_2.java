/*
 * Registers a lifecycle callback on an activity, first null-checking both arguments, then handing
 * the callback directly to the activity's own registration method.
 */
package androidx.lifecycle;

import android.app.Activity;
import android.app.Application;

import base.Preconditions;

public abstract class w_2 {
    public static final void a(Activity activity, Application.ActivityLifecycleCallbacks activityLifecycleCallbacks) {
        Preconditions.checkNotNull("activity", activity);
        Preconditions.checkNotNull("callback", activityLifecycleCallbacks);
        activity.registerActivityLifecycleCallbacks(activityLifecycleCallbacks);
    }
}

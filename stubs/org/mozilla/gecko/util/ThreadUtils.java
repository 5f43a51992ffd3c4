// Stands in for GeckoView (org.mozilla.gecko.util.ThreadUtils): asserts that the caller runs on
// the UI (main) thread.
package org.mozilla.gecko.util;

import android.os.Looper;

public final class ThreadUtils {
    private ThreadUtils() {
    }

    public static void assertOnUiThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalThreadStateException("Expected the UI thread");
        }
    }
}

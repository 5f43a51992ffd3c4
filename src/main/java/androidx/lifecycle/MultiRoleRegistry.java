/*
 * Holds either the map from a settings key to its PrefListener list, which notifyListeners walks,
 * or, as a LogSink, an environment map filled from KEY=VALUE output lines.
 */
package androidx.lifecycle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.touch.PrefListener;

/**
 * The app's merged holder. Role with the no-arg constructor: the settings listener registry, a map
 * (listenersByKey) from a settings key to its list of PrefListeners.
 */
public final class MultiRoleRegistry implements app.touch.LogSink {
    public final HashMap listenersByKey = new HashMap();

    // The PTraceTest role (MultiRoleRegistry(env)): its output lines KEY=VALUE go into the guest's environment.
    public HashMap env;

    public MultiRoleRegistry() {
    }

    public MultiRoleRegistry(HashMap env) {
        this.env = env;
    }

    public final void onOutput(String line) {
        int split = line.indexOf('=');
        // Only lines whose first '=' comes after position 0 count, and both sides are trimmed. So
        // "HOME = /root" stores HOME as /root, "=x" is ignored, and a repeated key overwrites the
        // earlier value.
        if (env != null && split > 0) env.put(line.substring(0, split).trim(), line.substring(split + 1).trim());
    }

    public final void onResult(String command, boolean success) {
    }

    /** Runs every listener of the key; a listener may remove itself while this runs. */
    public final void notifyListeners(String key) {
        List list = (List) listenersByKey.get(key);
        if (list == null) return;
        for (Object listener : new ArrayList(list)) {
            ((PrefListener) listener).execute();
        }
    }
}

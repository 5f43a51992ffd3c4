package androidx.lifecycle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.touch.PrefListener;

/**
 * The app's merged holder. Role with the no-arg constructor: the settings listener registry, a map
 * (j) from a settings key to its list of PrefListeners.
 */
public final class t_2 implements app.touch.LogSink {
    public final HashMap j = new HashMap();

    // The PTraceTest role (t_2(env)): its output lines KEY=VALUE go into the guest's environment.
    public HashMap env;

    public t_2() {
    }

    public t_2(HashMap env) {
        this.env = env;
    }

    public final void onOutput(String line) {
        int split = line.indexOf('=');
        if (env != null && split > 0) env.put(line.substring(0, split).trim(), line.substring(split + 1).trim());
    }

    public final void onResult(String command, boolean success) {
    }

    /** Runs every listener of the key; a listener may remove itself while this runs. */
    public final void notifyListeners(String key) {
        List list = (List) j.get(key);
        if (list == null) return;
        for (Object listener : new ArrayList(list)) {
            ((PrefListener) listener).execute();
        }
    }
}

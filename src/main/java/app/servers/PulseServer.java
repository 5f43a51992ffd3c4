/*
 * Holds the shared PulseAudio daemon's reference count and process, and builds the environment for
 * starting the daemon or a client. The socket lives in the app's temporary folder, which is also
 * the daemon's TMPDIR.
 */
package app.servers;

import app.billing.AppUtils;

import java.util.HashMap;

/**
 * The PulseAudio daemon shared by the Linux sessions: refCount counts the sessions using it; it
 * listens on a socket in the common temporary folder.
 */
public final class PulseServer {
    public static final PulseServer DEFAULT = new PulseServer();

    public int refCount;
    public Process process;

    public final String socketPath() {
        return AppUtils.getTmpDir() + "/pulseaudio.socket";
    }

    /** The daemon's environment; a client (pactl) also gets the server's address. */
    public final HashMap buildEnv(boolean client) {
        HashMap env = new HashMap();
        env.put("LD_LIBRARY_PATH", AppUtils.getLibDir());
        env.put("HOME", AppUtils.getCommonHPath());
        env.put("TMPDIR", AppUtils.getTmpDir());
        if (client) {
            // The unix: prefix marks the value as a socket address, so clients connect over the
            // same path the daemon listens on.
            env.put("PULSE_SERVER", "unix:" + socketPath());
        }
        return env;
    }
}

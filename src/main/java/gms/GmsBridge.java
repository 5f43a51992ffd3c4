/*
 * Log sink that sends each output line of an "unproot" command, and its final success or failure,
 * to the debug log.
 */
package gms;

import app.touch.AppLog;
import app.touch.LogSink;

/**
 * Output of a host command the guest asked for ("unproot"): logged only.
 */
public final class GmsBridge implements LogSink {
    @Override
    public final void onOutput(String line) {
        AppLog.debug("sdf", "unproot: " + line);
    }

    @Override
    public final void onResult(String command, boolean success) {
        AppLog.debug("sdf", "unproot " + (success ? "finished: " : "failed: ") + command);
    }
}

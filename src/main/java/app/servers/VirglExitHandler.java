/*
 * Receives the virgl server's lifecycle. onStarted stores the process in the shared VirglServer so
 * that it can be destroyed later, and the output and the exit result are only logged.
 */
package app.servers;

import app.touch.AppLog;
import app.touch.LogSink;

/**
 * Output of the virgl server: keeps its process, which the last session destroys.
 */
public final class VirglExitHandler implements LogSink {
    public final VirglServer server;

    public VirglExitHandler(VirglServer server) {
        this.server = server;
    }

    @Override
    public final void onStarted(Process process) {
        server.process = process;
    }

    @Override
    public final void onOutput(String output) {
        AppLog.debug("sdf", "virgl: " + output);
    }

    @Override
    public final void onResult(String command, boolean success) {
        AppLog.debug("sdf", "virgl exited: " + success);
    }
}

/*
 * Receives the lifecycle of the guest's process. The application's process field is set on start
 * and cleared on any result, success or failure. So that field is non-null only between the two
 * calls, and each output line goes to the debug log under the tag sdf.
 */
package app.billing;

import app.touch.AppLog;
import app.touch.LogSink;

import com.garsanix.vr_desktop.Applications.Linux.LinuxApplication;

/**
 * Output of the guest's proot: keeps the process on the application, so closing the window can
 * end it, and logs its lines.
 */
public final class LinuxProcessCallback implements LogSink {
    public final LinuxApplication app;

    public LinuxProcessCallback(LinuxApplication app) {
        this.app = app;
    }

    @Override
    public final void onStarted(Process process) {
        app.process = process;
    }

    @Override
    public final void onOutput(String output) {
        AppLog.debug("sdf", "Linux: " + output);
    }

    @Override
    public final void onResult(String command, boolean success) {
        app.process = null;
    }
}

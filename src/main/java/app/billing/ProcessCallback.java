/*
 * Tracks the Xvfb server process for one XVFB. When the process starts, it is stored on the XVFB
 * and a new thread in the application's thread group runs LinuxLaunchTask mode 2 for the window's
 * application. Output lines are logged at debug level. On exit an error is logged and the stored
 * process is cleared, whatever the success flag says.
 */
package app.billing;

import app.deploy.LinuxLaunchTask;
import app.desktop.input.XvfbWindow;
import app.touch.AppLog;
import app.touch.LogSink;

import com.garsanix.vr_desktop.Applications.Linux.LinuxApplication;
import com.garsanix.vr_desktop.Linux.X11.XVFB;

/**
 * Output of an Xvfb server (kind 1): keeps its process on the XVFB, and once the server runs,
 * starts the guest of the window it shows (LinuxLaunchTask's launch mode, which blocks its thread
 * until the guest exits).
 */
public final class ProcessCallback implements LogSink {
    public final int kind;
    public final XVFB xvfb;
    public final EglBaseImpl input;

    public ProcessCallback(int kind, XVFB xvfb, EglBaseImpl input) {
        this.kind = kind;
        this.xvfb = xvfb;
        this.input = input;
    }

    @Override
    public final void onStarted(Process process) {
        xvfb.process = process;
        // The holder must be in its window role, because its window field is cast to XvfbWindow to
        // reach the application.
        LinuxApplication app = ((XvfbWindow) input.window).app;
        // The launch runs on its own named thread so that its blocking does not hold up the thread
        // delivering onStarted.
        new Thread(LinuxApplication.threadGroup, new LinuxLaunchTask(app, 2), "linuxThread").start();
    }

    @Override
    public final void onOutput(String output) {
        AppLog.debug("sdf", "Xvfb: " + output);
    }

    @Override
    public final void onResult(String command, boolean success) {
        AppLog.error("sdf", "Xvfb exited");
        xvfb.process = null;
    }
}

package app.download;

import app.cache.AppSupport;
import util.Preconditions;
import app.touch.AppLog;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Sends the support report, the stack trace and the app log as one HTML-wrapped report, then hands
 * the exception to the handler that was the default before this one (which ends the process).
 */
public final class CrashReporter implements Thread.UncaughtExceptionHandler {
    public final LicenseManager host;
    public final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();

    public CrashReporter(LicenseManager host) {
        this.host = host;
    }

    @Override
    public final void uncaughtException(Thread thread, Throwable throwable) {
        String appInfo = AppSupport.buildSupportReport(host.scene.activity, false);
        StringWriter stringWriter = new StringWriter();
        throwable.printStackTrace(new PrintWriter(stringWriter));
        // The report is sent on this thread and has left before the previous handler runs.
        Preconditions.sendPending("Q3Jhc2g", "<pre>MainActivity UncaughtExceptionHandler.</pre>" + appInfo + "<pre>Exception:<br>===========<br>" + stringWriter.toString() + "</pre>" + "<pre>Logs:<br>===========<br>" + AppLog.getLog() + "</pre>", false, true, null);
        if (previous != null)
            previous.uncaughtException(thread, throwable);
    }
}

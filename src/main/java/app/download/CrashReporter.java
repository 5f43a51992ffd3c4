package app.download;

import app.cache.AppSupport;
import util.Preconditions;
import app.touch.AppLog;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Sends the support report, the stack trace and the app log as one HTML-wrapped report.
 */
public final class CrashReporter implements Thread.UncaughtExceptionHandler {
    public final LicenseManager host;

    public CrashReporter(LicenseManager host) {
        this.host = host;
    }

    @Override
    public final void uncaughtException(Thread thread, Throwable throwable) {
        String appInfo = AppSupport.buildSupportReport(host.scene.activity, false);
        StringWriter stringWriter = new StringWriter();
        throwable.printStackTrace(new PrintWriter(stringWriter));
        // Nothing here rethrows or forwards the exception to another handler.
        Preconditions.sendPending("Q3Jhc2g", "<pre>MainActivity UncaughtExceptionHandler.</pre>" + appInfo + "<pre>Exception:<br>===========<br>" + stringWriter.toString() + "</pre>" + "<pre>Logs:<br>===========<br>" + AppLog.getLog() + "</pre>", false, true, null);
    }
}

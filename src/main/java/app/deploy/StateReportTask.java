/*
 * Runnable that sends one progress event for the named task: it builds a support report for the
 * scene's activity, encodes it into the data query of a URL whose suffix marks started, resumed or
 * completed, fetches it and logs the response.
 */
package app.deploy;

import app.touch.AppLog;
import app.cache.AppSupport;
import app.iap.Preconditions;
import app.download.VrScene;

public final class StateReportTask implements Runnable {
    public final int state;
    public final String name;
    public final VrScene info;

    public StateReportTask(String name, VrScene vrScene, int state) {
        this.state = state;
        this.name = name;
        this.info = vrScene;
    }

    @Override
    public final void run() {
        switch (this.state) {
            case 0:
                AppLog.error("", AppSupport.fetchUrlBody(2000, this.name + "_started?data=" + Preconditions.encode(AppSupport.buildSupportReport(this.info.activity, false))));
                return;

            case 1:
                AppLog.error("", AppSupport.fetchUrlBody(2000, this.name + "_resumed?data=" + Preconditions.encode(AppSupport.buildSupportReport(this.info.activity, false))));
                return;

            // Any state other than 0 or 1 is reported as completed.
            default:
                AppLog.error("", AppSupport.fetchUrlBody(2000, this.name + "_completed?data=" + Preconditions.encode(AppSupport.buildSupportReport(this.info.activity, false))));
        }
    }
}

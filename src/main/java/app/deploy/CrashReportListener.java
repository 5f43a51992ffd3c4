/*
 * Shows the outcome of sending a crash report and reacts to buttons on crash-related dialogs. As a
 * ReportCallback, onResult opens a thank-you dialog on success. On failure it opens a dialog whose
 * Ok button is routed to a new listener with action 0. As a ChoiceListener, action 0 calls
 * reportCrash for any button, while other actions do so only for the "View/Send<br>Crash Report"
 * button.
 */
package app.deploy;

import com.garsanix.vr_desktop.Applications.Linux.LinuxApplication;
import com.garsanix.vr_desktop.Applications.PromptApplication;

import app.bridge.ChoiceListener;
import app.bridge.ErrorDialog;
import app.download.ReportCallback;

public final class CrashReportListener implements ChoiceListener, ReportCallback {
    /**
     * Chooses how onChoice reacts: 0 calls reportCrash whatever was chosen, any other value only
     * for the view/send button.
     */
    public final int action;
    public final LinuxApplication app;

    public CrashReportListener(LinuxApplication linuxApplication, int i) {
        this.action = i;
        this.app = linuxApplication;
    }

    @Override // app.download.ReportCallback
    public final void onResult(boolean sent) {
        LinuxApplication linuxApplication = this.app;
        if (sent) {
            ErrorDialog errorDialog = new ErrorDialog(linuxApplication.app);
            errorDialog.title = "Thanks a lot <3 ❤️";
            errorDialog.message = "Report sent.";
            errorDialog.setSize(300, 170);
            PromptApplication.create(errorDialog, null);
            return;
        }
        ErrorDialog failureDialog = new ErrorDialog(linuxApplication.app);
        failureDialog.title = ":(";
        failureDialog.message = "Failed to send report (are you connected to the Internet?).";
        failureDialog.setSize(320, 200);
        failureDialog.addButton("Ok");
        // With action 0, pressing Ok on the failure dialog calls reportCrash again instead of just
        // dismissing.
        failureDialog.callback = new CrashReportListener(linuxApplication, 0);
        PromptApplication.create(failureDialog, null);
    }

    @Override // app.bridge.ChoiceListener
    public final void onChoice(String choice) {
        int action = this.action;
        LinuxApplication linuxApplication = this.app;
        switch (action) {
            case 0:
                linuxApplication.reportCrash();
                return;
            default:
                // The choice is matched against the exact button label, including its <br> markup,
                // so renaming that button in the crash dialog must be mirrored here.
                if (choice.equals("View/Send<br>Crash Report")) {
                    linuxApplication.reportCrash();
                    return;
                }
                return;
        }
    }
}

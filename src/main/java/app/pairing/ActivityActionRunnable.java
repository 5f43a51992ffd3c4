/*
 * Carries out one of the guide activity's button actions, picked by an integer code fixed at
 * construction. Most actions page back or forward, jump to a named page, or finish the guide with
 * a status code and an optional note. Action 4 starts a background thread that reruns this class
 * with action 18. Because no case matches 18, that thread falls into the default branch, which
 * probes local port 5555 and hands the result back to the UI thread through PageRunnable. Actions
 * 9 and 15 read the activity's connectionCheckStarted flag, so a check already in progress is not
 * started again.
 */
package app.pairing;

import android.os.NetworkOnMainThreadException;

import app.cache.AppSupport;
import app.touch.SettingsStore;
import util.Preconditions;

import com.garsanix.vr_desktop.PhantomProcessKillingDisablingGuide.PhantomProcessKillingDisablingGuideActivity;

import java.net.InetSocketAddress;
import java.net.Socket;

import nom.vrd.R;

public final class ActivityActionRunnable implements Runnable {
    public final int action;
    public final PhantomProcessKillingDisablingGuideActivity activity;

    public ActivityActionRunnable(PhantomProcessKillingDisablingGuideActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void run() {
        String exceptionReason;
        switch (action) {
            case 0:
                activity.showPreviousPage();
                return;
            case 1:
                activity.showPreviousPage();
                return;
            case 2:
                activity.finishGuide(1, false, null);
                return;
            case 3:
                activity.finishGuide(3, true, "<pre><br>Introduction page skip button.</pre>");
                return;
            case 4:
                // Action 18 matches no case, so the new runnable takes the default branch. The
                // blocking socket connect must run on this separate thread, because on the main
                // thread Android throws NetworkOnMainThreadException.
                new Thread(PhantomProcessKillingDisablingGuideActivity.threadGroup, new ActivityActionRunnable(activity, 18), "isPort5555OpenThread")
                        .start();
                return;
            case 5:
                activity.finishGuide(2, false, null);
                return;
            case 6:
                activity.showPreviousPage();
                return;
            case 7:
                activity.showNextPage();
                return;
            case 8:
                activity.finishGuide(2, false, null);
                return;
            case 9:
                // This returns early while a check is running. Unlike action 15, it neither sets
                // the flag nor stores a port before checking.
                if (!activity.connectionCheckStarted) {
                    activity.checkConnection();
                    return;
                }
                return;
            case 10:
                activity.showPreviousPage();
                return;
            case 11:
                // With developer options on, this opens developer settings; with them off, it
                // opens device info. If the chosen screen can't be launched, the guide jumps to a
                // help page and a support report is sent, with the failure reason appended.
                if (activity.isDeveloperOptionsEnabled()) {
                    if (activity.launchSettingsAction("android.settings.APPLICATION_DEVELOPMENT_SETTINGS")) {
                        activity.jumpToPage(R.id.ppkt_canYouSeeDeveloperOptions_page);
                        return;
                    }
                    activity.jumpToPage(R.id.ppkt_noDeveloperOptions_page);
                    StringBuilder sb = new StringBuilder();
                    sb.append(AppSupport.buildSupportReport(activity, false));
                    exceptionReason = "<pre><br>Failure reason: No developer options.<br></pre>";
                    sb.append(exceptionReason);
                    Preconditions.sendPending("UFBLVEZhaWxlZA", sb.toString(), false, false, null);
                    return;
                } else if (activity.launchSettingsAction("android.settings.DEVICE_INFO_SETTINGS")) {
                    activity.showNextPage();
                    return;
                } else {
                    activity.jumpToPage(R.id.ppkt_noDeviceInfo_page);
                    StringBuilder sb = new StringBuilder();
                    sb.append(AppSupport.buildSupportReport(activity, false));
                    exceptionReason = "<pre><br>Failure reason: No device info.<br></pre>";
                    sb.append(exceptionReason);
                    Preconditions.sendPending("UFBLVEZhaWxlZA", sb.toString(), false, false, null);
                    return;
                }
            case 12:
                activity.jumpToPage(R.id.ppkt_pairCode_page);
                return;
            case 13:
                activity.showPreviousPage();
                return;
            case 14:
                activity.jumpToPage(R.id.ppkt_introduction_page);
                return;
            case 15:
                if (!activity.connectionCheckStarted) {
                    activity.connectionCheckStarted = true;
                    // The flag is set before port 5555 is saved and the check begins, so repeated
                    // taps stop at the test above.
                    SettingsStore.putInt(5555, "ppkt connection port");
                    activity.checkConnection();
                    return;
                }
                return;
            case 16:
                activity.finishGuide(2, false, null);
                return;
            case 17:
                // The next page depends on whether developer options are already on: if so, the
                // developer-option pages are skipped.
                activity.jumpToPage(activity.isDeveloperOptionsEnabled() ? R.id.ppkt_splitScreen_page : R.id.ppkt_enableDeveloperOptions_page);
                return;
            default:
                // The port counts as open unless the connect fails. A refused connection or the
                // 1000 ms connect timeout both clear the flag. NetworkOnMainThreadException is
                // rethrown instead, so running this on the main thread is not reported as a closed
                // port.
                boolean isPort5555Open = true;
                try {
                    Socket socket = new Socket();
                    socket.connect(new InetSocketAddress("localhost", 5555), 1000);
                    socket.close();
                } catch (NetworkOnMainThreadException e) {
                    throw e;
                } catch (Exception e) {
                    e.printStackTrace();
                    isPort5555Open = false;
                }
                // The probe result returns to the UI thread as PageRunnable action 0.
                activity.runOnUiThread(new PageRunnable(activity, isPort5555Open, 0));
        }
    }
}

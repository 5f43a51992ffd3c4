package app.pairing;

import android.os.NetworkOnMainThreadException;

import app.cache.AppSupport;
import app.touch.SettingsStore;
import util.Preconditions;

import com.garsanix.vr_desktop.PhantomProcessKillingDisablingGuide.PhantomProcessKillingDisablingGuideActivity;

import java.net.InetSocketAddress;
import java.net.Socket;

import nom.vrd.R;

/**
 * One Runnable serves many guide buttons. action selects the case, and 18 or any unlisted value
 * runs the port probe.
 */
public final class ActivityActionRunnable implements Runnable {
    public final int action;
    public final PhantomProcessKillingDisablingGuideActivity activity;

    public ActivityActionRunnable(PhantomProcessKillingDisablingGuideActivity activity, int i) {
        this.action = i;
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
                PhantomProcessKillingDisablingGuideActivity ppktActivity = activity;
                // The probe opens a socket, so it runs on its own thread rather than the main
                // thread.
                new Thread(PhantomProcessKillingDisablingGuideActivity.threadGroup, new ActivityActionRunnable(ppktActivity, 18), "isPort5555OpenThread")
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
                PhantomProcessKillingDisablingGuideActivity ppktActivity2 = activity;
                // Ignored while a connection is in progress, so repeated taps start only one.
                if (!ppktActivity2.connectionCheckStarted) {
                    ppktActivity2.checkConnection();
                    return;
                }
                return;
            case 10:
                activity.showPreviousPage();
                return;
            case 11:
                PhantomProcessKillingDisablingGuideActivity ppktActivity3 = activity;
                // With developer options on, it opens their settings. Otherwise it opens device
                // info and advances a page.
                if (ppktActivity3.isDeveloperOptionsEnabled()) {
                    if (ppktActivity3.launchSettingsAction("android.settings.APPLICATION_DEVELOPMENT_SETTINGS")) {
                        ppktActivity3.jumpToPage(R.id.ppkt_canYouSeeDeveloperOptions_page);
                        return;
                    }
                    // If the settings screen cannot be opened, it shows the fallback page and
                    // sends a failure report with support details.
                    ppktActivity3.jumpToPage(R.id.ppkt_noDeveloperOptions_page);
                    StringBuilder sb = new StringBuilder();
                    sb.append(AppSupport.buildSupportReport(ppktActivity3, false));
                    exceptionReason = "<pre><br>Failure reason: No developer options.<br></pre>";
                    sb.append(exceptionReason);
                    Preconditions.sendPending("UFBLVEZhaWxlZA", sb.toString(), false, false, null);
                    return;
                } else if (ppktActivity3.launchSettingsAction("android.settings.DEVICE_INFO_SETTINGS")) {
                    ppktActivity3.showNextPage();
                    return;
                } else {
                    ppktActivity3.jumpToPage(R.id.ppkt_noDeviceInfo_page);
                    StringBuilder sb2 = new StringBuilder();
                    sb2.append(AppSupport.buildSupportReport(ppktActivity3, false));
                    exceptionReason = "<pre><br>Failure reason: No device info.<br></pre>";
                    sb2.append(exceptionReason);
                    Preconditions.sendPending("UFBLVEZhaWxlZA", sb2.toString(), false, false, null);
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
                PhantomProcessKillingDisablingGuideActivity ppktActivity4 = activity;
                if (!ppktActivity4.connectionCheckStarted) {
                    // connecting is set before starting so a second tap is ignored, and 5555 is
                    // stored as the connection port.
                    ppktActivity4.connectionCheckStarted = true;
                    SettingsStore.putInt(5555, "ppkt connection port");
                    ppktActivity4.checkConnection();
                    return;
                }
                return;
            case 16:
                activity.finishGuide(2, false, null);
                return;
            case 17:
                PhantomProcessKillingDisablingGuideActivity ppktActivity5 = activity;
                ppktActivity5.jumpToPage(ppktActivity5.isDeveloperOptionsEnabled() ? R.id.ppkt_splitScreen_page : R.id.ppkt_enableDeveloperOptions_page);
                return;
            default:
                PhantomProcessKillingDisablingGuideActivity ppktActivity6 = activity;
                boolean isPort5555Open = true;
                try {
                    Socket isPort5555Open2 = new Socket();
                    // Waits up to 1000 ms. Any failure other than a main-thread call counts as a
                    // closed port.
                    isPort5555Open2.connect(new InetSocketAddress("localhost", 5555), 1000);
                    isPort5555Open2.close();
                } catch (NetworkOnMainThreadException e) {
                    // Rethrown so that running on the main thread surfaces, instead of being read
                    // as a closed port.
                    throw e;
                } catch (Exception e2) {
                    e2.printStackTrace();
                    isPort5555Open = false;
                }
                // The result is handed back to the UI thread, where view changes must run.
                ppktActivity6.runOnUiThread(new PageRunnable(ppktActivity6, isPort5555Open, 0));
        }
    }
}

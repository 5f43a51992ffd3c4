/*
 * Walks the phantom process guide activity page by page as a user would, clicking its buttons and
 * typing on its numpads, with the adb script from stubs/adb copied into the common bin folder and
 * its adb-state folder holding the pairing code. Each click first waits out the shared debounce,
 * then waitFor pumps the main looper until the flipper shows the expected page, since the guide
 * runs its commands off the main thread. Results are read back from the settings store, from files
 * in adb-state, and from reports caught by a shadow of util.Preconditions. Server sockets on free
 * local ports supply real port numbers to type.
 */
package com.garsanix.vr_desktop.PhantomProcessKillingDisablingGuide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import app.billing.AppUtils;
import app.download.ReportCallback;
import app.touch.SettingsStore;
import nom.vrd.R;

/**
 * The guide as a user walks it from the start, with the debug bridge stand-in (stubs/adb/adb) in
 * the common bin folder; the guide puts its own scripts there.
 */
@RunWith(RobolectricTestRunner.class)
public class GuideTest {
    /**
     * The pairing code written to adb-state; typing all six digits passes, five of them fail.
     */
    private static final String CODE = "482913";
    private PhantomProcessKillingDisablingGuideActivity guide;
    private ServerSocket connectionPort;
    private ServerSocket pairingPort;
    private File adbState;

    @Before
    public void installBridge() throws Exception {
        // The static prefs are cleared before AppUtils.init so the store is set up again for this
        // test's application.
        SettingsStore.prefs = null;
        android.content.Context app = RuntimeEnvironment.getApplication();
        AppUtils.init(app);
        File bin = new File(AppUtils.commonDir, "bin");
        bin.mkdirs();
        // Files.copy without options throws if the target exists, so each test needs a fresh bin
        // folder.
        Files.copy(new File("stubs/adb/adb").toPath(), new File(bin, "adb").toPath());
        new File(bin, "adb").setExecutable(true);
        adbState = new File(bin, "adb-state");
        adbState.mkdirs();
        Files.write(new File(adbState, "pairing_code").toPath(), CODE.getBytes());

        // Marks developer options as enabled and makes the development settings intent resolve to
        // an activity.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 1);
        ResolveInfo settings = new ResolveInfo();
        settings.activityInfo = new ActivityInfo();
        settings.activityInfo.packageName = "com.android.settings";
        settings.activityInfo.name = "DevelopmentSettings";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent("android.settings.APPLICATION_DEVELOPMENT_SETTINGS"), settings);

        // Port 0 takes free ports; the open sockets keep them listening while their numbers are
        // typed.
        connectionPort = new ServerSocket(0);
        pairingPort = new ServerSocket(0);
        // setup runs create, start and resume, so the guide opens on its introduction page.
        guide = Robolectric.buildActivity(PhantomProcessKillingDisablingGuideActivity.class).setup().get();
    }

    @After
    public void closePorts() throws Exception {
        connectionPort.close();
        pairingPort.close();
    }

    private int page() {
        return guide.viewFlipper.getCurrentView().getId();
    }

    /** Runs the main looper while the guide's threads and commands work, until the condition holds. */
    private void waitFor(BooleanSupplier condition) throws Exception {
        // Up to 500 rounds of 10 ms real sleep and 20 ms looper time, about five seconds; on
        // timeout the assertion message names the current page.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
        assertTrue(getResourceName(page()), condition.getAsBoolean());
    }

    private String getResourceName(int id) {
        return guide.getResources().getResourceEntryName(id);
    }

    private void click(int buttonId) {
        // The guide's buttons share a 350 ms debounce.
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        guide.findViewById(buttonId).performClick();
    }

    private void next(int page, int button) throws Exception {
        click(button);
        waitFor(() -> page() == page);
    }

    /** Types on a page's numpad, key by key; "<" is backspace. */
    private void type(int numpadId, String keys) {
        Numpad numpad = guide.findViewById(numpadId);
        for (char key : keys.toCharArray()) {
            String label = key == '<' ? "\u232b" : String.valueOf(key);
            findButton(numpad, label).performClick();
        }
    }

    /**
     * Depth-first search through nested groups for a button with exactly this label; it returns
     * null when none matches, so a wrong label fails on the click.
     */
    private static Button findButton(ViewGroup group, String label) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof Button && ((Button) child).getText().toString().equals(label)) {
                return (Button) child;
            }
            if (child instanceof ViewGroup) {
                Button found = findButton((ViewGroup) child, label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private void walkToPairingPort() throws Exception {
        assertEquals(R.id.ppkt_introduction_page, page());
        next(R.id.ppkt_splitScreen_page, R.id.ppkt_introduction_nextButton);
        next(R.id.ppkt_canYouSeeDeveloperOptions_page, R.id.ppkt_splitScreen_nextButton);
        next(R.id.ppkt_enableWirelessDebugging_page, R.id.ppkt_canYouSeeDeveloperOptions_nextButton);
        next(R.id.ppkt_connectionPort_page, R.id.ppkt_enableWirelessDebugging_nextButton);

        TextView port = guide.findViewById(R.id.ppkt_connectionPort_inputText);
        // 80 is refused as a connection port: the error shows and the page stays.
        type(R.id.ppkt_connectionPort_numpad, "80");
        click(R.id.ppkt_connectionPort_nextButton);
        waitFor(() -> port.getError() != null);
        assertEquals(guide.getString(R.string.ppkt_invalidPort), port.getError().toString());
        assertEquals(R.id.ppkt_connectionPort_page, page());
        // Two backspaces erase 80 before the listening port is typed.
        type(R.id.ppkt_connectionPort_numpad, "<<" + connectionPort.getLocalPort());
        next(R.id.ppkt_pairCode_page, R.id.ppkt_connectionPort_nextButton);

        TextView code = guide.findViewById(R.id.ppkt_pairCode_inputText);
        // Only the last five of the six digits are typed, which gets the invalid code error.
        type(R.id.ppkt_pairCode_numpad, CODE.substring(1));
        click(R.id.ppkt_pairCode_nextButton);
        waitFor(() -> code.getError() != null);
        assertEquals(guide.getString(R.string.ppkt_pairCode_InvalidPairingCode), code.getError().toString());
        // Five backspaces clear the short code before the full one.
        type(R.id.ppkt_pairCode_numpad, "<<<<<" + CODE);
        next(R.id.ppkt_pairPort_page, R.id.ppkt_pairCode_nextButton);

        // A port too long for an int is out of range too.
        TextView pairPort = guide.findViewById(R.id.ppkt_pairPort_inputText);
        // 12345678901 is above 2147483647, the largest int.
        type(R.id.ppkt_pairPort_numpad, "12345678901");
        click(R.id.ppkt_pairPort_nextButton);
        waitFor(() -> pairPort.getError() != null);
        assertEquals(guide.getString(R.string.ppkt_invalidPort), pairPort.getError().toString());
        assertEquals(R.id.ppkt_pairPort_page, page());
        // Eleven backspaces clear it, then the listening pairing port is typed; callers press next
        // themselves.
        type(R.id.ppkt_pairPort_numpad, "<<<<<<<<<<<" + pairingPort.getLocalPort());
    }

    @Test
    public void guideWalksFromItsIntroductionToSuccess() throws Exception {
        walkToPairingPort();
        next(R.id.ppkt_fixingSuccessful_page, R.id.ppkt_pairPort_nextButton);
        // Success stores the fixed flag, and max_phantom_processes in adb-state ends up as
        // 2147483647.
        assertTrue(SettingsStore.getBoolean("ppkt phantom process fixed", false));
        assertEquals("2147483647", new String(Files.readAllBytes(new File(adbState, "max_phantom_processes").toPath())).trim());
        click(R.id.ppkt_fixingSuccessful_okButton);
        assertTrue(guide.isFinishing());
    }

    /** The app's server, as the guide's reports reach it. */
    @Implements(util.Preconditions.class)
    public static class ReportServer {
        /**
         * Static, so reports gather across tests in one JVM; the test reads only the last one.
         */
        static final List<String> reports = new ArrayList<>();

        @Implementation
        protected static void sendPending(String action, String data, boolean isGet, boolean wait, ReportCallback callback) {
            // Only the data is kept; nothing is sent and the callback is never called.
            reports.add(data);
        }
    }

    @Test
    @Config(shadows = ReportServer.class, instrumentedPackages = "util")
    public void givingUpAfterAFailedPairingReportsTheFailingCommand() throws Exception {
        // The device shows another code than the one typed: pairing fails.
        Files.write(new File(adbState, "pairing_code").toPath(), "135790".getBytes());
        walkToPairingPort();
        next(R.id.ppkt_pairingFailed_page, R.id.ppkt_pairPort_nextButton);
        click(R.id.ppkt_pairingFailed_GiveUpButton);
        assertTrue(guide.isFinishing());
        String report = ReportServer.reports.get(ReportServer.reports.size() - 1);
        // The report must name the failing adb pair command with the pairing port that was typed.
        assertTrue(report, report.contains("Failing command : ") && report.contains("adb pair localhost:" + pairingPort.getLocalPort()));
    }

    @Test
    public void belowAndroid10BackClosesTheGuide() {
        // Only SDK 35's framework is here: the guide reads Android 9 as its version.
        int sdk = Build.VERSION.SDK_INT;
        // Set through reflection and restored in finally so later tests see the real SDK level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        try {
            PhantomProcessKillingDisablingGuideActivity old = Robolectric.buildActivity(PhantomProcessKillingDisablingGuideActivity.class).setup().get();
            old.onBackPressed();
            assertTrue(old.isFinishing());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void refusedFixShowsTheFailurePage() throws Exception {
        // With an empty read_only file in adb-state the walk ends on the fixing failed page and no
        // fixed flag is stored.
        Files.write(new File(adbState, "read_only").toPath(), new byte[0]);
        walkToPairingPort();
        next(R.id.ppkt_fixingFailed_page, R.id.ppkt_pairPort_nextButton);
        assertTrue(!SettingsStore.getBoolean("ppkt phantom process fixed", false));
    }
}

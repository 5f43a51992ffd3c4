/*
 * Starts a fresh program for each licence test and plays the parts a host and its pages would.
 * freshProgram clears the statics that outlive an activity and pauses the choreographer, so frames
 * only come when frames() advances the clock. launch builds the activity, gives the scene its
 * surface and runs frames until the launcher exists. send delivers a page message the way the
 * content script would. settle waits for the licence threads and then runs what they posted.
 */
package app.download;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.billingclient.api.Purchase;
import com.garsanix.GeckoView.MyGeckoView;
import com.garsanix.vr_desktop.Applications.ExitApplication;
import com.garsanix.vr_desktop.Applications.PromptApplication;
import com.garsanix.vr_desktop.Applications.SettingsApplication;
import com.garsanix.vr_desktop.LaunchActivity;
import com.garsanix.vr_desktop.LaunchActivityTest;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.mozilla.geckoview.WebExtension;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

import app.gecko.WebExtensionMessaging;
import app.touch.SettingsStore;
import app.window.AndroidViewWindow;
import app.window.WindowGroup;

/**
 * Starts the program for the licence tests, with the billing stand-in unpaid unless a test gives
 * it a purchase, and plays its prompt pages.
 */
@Config(shadows = LaunchActivityTest.GlDriver.class)
public abstract class LicenceTestBase {
    protected ActivityController<LaunchActivity> controller;
    protected LicenseManager lm;

    /**
     * Each test builds a new activity, but these statics persist in the JVM, so they are reset
     * before the app starts again.
     */
    @Before
    public void freshProgram() throws Exception {
        MyGeckoView.runtime = null;
        WebExtensionMessaging.messagingReady = false;
        WebExtensionMessaging.webExtension = null;
        ExitApplication.instance = null;
        SettingsApplication.instance = null;
        app.iap.BillingClient.instance = null;
        com.android.billingclient.api.BillingClient.heldPurchases.clear();
        // Cleared so SettingsStore reloads preferences from this test's application instead of
        // keeping the last one.
        SettingsStore.prefs = null;
        // Port 0 gets a free port from the OS; the socket is closed before the app binds it, so
        // the cursor server does not clash with a port still held.
        try (ServerSocket probe = new ServerSocket(0)) {
            prefs().edit().putInt("Settings_Remote_Cursor_TCP_Port", probe.getLocalPort()).commit();
        }
        // Frames come as the test advances the clock.
        ShadowChoreographer.setPaused(true);
        // Matches the 16 ms that frames() advances per frame, so each step yields one frame.
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
    }

    @After
    public void stopProgram() {
        if (controller != null) {
            // The surface is taken back and the cursor server stopped before the activity is
            // destroyed, which frees the GL thread and the port.
            LaunchActivityTest.takeSurface(lm.scene);
            lm.inputController.cursorTcpServer.stopConnection(true);
            controller.pause().stop().destroy();
        }
    }

    protected static SharedPreferences prefs() {
        // The same file the app reads as its default preferences, so values written before launch
        // are what it starts with.
        return RuntimeEnvironment.getApplication().getSharedPreferences("nom.vrd_preferences", Context.MODE_PRIVATE);
    }

    /** Starts the app as a launcher tap does; the host gives it its surface; the start runs to the launcher. */
    protected void launch() throws Exception {
        // setup runs create, start and resume, the way a launcher tap does.
        controller = Robolectric.buildActivity(LaunchActivity.class).setup();
        lm = controller.get().getController();
        LaunchActivityTest.giveSurface(lm.scene, lm.scene.screenWidth, lm.scene.screenHeight);
        // Up to 1000 frames until the launcher exists; the loop ends early once it does.
        for (int i = 0; i < 1000 && lm.launcher == null; i++) {
            frames(1);
        }
        settle();
    }

    /** Waits for the licence threads, then runs what they posted. */
    protected void settle() throws Exception {
        awaitLicenceCheck();
        frames(60);
    }

    /**
     * Waits for the licence threads (nomThread1/2), whose answer the main looper then runs: a paid
     * one brings the launcher to the front of its group, at a time of its own unless awaited.
     */
    public static void awaitLicenceCheck() throws InterruptedException {
        // Takes a snapshot of live threads, so a licence thread started after this call is not
        // waited for; each join is bounded to 20 s.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().startsWith("nomThread")) {
                t.join(20000);
            }
        }
    }

    /** Frames as the display gives them, the GL thread woken for each. */
    protected void frames(int count) throws InterruptedException {
        for (int i = 0; i < count; i++) {
            // The render request is made before idling, so the GL thread draws in the frame that
            // the clock step produces; the short sleep gives it time to run.
            lm.scene.requestRender();
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            Thread.sleep(2);
        }
    }

    /** The prompt page's button, as the page sends it. */
    protected void answer(PromptApplication prompt, String label) throws InterruptedException {
        send(prompt.view.view, "Prompt: " + label);
    }

    /** The prompt page is up and filled in, as the page tells it. */
    protected void shown(PromptApplication prompt) throws InterruptedException {
        send(prompt.view.view, "Prompt started");
    }

    /** The page loads in a few frames, its content script says it started, then it sends the message. */
    protected void send(MyGeckoView page, String message) throws InterruptedException {
        // Frames first, so the page has loaded and its session has a port before the message is
        // sent.
        frames(30);
        WebExtension.Port port = page.getSession().getWebExtensionController().port;
        // A page whose own port differs from the controller's has not announced itself yet, so the
        // start message is sent first, with 10 frames for the app to bind the page.
        if (page.port != port) {
            port.fromPage("Page started: " + page.getSession().currentUrl);
            frames(10);
        }
        port.fromPage(message);
        // Runs whatever the message posted before the caller checks the result.
        ShadowLooper.idleMainLooper();
    }

    /** The page, among the windows in this group and those within, that once up is given this title. */
    protected MyGeckoView promptPage(WindowGroup group, String title) throws InterruptedException {
        // Walks depth first and returns the first match. Children are copied because send idles
        // the looper, which can change the list.
        for (Object part : new ArrayList<Object>(group.getChildren())) {
            MyGeckoView page = null;
            if (part instanceof WindowGroup) {
                page = promptPage((WindowGroup) part, title);
            } else if (part instanceof AndroidViewWindow) {
                MyGeckoView view = ((AndroidViewWindow) part).view;
                // The page is told it started, so the app sends its fill-in script; a script that
                // sets this title marks the page.
                send(view, "Prompt started");
                for (JSONObject script : view.getSession().getWebExtensionController().port.toPage) {
                    if (script.optString("eval").equals("document.title = `" + title + "`")) page = view;
                }
            }
            if (page != null) return page;
        }
        return null;
    }

    protected String status() {
        return lm.launcher.statusPanel.status;
    }

    /** The billing stand-in holds the app's purchase (0 bought, 4 pending), as only a test may make it. */
    public static void holdPurchase(int purchaseState) throws Exception {
        // Cleared first, so only this one purchase is held; its orderId GPA.1 is what LicenceTest
        // reads back.
        com.android.billingclient.api.BillingClient.heldPurchases.clear();
        com.android.billingclient.api.BillingClient.heldPurchases.add(new Purchase(
                "{\"orderId\":\"GPA.1\",\"productId\":\"buy_app\",\"purchaseState\":" + purchaseState + "}", ""));
    }

    protected boolean desktopLocked() {
        // Locked means neither touchable nor shown; the tests check unlocked as both shown and
        // touchable.
        return !lm.lockState.touchable && !lm.lockState.isShown();
    }
}

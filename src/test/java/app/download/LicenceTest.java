package app.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.view.SurfaceHolder;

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
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

import app.gecko.WebExtensionMessaging;
import app.touch.SettingsStore;

/**
 * The licence from the program's start, with the billing stand-in unpaid unless a test gives it a
 * purchase.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LaunchActivityTest.GlDriver.class)
public class LicenceTest {
    private ActivityController<LaunchActivity> controller;
    private LicenseManager lm;

    @Before
    public void freshProgram() throws Exception {
        MyGeckoView.runtime = null;
        WebExtensionMessaging.messagingReady = false;
        WebExtensionMessaging.webExtension = null;
        ExitApplication.instance = null;
        SettingsApplication.instance = null;
        app.iap.BillingClient.instance = null;
        com.android.billingclient.api.BillingClient.heldPurchases.clear();
        SettingsStore.prefs = null;
        try (ServerSocket probe = new ServerSocket(0)) {
            prefs().edit().putInt("Settings_Remote_Cursor_TCP_Port", probe.getLocalPort()).commit();
        }
        // Frames come as the test advances the clock.
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
    }

    @After
    public void stopProgram() {
        if (controller != null) {
            for (SurfaceHolder.Callback callback : surfaceCallbacks()) {
                callback.surfaceDestroyed(lm.scene.view.getHolder());
            }
            lm.overlay.cursorTcpServer.stopConnection(true);
            controller.pause().stop().destroy();
        }
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("nom.vrd_preferences", Context.MODE_PRIVATE);
    }

    private List<SurfaceHolder.Callback> surfaceCallbacks() {
        return new ArrayList<>(Shadows.shadowOf(lm.scene.view).getFakeSurfaceHolder().getCallbacks());
    }

    /** Starts the app as a launcher tap does; the host gives it its surface; the start runs to the launcher. */
    private void launch() throws Exception {
        controller = Robolectric.buildActivity(LaunchActivity.class).setup();
        lm = controller.get().getController();
        SurfaceHolder holder = lm.scene.view.getHolder();
        for (SurfaceHolder.Callback callback : surfaceCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, PixelFormat.RGB_565, lm.scene.screenWidth, lm.scene.screenHeight);
        }
        for (int i = 0; i < 1000 && lm.launcher == null; i++) {
            frames(1);
        }
        settle();
    }

    /** Waits for the licence threads (nomThread1/2 verify the purchase), then runs what they posted. */
    private void settle() throws Exception {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().startsWith("nomThread")) {
                t.join(20000);
            }
        }
        frames(60);
    }

    /** Frames as the display gives them, the GL thread woken for each. */
    private void frames(int count) throws InterruptedException {
        for (int i = 0; i < count; i++) {
            lm.scene.requestRender2();
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            Thread.sleep(2);
        }
    }

    /** The prompt page's button, as the page sends it. */
    private void answer(PromptApplication prompt, String label) throws InterruptedException {
        send(prompt, "Prompt: " + label);
    }

    /** The prompt page is up and filled in, as the page tells it. */
    private void shown(PromptApplication prompt) throws InterruptedException {
        send(prompt, "Prompt started");
    }

    /** The page loads in a few frames, then sends the message. */
    private void send(PromptApplication prompt, String message) throws InterruptedException {
        frames(30);
        prompt.view.view.getSession().getWebExtensionController().port.fromPage(message);
        ShadowLooper.idleMainLooper();
    }

    private String status() {
        return lm.launcher.statusPanel.status;
    }

    private static void holdPurchase(int purchaseState) throws Exception {
        com.android.billingclient.api.BillingClient.heldPurchases.clear();
        com.android.billingclient.api.BillingClient.heldPurchases.add(new Purchase(
                "{\"orderId\":\"GPA.1\",\"productId\":\"buy_app\",\"purchaseState\":" + purchaseState + "}", ""));
    }

    private boolean desktopLocked() {
        return !lm.lockState.touchable && !lm.lockState.isShown();
    }

    @Test
    public void trialCountsDownLocksAtZeroAndPayingEndsUnpaidUnlessTheStoreHoldsThePurchase() throws Exception {
        launch();
        PromptApplication trial = lm.trialPeriodPrompt;
        assertNotNull(trial);
        assertEquals("Trial period", trial.dialog.title);
        assertTrue(trial.dialog.buttons.contains("Buy full version"));

        // Contact developers: a mail to support with the installation id, then the prompt again.
        shown(trial);
        answer(trial, "Contact developers");
        Intent mail = Shadows.shadowOf(controller.get()).getNextStartedActivity();
        assertEquals("mailto", mail.getData().getScheme());
        assertTrue(mail.getData().getQueryParameter("body").endsWith(SettingsStore.prefs.getString("Installation ID", null)));
        trial = lm.trialPeriodPrompt;
        assertNotNull(trial);

        shown(trial);
        answer(trial, "Continue<br>trial");
        assertEquals("Trial: 360 min", status());
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        assertEquals("Trial: 359 min", status());
        assertEquals(21605706 - 60000, SettingsStore.getInt("Keystroked", 0));
        assertFalse(desktopLocked());

        // Hours later the day's time is nearly spent: at zero the locked prompt locks the desktop.
        prefs().edit().putInt("Keystroked", 61000).commit();
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        assertEquals("Trial: 0 min", status());
        PromptApplication locked = lm.lockedPrompt;
        assertNotNull(locked);
        assertEquals("App locked", locked.dialog.title);
        assertFalse(locked.dialog.closeable);
        shown(locked);
        assertTrue(desktopLocked());

        // Pay: the flow ends without a purchase; back in the app the desktop stays locked.
        answer(locked, "Pay to unlock");
        assertTrue(app.iap.BillingClient.instance.purchaseStarted);
        controller.pause().resume();
        settle();
        assertTrue(desktopLocked());
        assertNotNull(lm.lockedPrompt);
        assertEquals("Trial: 0 min", status());

        // The store now holds the purchase: paying again unlocks the desktop.
        shown(lm.lockedPrompt);
        answer(lm.lockedPrompt, "Pay to unlock");
        holdPurchase(0);
        controller.pause().resume();
        settle();
        assertTrue(lm.lockState.isShown() && lm.lockState.touchable);
        assertEquals(12, SettingsStore.getInt("Scroll y correction", 0));
        assertEquals("GPA.1", SettingsStore.prefs.getString("Border ID", null));
        assertEquals("", status());
    }

    @Test
    public void pendingPurchaseShowsItsPromptUntilItCompletes() throws Exception {
        holdPurchase(4);
        launch();
        PromptApplication pending = lm.pendingPrompt;
        assertNotNull(pending);
        assertEquals("Purchase pending", pending.dialog.title);
        shown(pending);
        assertTrue(desktopLocked());

        holdPurchase(0);
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        settle();
        assertNull(lm.pendingPrompt);
        assertTrue(lm.lockState.isShown() && lm.lockState.touchable);

        // The update prompt's answers (its date, 17/08/2027, is read from the JVM's clock, which a
        // test cannot move): the maker's page opens, and every answer ends the app.
        new PromptResultHandler(lm, 0).onChoice("AppMaker.example");
        assertEquals("https://vendor.example/Download", Shadows.shadowOf(controller.get()).getNextStartedActivity().getDataString());
        assertTrue(controller.get().isFinishing());
    }
}

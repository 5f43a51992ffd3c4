/*
 * Base for the app tests: before each test it resets the process-wide statics, pauses frames,
 * builds the launch activity and runs frames until the launcher exists and the licence check is
 * done. The static idle() runs one 16 ms frame and then the current program's GL event queue,
 * which lets the static helpers send() and scripts() drive pages. current is set in setup and
 * cleared in teardown; idle() only advances the looper while it is null. send() replays a page's
 * start message only while the view has not taken the session's port, then delivers the message,
 * idling ten frames around each step.
 */
package com.garsanix.vr_desktop.Applications;

import com.garsanix.GeckoView.MyGeckoView;
import com.garsanix.vr_desktop.LaunchActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.mozilla.geckoview.WebExtension;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

import app.download.LicenceTestBase;
import app.download.LicenseManager;
import app.gecko.WebExtensionMessaging;
import app.touch.SettingsStore;
import app.window.Component;
import app.window.BaseWindowGroup;

/**
 * Starts the program as a user does and plays the built-in pages: a page's message goes in
 * through its view's port, as the page's content script sends it.
 */
public abstract class AppsTestBase {
    protected ActivityController<LaunchActivity> controller;
    protected LicenseManager lm;
    /** The running program's controller, for the static idle(). */
    private static LicenseManager current;

    @Before
    public void startProgram() throws Exception {
        // Statics outlive a test's application: start as a fresh process would.
        MyGeckoView.runtime = null;
        WebExtensionMessaging.messagingReady = false;
        WebExtensionMessaging.webExtension = null;
        // The application singletons and the settings store are cleared with the messaging
        // statics, so each test's application sets them up anew.
        ExitApplication.instance = null;
        SettingsApplication.instance = null;
        SettingsStore.prefs = null;    // Set again from this test's application
        // Frames come as the test advances the clock; the scene's frame callbacks post themselves
        // again every frame, as on a device.
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        // The store holds the app's purchase: the desktop opens unlocked, with no licence prompt
        // coming over the windows under test at a time of its own.
        LicenceTestBase.holdPurchase(0);
        controller = Robolectric.buildActivity(LaunchActivity.class).setup();
        lm = current = controller.get().getController();
        // Up to 1000 frames (16 s of clock) for the launcher; the licence check is then awaited
        // and 20 more frames let its result settle before the test runs.
        for (int i = 0; i < 1000 && lm.launcher == null; i++) {
            idle();
        }
        LicenceTestBase.awaitLicenceCheck();
        idle(20);
        // The activity's window has the input focus, as on a device: keys reach its views.
        controller.windowFocusChanged(true);
    }

    @After
    public void stopProgram() {
        // Cleared first, so a static idle() called after this does not reach the destroyed
        // program's scene.
        current = null;
        if (controller != null) {
            // Destroy stops the asset server; no idling after it (the process would be ended).
            controller.pause().stop().destroy();
        }
    }

    /** One frame: the main looper, then what was queued for the GL thread (no surface comes here). */
    protected static void idle() {
        ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
        if (current == null) return;
        List<Runnable> queued;
        synchronized (current.scene.view.pendingEvents) {
            queued = new ArrayList<Runnable>(current.scene.view.pendingEvents);
            current.scene.view.pendingEvents.clear();
        }
        for (Runnable r : queued) {
            r.run();
        }
    }

    /**
     * A count of zero or less runs no frame.
     */
    protected static void idle(int times) {
        for (int i = 0; i < times; i++) {
            idle();
        }
    }

    /** The page of the view sends a message; its content script first says the page started. */
    protected static void send(MyGeckoView view, String message) {
        idle(10);
        WebExtension.Port port = view.getSession().getWebExtensionController().port;
        // A view whose port differs from the session's is taken as a page not yet started, so the
        // start message with the session's current URL goes first, as the page's content script
        // would send it.
        if (view.port != port) {
            port.fromPage("Page started: " + view.getSession().currentUrl);
            idle(10);
        }
        port.fromPage(message);
        idle(10);
    }

    /** The scripts the app ran in the view's page. */
    protected static List<String> scripts(MyGeckoView view) {
        List<String> scripts = new ArrayList<>();
        // Reads the port the session holds now, so after a new page start only that port's posts
        // are seen.
        for (JSONObject message : view.getSession().getWebExtensionController().port.toPage) {
            if (message.has("eval")) {
                scripts.add(message.optString("eval"));
            }
        }
        return scripts;
    }

    /** The windows now in the launcher's group, newest last. */
    protected List<Component> launcherGroup() {
        // A copy, so the list stays as it was when windows open or close later; the launcher
        // surface's parent must be a BaseWindowGroup or the cast throws.
        return new ArrayList<Component>(((BaseWindowGroup) lm.launcher.surface.parent).children);
    }
}

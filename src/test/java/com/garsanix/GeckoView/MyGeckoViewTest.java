/*
 * Starts the launch activity under Robolectric with statics reset and frames paused, then checks
 * page messaging, the prompt windows and the view's surface handling. Setup builds the activity
 * and idles frames until the controller has a launcher. idle() advances the main looper one 16 ms
 * frame, then runs by hand the events queued for the GL thread, since no GL surface ever runs
 * them. The prompt tests open a PromptApplication, replay the page's start-up messages through
 * show(), and read the scripts the app evaluated from the port's toPage list. Callbacks and scene
 * state are checked after one more idle, because the app handles page messages on later frames.
 */
package com.garsanix.GeckoView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.SurfaceTexture;
import android.view.Surface;

import com.garsanix.vr_desktop.Applications.PromptApplication;
import com.garsanix.vr_desktop.LaunchActivity;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.geckoview.WebExtension;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

import app.bridge.AppPromptListener;
import app.bridge.ErrorDialog;
import app.download.LicenceTestBase;
import app.download.LicenseManager;
import app.gecko.WebExtensionMessaging;

/**
 * Page messaging and prompts from the program's start. The tests play the pages: they send what a
 * page's content script sends over the view's port and read what the app posted to it.
 */
@RunWith(RobolectricTestRunner.class)
public class MyGeckoViewTest {
    private ActivityController<LaunchActivity> launch;
    /**
     * The activity's controller, set once setup() has finished; idle() reads the scene's GL event
     * queue through it.
     */
    private LicenseManager lm;

    @Before
    public void start() throws Exception {
        // Statics outlive a test's application: start as a fresh process would.
        MyGeckoView.runtime = null;
        // Reset together with the runtime so that the first test can check that a fresh launch
        // makes messaging ready again.
        WebExtensionMessaging.messagingReady = false;
        WebExtensionMessaging.webExtension = null;
        // Frames come as the test idles the clock, not endlessly.
        ShadowChoreographer.setPaused(true);
        // Each frame waits 16 ms of clock time, the same step idle() gives the main looper, so one
        // idle() yields one frame.
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        // The store holds the app's purchase: the desktop opens unlocked, with no licence prompt
        // coming over the windows under test at a time of its own.
        LicenceTestBase.holdPurchase(0);
        // setup() runs create, start and resume in turn. The launcher appears only on later
        // frames, so the loop idles up to 200 frames (3200 ms of clock) until lm.launcher is set,
        // and goes on without failing if it never is.
        launch = Robolectric.buildActivity(LaunchActivity.class).setup();
        lm = launch.get().getController();
        for (int i = 0; i < 200 && lm.launcher == null; i++) {
            idle();
        }
    }

    @After
    public void stop() {
        launch.pause().stop().destroy();    // Also stops the asset server
    }

    /** One frame: the main looper, then what was queued for the GL thread (no surface comes here). */
    private void idle() {
        ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
        List<Runnable> queued;
        // The queue is copied and cleared under its lock, then run outside it. A runnable that
        // queues more work adds to the next frame's batch instead of changing the list being
        // iterated.
        synchronized (lm.scene.view.pendingEvents) {
            queued = new ArrayList<Runnable>(lm.scene.view.pendingEvents);
            lm.scene.view.pendingEvents.clear();
        }
        for (Runnable r : queued) {
            r.run();
        }
    }

    /**
     * Collects the eval strings among the messages the app posted to the page, in posting order;
     * messages without an eval key, such as the close-button message, are skipped.
     */
    private static List<String> scripts(WebExtension.Port port) {
        List<String> scripts = new ArrayList<>();
        for (JSONObject message : port.toPage) {
            if (message.has("eval")) {
                scripts.add(message.optString("eval"));
            }
        }
        return scripts;
    }

    /** Opens the prompt as the code does and plays its page up to "Prompt started". */
    private WebExtension.Port show(PromptApplication prompt) {
        // Ten frames let the prompt's view and session be built before the port is read from the
        // session's extension controller.
        for (int i = 0; i < 10; i++) {
            idle();
        }
        WebExtension.Port port = prompt.view.view.getSession().getWebExtensionController().port;
        // The messages go in the order a page sends them: pixel ratio, page start with the
        // prompt's URL, first frame, then the prompt's own ready message, after which the prompt's
        // scripts are expected in toPage.
        port.fromPage("devicePixelRatio:2.0");
        port.fromPage("Page started: " + PromptApplication.PAGE_URL);
        port.fromPage("Start drawing frame");
        port.fromPage("Prompt started");
        return port;
    }

    @Test
    public void messagingIsReadyAtStartAndTheLauncherPageLoads() {
        // Already true after setup, so messaging comes up during the launch itself, before any
        // page sends anything.
        assertTrue(WebExtensionMessaging.messagingReady);
        assertEquals("messaging@example.com", WebExtensionMessaging.webExtension.id);
        assertEquals("1.0", WebExtensionMessaging.webExtension.metaData.version);
        assertEquals("http://127.0.0.1:24012/apps/launcher/index.html",
                lm.launcher.view.view.getSession().getCurrentUri());
    }

    @Test
    public void promptsGetTheirButtonsAndTheChosenLabelReachesTheCallback() {
        ErrorDialog info = new ErrorDialog(lm.scene);
        info.title = "Linux crashed";
        info.message = "Send a <strong>report</strong>?";
        info.addButton("View/Send<br>Crash Report");
        info.addButton("OK");
        info.buttonWidth = 170;
        info.buttonHeight = 40;
        List<String> events = new ArrayList<>();
        // Each label the page reports is appended to events, so the list shows both what the
        // callback received and how many times.
        info.callback = events::add;
        PromptApplication prompt = PromptApplication.create(info, null);

        WebExtension.Port port = show(prompt);
        assertEquals(PromptApplication.PAGE_URL, prompt.view.view.getSession().getCurrentUri());
        List<String> scripts = scripts(port);
        // The message reaches the page as Base64 of its UTF-8 bytes, so its markup passes through
        // the template string unchanged; the expected script is built the same way.
        String base64 = Base64.getEncoder().encodeToString("Send a <strong>report</strong>?".getBytes(StandardCharsets.UTF_8));
        assertTrue(scripts.toString(), scripts.contains("setMessageBase64(`" + base64 + "`)"));
        // All labels are joined with ';' into one argument, and the <br> stays inside the first
        // label.
        assertTrue(scripts.toString(), scripts.contains("createButtons(`View/Send<br>Crash Report;OK`)"));
        assertTrue(scripts.toString(), scripts.contains("setButtonsDimensions(170, 40)"));
        // The page reports the chosen button by its label after the "Prompt: " prefix.
        port.fromPage("Prompt: View/Send<br>Crash Report");
        idle();
        assertEquals(List.of("View/Send<br>Crash Report"), events);
        assertNull(prompt.surface);

        // A modal prompt without buttons gets OK and takes the desktop while open; its × closes it
        // as its own close does: the close is told and the desktop comes back.
        events.clear();
        ErrorDialog modal = new ErrorDialog(lm.scene);
        modal.title = "Connect Input Device";
        modal.message = "Welcome";
        // With ownsScene set, the left render pass is off from create() until the prompt closes.
        modal.ownsScene = true;
        modal.dismissHandler = new AppPromptListener() {
            @Override
            public void onSelect(PromptApplication shown) {
                events.add("shown");
            }

            @Override
            public void onCancel(PromptApplication closed) {
                events.add("closed");
            }
        };
        prompt = PromptApplication.create(modal, null);
        // Checked before show(): create() alone has already turned the pass off.
        assertFalse(lm.scene.leftRenderPass.enabled);
        port = show(prompt);
        // With no buttons added, a single OK comes through createButton rather than createButtons.
        assertTrue(scripts(port).contains("createButton('OK')"));
        // The close button is asked for by a plain message, not an eval script, so toPage is
        // searched directly.
        assertTrue(port.toPage.toString(), port.toPage.stream().anyMatch(m -> "EnableCloseButton".equals(m.optString("message"))));
        port.fromPage("closeWindow");
        idle();
        // onSelect ran when the prompt was shown and onCancel when the × closed it, in that order.
        assertEquals(List.of("shown", "closed"), events);
        assertNull(prompt.surface);
        assertTrue(lm.scene.leftRenderPass.enabled);
    }

    /**
     * The view's TextureView, taken out and put back, gives it a new SurfaceTexture: the one kept
     * from before and its Surface go once the display has the new one. A display cleared while
     * the surface is ready is only stored.
     */
    @Test
    public void aNewTextureReleasesTheOldAndADisplayMayBeCleared() {
        MyGeckoView view = lm.launcher.view.view;
        List<SurfaceTexture> released = new ArrayList<>();
        // Both textures note their release in one list, so the list's order shows which went and
        // when.
        SurfaceTexture first = texture(released), second = texture(released);
        view.surfaceHost.onSurfaceTextureAvailable(first, 400, 300);
        Surface firstSurface = view.surfaceHost.surface;
        // Returning false leaves the release to the listener; the first texture stays unreleased
        // until the second arrives.
        assertFalse(view.surfaceHost.onSurfaceTextureDestroyed(first));
        view.surfaceHost.onSurfaceTextureAvailable(second, 400, 300);
        assertEquals(List.of(first), released);
        // The Surface made over the first texture goes with it and is no longer valid, while the
        // new one is.
        assertFalse(firstSurface.isValid());
        assertTrue(view.surfaceHost.surface.isValid());

        view.display.setDisplay(null);
        assertNull(view.display.display);
    }

    /** A texture as the TextureView makes it, that notes its release (Robolectric's keeps no state). */
    private static SurfaceTexture texture(List<SurfaceTexture> released) {
        // The subclass records itself in released before the normal release runs, so the test sees
        // each release and its order.
        return new SurfaceTexture(0) {
            @Override
            public void release() {
                released.add(this);
                super.release();
            }
        };
    }
}

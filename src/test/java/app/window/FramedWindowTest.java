/*
 * Launches the program, opens windows through the launcher page's messages, and drives them with
 * cursor events sent straight into the scene's root node. It checks moving windows by the title
 * bar, resizing by a border, maximise, fullscreen by holding two buttons, raising a window on a
 * click, routing of keys and Back, closing, and the split into two eyes in VR mode. page delivers
 * a message as if its page had sent it. clickOnFramePage runs the frame page's own script in node
 * to check what its buttons send. at and where convert between window pixels and cursor angles
 * with the current view offsets applied. settle must follow each step that posts work, since
 * handling passes through the main looper and the GL view's pending queue.
 */
package app.window;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

import com.garsanix.GeckoView.MyGeckoView;
import com.garsanix.vr_desktop.Applications.BrowserApplication;
import com.garsanix.vr_desktop.Applications.FramedWindowApplication;
import com.garsanix.vr_desktop.LaunchActivity;

import app.bridge.FramedWindowController;
import app.download.LicenceTestBase;
import app.download.LicenseManager;
import app.download.ScreenRenderer;
import app.download.VrScene;
import app.gecko.MessageHandler;
import app.input.CursorMotionState;
import app.projection.LatLong;
import app.projection.PerspectiveProjection;
import app.projection.Point2F;
import app.touch.GlUtils;
import app.touch.SettingsStore;
import app.touch.ShaderProgram;

/**
 * A framed window opened from the launcher, handled through its frame page's messages and the
 * cursor as a user gives them.
 */
@RunWith(RobolectricTestRunner.class)
public class FramedWindowTest {
    ActivityController<LaunchActivity> launch;
    LicenseManager m;
    VrScene scene;

    /**
     * The launcher must exist after the first settle. The licence check is then awaited and a
     * second settle runs what it posted.
     */
    @Before
    public void start() throws Exception {
        // The scene's frame callbacks post themselves each frame: frames come as the test lets
        // time pass.
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        // The store holds the app's purchase: the desktop opens unlocked, with no licence prompt
        // coming over the windows under test at a time of its own.
        LicenceTestBase.holdPurchase(0);
        launch = Robolectric.buildActivity(LaunchActivity.class).setup();
        m = launch.get().controller;
        scene = m.scene;
        settle();
        assertNotNull("the start opens the launcher", m.launcher);
        LicenceTestBase.awaitLicenceCheck();
        settle();
    }

    @After
    public void stop() {
        launch.pause().stop().destroy();
    }

    /** Runs the main looper, the GL thread's queue and one frame, as the running program would. */
    void settle() {
        // Forty rounds, each of 20 ms on the main looper followed by the GL queue, so work that
        // one side posts for the other is picked up within the same settle.
        for (int i = 0; i < 40; i++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            List<Runnable> queued;
            synchronized (scene.view.pendingEvents) {
                // The queued tasks are copied and the queue is cleared under the lock, then run
                // outside it. Tasks they queue wait for the next round instead of growing the list
                // being walked.
                queued = new ArrayList<Runnable>(scene.view.pendingEvents);
                scene.view.pendingEvents.clear();
            }
            for (Runnable r : queued) r.run();
        }
        ((ScreenRenderer) scene.view.listener).renderFrame();
    }

    /** Hands a page's message to the handlers of the view that shows the page. */
    static void page(MyGeckoView view, String message) {
        // The handler list is copied because a handler may add or remove handlers while it runs.
        // The first handler that accepts ends the search, and a message no handler accepts is
        // dropped silently.
        for (MessageHandler handler : new ArrayList<MessageHandler>(view.messageHandlers)) {
            if (handler.accept(message)) return;
        }
    }

    FramedWindowApplication open(String url) {
        // The children before the launch are noted, so the new window is the one
        // FrameBufferedWindow not among them.
        List before = new ArrayList(m.trialState.getChildren());
        page(m.launcher.view.view, "Launch:" + url);
        settle();
        for (Object child : m.trialState.getChildren()) {
            if (child instanceof FrameBufferedWindow && !before.contains(child)) {
                DesktopSurface frame = (DesktopSurface) ((FrameBufferedWindow) child).getChildren().get(0);
                FramedWindowApplication app = ((FramedWindowController) frame.controller).application;
                // The two start messages are sent as the frame page would send them once loaded;
                // they are sent here because no page runs in the test.
                page(frame.view, "Page started: " + url);
                page(frame.view, "Theme started");
                return app;
            }
        }
        // Reached when the launch message added no FrameBufferedWindow.
        throw new AssertionError("no window opened");
    }

    LatLong at(PerspectiveProjection window, float x, float y) {
        return at(m, window, x, y);
    }

    /** The cursor position over point (x, y) of the window, y counted from its bottom. */
    public static LatLong at(LicenseManager m, PerspectiveProjection window, float x, float y) {
        LatLong out = new LatLong();
        // The shared target yaw and pitch are shifted by the cursor and event queue offsets only
        // for this one conversion and then restored, all under the projection lock, so the value
        // returned matches what the cursor sees while the view is offset.
        synchronized (PerspectiveProjection.lock) {
            float yaw = PerspectiveProjection.targetYaw, pitch = PerspectiveProjection.targetPitch;
            PerspectiveProjection.targetYaw = yaw + m.cursorState.offsetX + m.eventQueue.offsetX;
            PerspectiveProjection.targetPitch = pitch + m.cursorState.offsetY + m.eventQueue.offsetY;
            window.convert(new Point2F(x, y), out);
            PerspectiveProjection.targetYaw = yaw;
            PerspectiveProjection.targetPitch = pitch;
        }
        return out;
    }

    /** Where the cursor position falls on the window now. */
    Point2F where(PerspectiveProjection window, LatLong cursor) {
        // The inverse of at: the same temporary shift of the target angles, converting angles back
        // to window pixels.
        Point2F out = new Point2F();
        synchronized (PerspectiveProjection.lock) {
            float yaw = PerspectiveProjection.targetYaw, pitch = PerspectiveProjection.targetPitch;
            PerspectiveProjection.targetYaw = yaw + m.cursorState.offsetX + m.eventQueue.offsetX;
            PerspectiveProjection.targetPitch = pitch + m.cursorState.offsetY + m.eventQueue.offsetY;
            window.convert(cursor, out);
            PerspectiveProjection.targetYaw = yaw;
            PerspectiveProjection.targetPitch = pitch;
        }
        return out;
    }

    /** Each press of the cursor carries its own id while it lasts; 0 is no press. */
    int press;

    boolean cursor(int action, int buttons, LatLong where) {
        return cursor(scene, action, buttons, where);
    }

    /** The cursor, at a position, does this (action 8 hover, 4 press, 5 release) with these buttons. */
    public static boolean cursor(VrScene scene, int action, int buttons, LatLong where) {
        // The position is cloned so later changes to the caller's LatLong do not move an event
        // already sent. Event and start time are the same millisecond count, taken from nanoTime
        // divided by 1000000.
        CursorMotionState event = new CursorMotionState(where.clone());
        event.action = action;
        event.buttonState = buttons;
        event.toolMode = 1;
        event.eventTime = event.startTime = System.nanoTime() / 1000000;
        // Returns whether any node in the tree took the event.
        return scene.rootNode.onPointer(event);
    }

    /** Presses at one point, moves to another in steps and releases there. */
    void drag(LatLong from, LatLong to) {
        // Each drag takes a fresh press id. The five moves step linearly to the target: from
        // longitude 0 to 10 they land at 2, 4, 6, 8 and 10. The last move is therefore at the
        // release point.
        int id = ++press;
        cursor(4, id, from);
        for (int i = 1; i <= 5; i++) {
            cursor(2, id, new LatLong(from.longitude + (to.longitude - from.longitude) * i / 5,
                    from.latitude + (to.latitude - from.latitude) * i / 5));
        }
        cursor(5, id, to);
        settle();
    }

    float titleBarY(PerspectiveProjection window, DesktopSurface frame) {
        // The middle of the top border: for a 600 px tall window whose top border is 40 px at this
        // scale, y = 600 − 20 = 580, counted from the bottom.
        return window.height - frame.metrics.getTopHeight(frame.getScaleY(), 0) / 2f;
    }

    /**
     * Drags the window by its title bar, which its frame finds itself: the grabbed point stays
     * under the cursor from the press on, and the release ends the move.
     */
    void moveByTitleBar(PerspectiveProjection window, DesktopSurface frame) {
        float x = window.width / 2f, y = titleBarY(window, frame);
        float yaw = window.velocityYaw;
        // The target is 80 px right of and 40 px below the grabbed point, since y counts up from
        // the bottom.
        LatLong grab = at(window, x, y), target = at(window, x + 80, y - 40);
        drag(grab, target);
        // The window must have turned by more than 0.1 to follow the drag.
        assertNotEquals(yaw, window.velocityYaw, 0.1f);
        // After the move, the target angle maps back onto the grabbed point within 2 px: the
        // window moved exactly with the cursor.
        Point2F under = where(window, target);
        assertEquals(x, under.x, 2f);
        assertEquals(y, under.y, 2f);
        yaw = window.velocityYaw;
        // A move with no buttons after the release must leave velocityYaw exactly as it was.
        cursor(2, 0, grab);
        assertEquals(yaw, window.velocityYaw, 0f);
    }

    @Test
    public void cursorMovesResizesAndFramePageMaximisesTheWindow() {
        // The launcher's, a page window's and the browser's title bars move their windows.
        moveByTitleBar(m.launcher.projection, m.launcher.view);
        FramedWindowApplication app = open("https://example.org/");
        DesktopSurface frame = app.frame;
        moveByTitleBar(app.viewport, frame);
        FramedWindowApplication browser = open("com.garsanix.vr_desktop.Applications.BrowserApplication");
        moveByTitleBar(browser.viewport, browser.frame);

        // Resizing by the right border keeps the left edge in place; the content follows.
        int width = app.viewport.width, height = app.viewport.height;
        LatLong leftEdge = at(app.viewport, 0, height / 2f);
        drag(at(app.viewport, width - 1, height / 2f), at(app.viewport, width + 59, height / 2f));
        assertEquals(width + 60, app.viewport.width, 3);
        assertEquals(height, app.viewport.height);
        assertEquals(0f, where(app.viewport, leftEdge).x, 2f);
        // The content viewport is the window width minus the left and right border widths at the
        // frame's current horizontal scale.
        int borders = frame.metrics.getLeftWidth(frame.getScaleX()) + frame.metrics.getRightWidth(frame.getScaleX());
        assertEquals(app.viewport.width - borders, ((AndroidViewWindow) app.content).viewport.width);

        // It stops at the minimum size, and an inactive frame does not resize.
        width = app.viewport.width;
        // A drag far past the left edge shrinks the window only to minWidth times the display
        // density, truncated to an int.
        drag(at(app.viewport, width - 1, height / 2f), at(app.viewport, -2000, height / 2f));
        assertEquals((int) (frame.minWidth * MyGeckoView.getGlobalDisplayDensity()), app.viewport.width);
        // With the frame inactive, the same border drag must leave the width unchanged. The frame
        // is made active again for the rest of the test.
        frame.active = false;
        width = app.viewport.width;
        drag(at(app.viewport, width - 1, height / 2f), at(app.viewport, width + 100, height / 2f));
        assertEquals(width, app.viewport.width);
        frame.active = true;

        // The maximise button fills the eye facing the window's group, and restores.
        float yaw = app.viewport.velocityYaw;
        float pitch = app.viewport.velocityPitch;
        page(frame.view, "maximizeButtonPressed");
        float scale = frame.view.getScale();
        // Maximised, the content fills one eye exactly, so the window is the eye width plus both
        // borders.
        assertEquals(scene.getEyeWidth() + frame.metrics.getLeftWidth(scale) + frame.metrics.getRightWidth(scale), app.viewport.width);
        assertTrue(app.viewport.height > scene.screenHeight);
        // The window's yaw becomes the negation of the event queue's horizontal offset, which puts
        // it straight in front of the current view.
        assertEquals(-m.eventQueue.offsetX, app.viewport.velocityYaw, 0.01f);
        page(frame.view, "maximizeButtonPressed");
        // width here is the minimum width set above, which the restore must bring back along with
        // height, yaw and pitch.
        assertEquals(width, app.viewport.width);
        assertEquals(height, app.viewport.height);
        assertEquals(yaw, app.viewport.velocityYaw, 0.01f);
        assertEquals(pitch, app.viewport.velocityPitch, 0.01f);
    }

    @Test
    public void windowGoesFullscreenComesToTheFrontOnAClickAndCloses() {
        FramedWindowApplication first = open("https://example.org/");
        DesktopSurface frame = first.frame;
        int width = first.viewport.width;
        LatLong inside = at(first.viewport, width / 2f, first.viewport.height / 2f);
        // Holding both buttons on the content (a press, action 11 as the second button comes, 12
        // when one goes up) toggles fullscreen after 1.5 s; a shorter hold does nothing.
        cursor(4, ++press, inside);
        cursor(11, press, inside);
        // The 400 ms hold is ended and 2 s more pass, so the toggle would have fired by now had
        // the short hold not cancelled it.
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        cursor(12, press, inside);
        cursor(5, press, inside);
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
        assertFalse(frame.fullscreen);
        assertEquals(width, first.viewport.width);
        cursor(4, ++press, inside);
        cursor(11, press, inside);
        // 1600 ms passes the 1.5 s threshold without a release, so the toggle happens while both
        // buttons are still held.
        ShadowLooper.idleMainLooper(1600, TimeUnit.MILLISECONDS);
        assertTrue(frame.fullscreen);
        float scale = frame.view.getScale();
        assertEquals(scene.getEyeWidth() + frame.metrics.getLeftWidth(scale) + frame.metrics.getRightWidth(scale), first.viewport.width);
        // In fullscreen the input controller's screen bounds come from this window's viewport.
        assertEquals(first.viewport, scene.inputController.screenBounds.source);
        cursor(12, press, inside);
        cursor(5, press, inside);
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        // Fullscreen changed the window's size, so the centre point is computed again before the
        // second hold.
        inside = at(first.viewport, first.viewport.width / 2f, first.viewport.height / 2f);
        cursor(4, ++press, inside);
        cursor(11, press, inside);
        ShadowLooper.idleMainLooper(1600, TimeUnit.MILLISECONDS);
        cursor(5, press, inside);
        assertFalse(frame.fullscreen);
        assertEquals(width, first.viewport.width);
        // After leaving fullscreen the bounds are either gone or belong to another window.
        assertTrue(scene.inputController.screenBounds == null || scene.inputController.screenBounds.source != first.viewport);

        // The browser opens over the first; dragged aside, a click on the first brings it up.
        FramedWindowApplication second = open("com.garsanix.vr_desktop.Applications.BrowserApplication");
        List children = m.trialState.getChildren();
        // A higher index in the children list is further in front.
        assertTrue(children.indexOf(second.window) > children.indexOf(first.window));
        float x = second.viewport.width / 2f, y = titleBarY(second.viewport, second.frame);
        // The browser is dragged 400 px right by its title bar, so the left part of the first
        // window is no longer covered.
        drag(at(second.viewport, x, y), at(second.viewport, x + 400, y));
        // 100 px from the first window's left edge, a point the moved browser no longer covers.
        LatLong uncovered = at(first.viewport, 100, first.viewport.height / 2f);
        cursor(4, ++press, uncovered);
        cursor(5, press, uncovered);
        settle();
        assertTrue(children.indexOf(first.window) > children.indexOf(second.window));
        // The click moves the window to the front rather than adding it a second time.
        assertEquals(1, children.stream().filter(c -> c == first.window).count());
        // Its content took the press and the release, and the focus: a key reaches its session.
        AndroidViewWindow content = (AndroidViewWindow) first.content;
        List<Integer> actions = new ArrayList<>();
        // toPage holds the MotionEvents passed to the content's session; its last two must be the
        // down and up of this click.
        for (MotionEvent event : content.view.getSession().getPanZoomController().toPage) actions.add(event.getAction());
        assertEquals(List.of(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP), actions.subList(actions.size() - 2, actions.size()));
        launch.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        List<KeyEvent> keys = content.view.getSession().getTextInput().toPage;
        // Exactly one key reached the content's session: the key went to the focused window only.
        assertEquals(1, keys.size());
        assertEquals(KeyEvent.KEYCODE_A, keys.get(0).getKeyCode());

        // Back, after a click on the browser's page, goes back in its history.
        page(second.frame.view, "Load URL: https://example.net/");
        settle();
        // A point 40 px inside the browser's right edge lies on its page, so the click gives the
        // page the focus that Back uses.
        LatLong onPage = at(second.viewport, second.viewport.width - 40, second.viewport.height / 2f);
        cursor(4, ++press, onPage);
        cursor(5, press, onPage);
        launch.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        launch.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        settle();
        // Back returns from the loaded address to the browser's start page.
        assertEquals(BrowserApplication.startPageUrl, ((AndroidViewWindow) second.content).view.getSession().getCurrentUri());

        // The close button: the window leaves, its textures go and its sessions close.
        FrameBufferedWindow window = first.window;
        // The window owns a framebuffer before closing; afterwards both its framebuffer and its
        // texture ids must be 0.
        assertNotEquals(0, window.fbo.framebufferId);
        int contentTexture = content.textureId;
        assertTrue(content.view.getSession().isOpen());
        page(frame.view, "EnableCloseButton");
        page(frame.view, "closeWindow");
        settle();
        assertFalse(children.contains(window));
        assertNull(first.getWindow());
        assertEquals(0, window.fbo.framebufferId);
        assertEquals(0, window.fbo.textureId);
        // Checked only if a content texture was made, since 0 means none was.
        if (contentTexture != 0) assertNull(GlUtils.findTexture(contentTexture));
        assertFalse(content.view.getSession().isOpen());
        assertFalse(frame.view.getSession().isOpen());
        // The content view is detached from its parent and both sessions are closed, while the
        // browser window stays.
        assertNull(content.view.getParent());
        assertTrue(children.contains(second.window));
    }

    /**
     * A click on the window's title bar where its frame page shows a button (28 page pixels wide, 4
     * below the top) this many page pixels left of its right edge: the press and the release reach
     * the page on the button, and the page, its script run in node, sends its message to the app.
     */
    void clickFrameButton(FramedWindowApplication app, String button, float right, String message) throws Exception {
        MyGeckoView frame = app.frame.view;
        // Page pixels become window pixels by multiplying by the display density and the frame's
        // own scale.
        float scale = MyGeckoView.getGlobalDisplayDensity() * frame.getScale();
        // Aims at the button's centre: 14 is half of its 28 px width and 18 is 4 below the top
        // plus half its height. With right = 32 and scale 2 that is x = width − 92.
        LatLong point = at(app.viewport, app.viewport.width - (right + 14) * scale, app.viewport.height - 18 * scale);
        cursor(4, ++press, point);
        cursor(5, press, point);
        settle();
        List<MotionEvent> events = frame.getSession().getPanZoomController().toPage;
        MotionEvent down = events.get(events.size() - 2), up = events.get(events.size() - 1);
        assertEquals(List.of(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP), List.of(down.getAction(), up.getAction()));
        // The up event's position is converted back to page pixels, measured from the page's right
        // edge, with y from the top, to prove the click landed on the button.
        float x = (app.viewport.width - up.getX()) / scale, y = up.getY() / scale;
        assertTrue(x > right && x < right + 28 && y > 4 && y < 32);
        // The page's own script must send exactly this message for the click; it is then delivered
        // to the app as the page would deliver it.
        assertEquals(List.of(message), clickOnFramePage(frame, button));
        page(frame, message);
        settle();
    }

    /**
     * Runs the frame page's own script in a JavaScript engine (node) on a bare document, hands it
     * the messages the app sent the page, and clicks the button if it is shown: what the page sends.
     */
    static List<String> clickOnFramePage(MyGeckoView frame, String button) throws Exception {
        String html;
        try (InputStream in = frame.getContext().getAssets().open("themes/darkWindowTheme/content.html")) {
            html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // The script is the text between the page's first script tags.
        int start = html.indexOf("<script>") + "<script>".length();
        StringBuilder fromApp = new StringBuilder();
        for (JSONObject message : frame.getSession().getWebExtensionController().port.toPage) {
            // Only messages with a "message" field are replayed, each quoted as a JavaScript
            // string literal through JSONObject.quote.
            if (message.has("message")) fromApp.append(JSONObject.quote(message.optString("message"))).append(',');
        }
        // The stubbed document creates an element with an empty style the first time an id is
        // asked for, window only collects listeners, and sendToApp records texts. sent is emptied
        // after the script's setup, so only what the replayed messages and the click cause is
        // returned.
        String js = "const sent = [], elements = {}, listeners = [];\n"
                + "const document = { getElementById: id => elements[id] = elements[id] || { style: {} } };\n"
                + "const window = { addEventListener: (type, listener) => listeners.push(listener) }, sendToApp = text => sent.push(text);\n"
                + html.substring(start, html.indexOf("</script>", start))
                + "\nsent.length = 0;\nfor (const detail of [" + fromApp + "]) listeners.forEach(listener => listener({ detail }));\n"
                + "const button = elements." + button + ";\nif (button.style.display === 'block' && button.onclick) button.onclick();\n"
                + "console.log(sent.join('\\n'));\n";
        // Errors go into the same output, so a failing script shows its message in the exit-code
        // assertion.
        Process node = new ProcessBuilder("node", "-e", js).redirectErrorStream(true).start();
        String output = new String(node.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(output, 0, node.waitFor());
        // Empty output gives a list with one empty string, which cannot equal the expected single
        // message.
        return List.of(output.trim().split("\n"));
    }

    @Test
    public void theBrowsersCloseAndMaximiseButtonsTakeAClickOnItsFrame() throws Exception {
        FramedWindowApplication browser = open("com.garsanix.vr_desktop.Applications.BrowserApplication");
        DesktopSurface frame = browser.frame;
        // The frame page's content script says it started: the app shows the page its buttons.
        frame.view.getSession().getWebExtensionController().port.fromPage("Page started: " + frame.view.getSession().currentUrl);
        settle();
        int width = browser.viewport.width, height = browser.viewport.height;

        // The frame is not ready: the cursor reaches its page as mouse events.
        for (int i = 0; i < 2; i++) {
            // i = 0 maximises and i = 1 restores, both through the page's own maximise button.
            clickFrameButton(browser, "maximizeButton", 32, "maximizeButtonPressed");
            // Maximised, it is taller than the screen; the second click restores it.
            assertEquals(i == 0, browser.viewport.height > scene.screenHeight);
        }
        assertEquals(width, browser.viewport.width);
        assertEquals(height, browser.viewport.height);
        // The close button sits 4 page pixels from the right edge, as clickFrameButton positions
        // it.
        clickFrameButton(browser, "closeButton", 4, "closeWindow");
        assertFalse(m.trialState.getChildren().contains(browser.window));
        assertNull(browser.getWindow());
    }

    /** Counts the eye passes the scene asks of its windows. */
    static final class EyeCounter extends BaseComponent {
        int front, back;
        public void release() {}
        public void resize(int width, int height) {}
        public boolean drawFront(ShaderProgram shader) { front++; return false; }
        public boolean drawBack(ShaderProgram shader) { back++; return false; }
    }

    @Test
    public void vrModeSplitsTheDrawingIntoTwoEyesWithTheVrSettings() {
        FramedWindowApplication app = open("https://example.org/");
        EyeCounter eyes = new EyeCounter();
        scene.rootNode.appendChild(eyes);
        settle();
        // Outside VR no back pass is asked for, the eye is the whole screen, and both eye matrices
        // are equal.
        assertEquals(0, eyes.back);
        int screen = scene.screenWidth;
        assertEquals(screen, scene.getEyeWidth());
        assertTrue(java.util.Arrays.equals((float[]) app.viewport.getLeftMatrix().k, (float[]) app.viewport.getRightMatrix().k));

        // The VR orientation setting is stored before VR mode is turned on, so
        // refreshLookingAround applies it.
        SettingsStore.putInt(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, "Settings_General_ScreenOrientationVR");
        // As the settings page switches it (WebMessageHandler, "VR: true").
        scene.setVrMode(true);
        m.refreshLookingAround();
        eyes.front = eyes.back = 0;
        settle();
        // settle draws one frame, so one front and one back pass means each eye is drawn once.
        // Each eye gets half the screen width.
        assertEquals(screen / 2, scene.getEyeWidth());
        assertEquals(1, eyes.front);
        assertEquals(1, eyes.back);
        assertEquals(screen / 2, app.viewport.getTargetWidth());
        assertFalse(java.util.Arrays.equals((float[]) app.viewport.getLeftMatrix().k, (float[]) app.viewport.getRightMatrix().k));
        // The eyes are drawn apart by the IPD setting, and VR looks around by default.
        float ipd = SettingsStore.getFloat("Settings_VR_IPD", -0.1f);
        assertEquals(ipd, ((float[]) scene.leftLayer.k)[12], 1e-6f);
        assertEquals(-ipd, ((float[]) scene.rightLayer.k)[12], 1e-6f);
        assertTrue(scene.isAnimating());
        // The activity asks for the orientation stored for VR.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, launch.get().getRequestedOrientation());
    }
}

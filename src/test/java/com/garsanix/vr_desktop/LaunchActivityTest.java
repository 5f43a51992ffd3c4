/*
 * Starts the whole launch activity under Robolectric and checks its wiring, drawing, asset server,
 * toast queue and lifecycle. The GL shadow gives the renderer a name to read, giveSurface and
 * takeSurface play the host's surface callbacks to start and end the GL thread, and the paused
 * choreographer lets frames come only when idle advances the main looper. The asset server is
 * reached over loopback sockets on a fixed port, so get retries while it starts, and each test
 * destroys the activity, which stops the server. The second test swaps the default uncaught
 * exception handler before launch and restores it afterwards.
 */
package com.garsanix.vr_desktop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.opengl.GLES20;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowGLES20;

import app.cache.AppSupport;
import app.download.LicenseManager;
import app.download.ScreenRenderer;
import app.download.VrScene;
import app.touch.SettingsStore;
import app.touch.ToastOverlay;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LaunchActivityTest.GlDriver.class)
public class LaunchActivityTest {

    /** The host's GL driver names itself, as a device's does (Robolectric's GLES20 answers null). */
    @Implements(GLES20.class)
    public static class GlDriver extends ShadowGLES20 {
        @Implementation
        protected static String glGetString(int name) {
            return "Robolectric GL";
        }
    }

    /** The host gives the scene's view its surface at this size: the GL thread starts and draws. */
    public static void giveSurface(VrScene scene, int width, int height) {
        // The callback list is copied so callbacks that register or unregister during the loop
        // don't break the iteration; created always comes before changed.
        for (SurfaceHolder.Callback callback : new ArrayList<>(shadowOf(scene.view).getFakeSurfaceHolder().getCallbacks())) {
            callback.surfaceCreated(scene.view.getHolder());
            callback.surfaceChanged(scene.view.getHolder(), PixelFormat.RGB_565, width, height);
        }
    }

    /** The host takes the surface back: the GL thread ends. */
    public static void takeSurface(VrScene scene) {
        for (SurfaceHolder.Callback callback : new ArrayList<>(shadowOf(scene.view).getFakeSurfaceHolder().getCallbacks())) {
            callback.surfaceDestroyed(scene.view.getHolder());
        }
    }

    /** The scene's frame callbacks post themselves each frame: frames come only as the test lets time pass. */
    @Before
    public void framesFollowTheClock() {
        ShadowChoreographer.setPaused(true);
        // 16 ms per frame, so each idle(17) below passes at least one frame.
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
    }

    /**
     * The start builds the desktop, the GL thread draws, the asset server answers, toasts queue;
     * pause, resume, a configuration change, Back and destroy run as the code says.
     */
    @Test
    public void startDrawsServesAndRunsItsLifecycle() throws Exception {
        ActivityController<LaunchActivity> launch = Robolectric.buildActivity(LaunchActivity.class).setup();
        LaunchActivity activity = launch.get();
        LicenseManager c = activity.controller;
        VrScene scene = c.scene;
        // Lets the work posted during start run before the wiring is checked.
        idle(100);

        assertSame(scene, ((MyApplication) activity.getApplication()).vrManager);
        assertSame(scene.view, c.rootLayout.getChildAt(0));
        // The scene graph is pinned by identity against the controller's fields: root, its first
        // child, the event queue with the wallpaper first and the lock node, then the two render
        // passes, toast overlay and input controller.
        assertSame(c.billingListener, scene.rootNode);
        assertSame(c.cursorState, scene.rootNode.getChildren().get(0));
        assertTrue(c.cursorState.getChildren().contains(c.eventQueue));
        assertSame(c.wallpaper, c.eventQueue.getChildren().get(0));
        assertTrue(c.eventQueue.getChildren().contains(c.lockState));
        assertSame(c.trialState, scene.leftRenderPass);
        assertSame(c.premiumState, scene.rightRenderPass);
        assertSame(c.toastOverlay, scene.toastOverlay);
        assertSame(c.inputController, scene.inputController);

        // The host's part: the surface comes, then a frame is asked for.
        giveSurface(scene, 800, 480);
        ScreenRenderer renderer = (ScreenRenderer) scene.view.listener;
        // The GL thread draws on its own, so up to 100 rounds ask for a frame, advance the looper
        // past one frame and sleep, until the renderer records the 800 width.
        for (int i = 0; i < 100 && renderer.lastWidth != 800; i++) {
            scene.requestRender();
            idle(17);
            Thread.sleep(10);
        }
        assertEquals("a frame drawn by the GL thread at the surface size", 800, renderer.lastWidth);
        assertEquals(480, renderer.lastHeight);
        assertEquals("GLThread", scene.view.glThread.getName());

        byte[] shader = get("/loadingShader.txt");
        // The raw answer is checked for its status line, and body cuts off the headers before the
        // bytes are compared with the asset.
        assertTrue(new String(shader).startsWith("HTTP/1.1 200 OK"));
        assertArrayEquals(asset(activity, "loadingShader.txt"), body(shader));
        assertTrue(new String(get("/noSuchFile.txt")).startsWith("HTTP/1.1 404"));

        // A window theme page is a virtual file of the scene whose include names an asset.
        ((HashMap) scene.themeFiles.delegate).put("plain.html", "<p><include>/assets/AdServers.txt</include></p>");
        assertEquals("<p>" + AppSupport.readAssetAsString(activity, "AdServers.txt") + "</p>", new String(body(get("/plain.html?t=1"))));

        // Toasts show in turn for their time; a pause holds the queue and a resume goes on.
        ToastOverlay toasts = c.toastOverlay;
        toasts.show(1000, "first");
        toasts.show(1000, "second");
        // The first toast may take a few frames to appear, so the loop idles in 100 ms steps, up
        // to ten seconds.
        for (int i = 0; i < 100 && !"first".equals(toasts.toastView.getText().toString()); i++)
            idle(100);
        assertEquals(View.VISIBLE, toasts.toastView.getVisibility());
        assertEquals("first", toasts.toastView.getText().toString());
        launch.pause();
        assertTrue(scene.view.paused);
        // 3000 ms is well past the first toast's 1000 ms, so its staying shows the pause holds the
        // queue.
        idle(3000);
        assertEquals("first", toasts.toastView.getText().toString());
        launch.resume();
        assertFalse(scene.view.paused);
        // Its time later, frame by frame: a view's post may wait for the next frame.
        for (int i = 0; i < 62; i++)
            idle(17);
        // 62 steps of 17 ms is 1054 ms, just past the first toast's 1000 ms.
        assertEquals("second", toasts.toastView.getText().toString());
        for (int i = 0; i < 100 && toasts.current != null; i++)
            idle(100);
        assertEquals(View.GONE, toasts.toastView.getVisibility());

        SettingsStore.putInt(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, "Settings_General_ScreenOrientation");
        launch.configurationChange(new Configuration(activity.getResources().getConfiguration()));
        // The stored orientation is applied when the configuration changes.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        SettingsStore.putInt(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, "Settings_General_ScreenOrientation");

        activity.onBackPressed();
        // Back is handled by the activity and leaves it running.
        assertFalse(activity.isFinishing());

        takeSurface(scene);
        // Taking the surface ends the GL thread and clears the scene view's field.
        assertNull(scene.view.glThread);
        launch.pause().stop().destroy();
        // Destroy drops the activity's controller; c still holds it so the server can be checked
        // below.
        assertNull(activity.controller);
        assertFalse("the asset server stops at destroy", c.assetServer.active);
        assertTrue(((ServerSocket) c.assetServer.target).isClosed());
    }

    /** An exception no thread catches is reported and then goes on to the handler there was before. */
    @Test
    public void anUncaughtExceptionGoesOnToThePreviousHandler() throws Exception {
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        ArrayList<Throwable> passedOn = new ArrayList<>();
        // The recording handler is set before launch so the activity sees it as the handler in
        // place and passes exceptions on to it.
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> passedOn.add(throwable));
        try {
            ActivityController<LaunchActivity> launch = Robolectric.buildActivity(LaunchActivity.class).setup();
            get("/loadingShader.txt");    // The asset server is up, so destroy stops it
            RuntimeException crash = new RuntimeException("crash");
            // Calls whatever default handler the activity installed at start; it must pass the
            // same exception on exactly once.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            assertEquals(Arrays.asList(crash), passedOn);
            launch.pause().stop().destroy();
        } finally {
            // Restored in finally so a failed assertion doesn't leave the recording handler for
            // later tests.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    private static void idle(long ms) {
        // Advances the main looper's clock and runs what became due, which with the paused
        // choreographer also delivers frames.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** One GET over loopback; the server may still be starting. */
    private static byte[] get(String path) throws Exception {
        for (int attempt = 0; ; attempt++) {
            // Each attempt opens a new connection; a refused one throws IOException and is retried
            // every 100 ms, attempts 0 to 50, about five seconds in all.
            try (Socket socket = new Socket("127.0.0.1", 24012)) {
                OutputStream out = socket.getOutputStream();
                // The request ends with an empty line, and the reply is read until the server
                // closes the connection.
                out.write(("GET " + path + " HTTP/1.1\nHost: 127.0.0.1\n\n").getBytes());
                out.flush();
                return readAll(socket.getInputStream());
            } catch (IOException notYet) {
                if (attempt == 50) throw notYet;
                Thread.sleep(100);
            }
        }
    }

    private static byte[] body(byte[] answer) {
        String text = new String(answer, java.nio.charset.StandardCharsets.ISO_8859_1);
        // ISO-8859-1 maps each byte to one char, so the index of the first blank line is also the
        // byte offset of the body.
        return Arrays.copyOfRange(answer, text.indexOf("\n\n") + 2, answer.length);
    }

    private static byte[] asset(LaunchActivity activity, String name) throws IOException {
        return readAll(activity.getAssets().open(name));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Reads until the stream ends, in 4096-byte chunks.
        for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }
}

/*
 * Starts LaunchActivity through Robolectric's full create-start-resume setup and gives its scene a
 * surface with LaunchActivityTest's helper. It then drives about two seconds of frames by moving
 * the main looper's clock while the Choreographer is paused. Afterwards it prints the scene's size
 * and mode, the GL thread's name, the size the renderer last drew at, the window tree, and the
 * controller's toast, input, wallpaper and launcher state. The surface is taken back before the
 * activity is paused, stopped and destroyed.
 */
package com.garsanix.vr_desktop;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

import app.download.LicenseManager;
import app.download.ScreenRenderer;
import app.download.VrScene;
import app.window.Component;
import app.window.WindowGroup;
import server.AssetRequestHandler;

/**
 * The README's start example: starts the app as a launcher tap does, gives it a surface, lets it
 * run for two seconds and prints what the desktop holds. Run: mvn -B -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LaunchActivityTest.GlDriver.class)
public class StartExample {

    /** The scene's frame callbacks post themselves each frame: frames come only as the test lets time pass. */
    @Before
    public void framesFollowTheClock() {
        ShadowChoreographer.setPaused(true);
        // Each loop step below idles 17 ms, one more than this delay, so every step lets at least
        // one 16 ms frame fall due.
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
    }

    @Test
    public void start() throws Exception {
        ActivityController<LaunchActivity> launch = Robolectric.buildActivity(LaunchActivity.class).setup();
        LicenseManager controller = launch.get().controller;
        VrScene scene = controller.scene;
        LaunchActivityTest.giveSurface(scene, scene.screenWidth, scene.screenHeight);
        // 120 steps of 17 ms move the looper clock 2040 ms, and the real 2 ms sleep lets threads
        // outside the looper, such as the GL thread, run between steps.
        for (int i = 0; i < 120; i++) {
            scene.requestRender();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(17));
            Thread.sleep(2);
        }

        System.out.println("Screen " + scene.screenWidth + "x" + scene.screenHeight + (scene.isVrMode ? ", VR" : ", mono")
                + "; GL thread: " + scene.view.glThread.getName()
                + "; frame drawn at " + ((ScreenRenderer) scene.view.listener).lastWidth + "x" + ((ScreenRenderer) scene.view.listener).lastHeight);
        System.out.println("Window tree:");
        print(scene.rootNode, "  ");
        System.out.println("Toasts: " + controller.toastOverlay.queue.size() + " waiting; input: "
                + controller.inputController.getClass().getSimpleName() + "; wallpaper: " + controller.wallpaper.getClass().getSimpleName());
        System.out.println("Launcher: " + (controller.launcher == null ? "not open yet" : controller.launcher.getClass().getSimpleName())
                + "; pages from " + AssetRequestHandler.toAssetUrl(""));

        LaunchActivityTest.takeSurface(scene);
        launch.pause().stop().destroy();
    }

    /**
     * Walks the tree depth-first and indents two more spaces per level; only WindowGroup children
     * are visited, and each child is cast to Component.
     */
    private static void print(Component component, String indent) {
        System.out.println(indent + component.getClass().getSimpleName() + (component.isShown() ? "" : " (hidden)"));
        if (component instanceof WindowGroup)
            for (Object child : ((WindowGroup) component).getChildren())
                print((Component) child, indent + "  ");
    }
}

/*
 * Runs a Linux session end to end under Robolectric, with a real Xvfb linked from the host and the
 * proot binary copied into the app's bin folder, against a small guest image whose boot script
 * speaks the control channel. installImage resets LinuxApplication's statics and the settings,
 * picks a free X display number and lays out the image. Each test launches through the launcher
 * page and polls with await, which idles the main looper, then checks what the session changed:
 * host files, the X display (read by a python Xlib probe) and the stored settings. endSession
 * destroys any guest and Xvfb processes still running and takes back the scene's surface when a
 * test gave one.
 */
package app.deploy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.garsanix.GeckoView.MyGeckoView;
import com.garsanix.vr_desktop.Applications.AppsTestBase;
import com.garsanix.vr_desktop.Applications.Linux.LinuxApplication;
import com.garsanix.vr_desktop.Applications.SettingsApplication;
import com.garsanix.vr_desktop.LaunchActivityTest;
import com.garsanix.vr_desktop.Linux.X11.XVFB;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.billing.AppUtils;
import app.cache.AppSupport;
import app.desktop.input.NomXWindow;
import app.desktop.input.XvfbWindow;
import app.touch.SettingsStore;
import app.window.AndroidViewWindow;
import app.window.WindowGroup;

import nom.vrd.R;

import util.Preconditions;

/**
 * The Linux session in safe mode, from the launcher's Linux entry with an installed image: an Xvfb
 * display (Debian's xvfb) and a guest run by proot (Debian's, through stubs/native/proot) whose
 * /GarsaNix/boot.sh speaks the control channel.
 */
@RunWith(RobolectricTestRunner.class)
public class LinuxSessionTest extends AppsTestBase {
    // The guest: says Ready, opens its input, says Ok; then passes on /GarsaNix/unproot when it
    // exists, asks for fullscreen once and ends on "shutdown", or dies at once when /GarsaNix/crash exists.
    static final String BOOT = "#!/bin/sh\n"
            + "exec 4>/GarsaNix/clientOut\n"
            + "echo Ready >&4\n"
            + "exec 3</GarsaNix/clientIn\n"
            + "echo Ok >&4\n"
            + "[ -e /GarsaNix/crash ] && exit 1\n"
            + "[ -e /GarsaNix/unproot ] && cat /GarsaNix/unproot >&4\n"
            + "echo fullscreen >&4\n"
            + "while read line <&3; do [ \"$line\" = shutdown ] && exit 0; done\n";

    /**
     * The guest's root folder under the app's files dir; installImage fills it, and the tests read
     * back files that the guest or the host wrote into it.
     */
    File image;
    /**
     * Set by openLinux only, so it stays null in tests that never call it, and endSession then
     * skips its cleanup.
     */
    LinuxApplication linux;
    /** Whether the test gave the scene its surface, for GL frames. */
    boolean surface;

    /**
     * Runs before every test, because each test gets a new application while statics and Xvfb lock
     * files persist across tests in this JVM.
     */
    @Before
    public void installImage() throws Exception {
        // LinuxApplication keeps its instance and these launch gates in statics that outlive a
        // test; clearing them lets this test's launch start afresh.
        LinuxApplication.instance = null;
        LinuxApplication.retryAfterNanos = 0;
        LinuxApplication.disabled = false;
        // The preferences outlive a test's application (SettingsStore keeps them in a static).
        SettingsStore.prefs.edit().remove("Last linux launch crashed").commit();
        // With the image marked deployed and safe mode on, the launch uses an XvfbWindow (the
        // default mode gives a NomXWindow, as the last test checks); audio and the dialog are
        // switched off so neither stands in the way.
        SettingsStore.putBoolean("Linux image deployed", true);
        SettingsStore.putBoolean("Settings_Linux_SafeMode", true);
        SettingsStore.putBoolean("Settings_Linux_Audio", false);
        SettingsStore.putBoolean("Should show phantom process killing dialog", false);
        // Must run before getLibDir, getBinDir and getTmpDir are used, here and in the tests.
        AppUtils.init(controller.get());
        // The Xvfb display takes the next number: one that no X server on this machine holds.
        while (new File("/tmp/.X" + app.server.XServer.instanceCounter + "-lock").exists()) app.server.XServer.instanceCounter++;
        // Robolectric's application has no folder of native libraries.
        controller.get().getApplicationInfo().nativeLibraryDir = AppUtils.getLibDir();
        File bin = new File(AppUtils.getBinDir());
        bin.mkdirs();
        // The link has to be deleted first because Files.createSymbolicLink throws when the path
        // already exists, as it does after an earlier test.
        Files.deleteIfExists(new File(bin, "Xvfb").toPath());
        Files.createSymbolicLink(new File(bin, "Xvfb").toPath(), new File("/usr/bin/Xvfb").toPath());
        Files.copy(new File("stubs/native/proot").toPath(), new File(bin, "proot").toPath(), StandardCopyOption.REPLACE_EXISTING);
        new File(bin, "proot").setExecutable(true);
        image = new File(controller.get().getFilesDir(), "DebianBookworm");
        new File(image, "GarsaNix").mkdirs();
        new File(image, "etc").mkdirs();
        new File(image, "root").mkdirs();
        // The guest's C library, which the hosts blocking watches (Robolectric's device is armeabi-v7a).
        new File(image, "lib/arm-linux-gnueabihf").mkdirs();
        new File(image, "lib/arm-linux-gnueabihf/libc.so.6").createNewFile();
        // The first test checks that this line is carried into the image's host list.
        Files.write(new File(image, "etc/hosts").toPath(), "127.0.0.1 localhost\n".getBytes(StandardCharsets.UTF_8));
        File boot = new File(image, "GarsaNix/boot.sh");
        Files.write(boot.toPath(), BOOT.getBytes(StandardCharsets.UTF_8));
        // The guest execs this script directly, so it must be executable.
        boot.setExecutable(true);
    }

    @After
    public void endSession() {
        // The surface goes back first, because it is needed even when the test never opened Linux.
        if (surface) LaunchActivityTest.takeSurface(lm.scene);
        if (linux == null) return;
        // Both processes are destroyed so that no guest or X server from this test holds a display
        // or files into the next one.
        if (linux.process != null) linux.process.destroy();
        if (linux.windowServer instanceof XVFB && ((XVFB) linux.windowServer).process != null) ((XVFB) linux.windowServer).process.destroy();
    }

    /**
     * Polls up to 2000 times with 5 ms sleeps (at least 10 s plus idle time), idling the main
     * looper each pass so the session's posted work runs. It also asks for a GL frame when a
     * surface was given, and fails with the label if the condition never holds.
     */
    private void await(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 2000 && !condition.getAsBoolean(); i++) {
            if (surface) lm.scene.requestRender();
            idle();
            Thread.sleep(5);
        }
        assertTrue(what, condition.getAsBoolean());
    }

    private void openLinux() throws InterruptedException {
        // The launch sets LinuxApplication.instance while the message is handled, so it can be
        // read right after.
        send(lm.launcher.view.view, "Launch:com.garsanix.vr_desktop.Applications.Linux.LinuxApplication");
        linux = LinuxApplication.instance;
        assertNotNull(linux);
        // The guest said Ready and Ok.
        await("guest Ok", () -> linux.fullscreen && linux.clientInFd != 0);
    }

    private static void mouse(View view, int action) {
        // Aims at the view's centre with the mouse source and the primary action button, the way
        // Android reports a physical mouse button as a generic motion event.
        MotionEvent event = MotionEvent.obtain(0, 0, action, view.getWidth() / 2f, view.getHeight() / 2f, 0);
        event.setSource(InputDevice.SOURCE_MOUSE);
        event.setActionButton(MotionEvent.BUTTON_PRIMARY);
        view.dispatchGenericMotionEvent(event);
    }

    /** Waits until X keycode 38 and Button1 are as "key button" says (1 down, 0 up) on the display. */
    private static void awaitX(int display, String state) {
        // Up to 50 passes of 20 ms of idling, about a second, before the assertion reports the
        // last state read.
        for (int i = 0; i < 50 && !state.equals(xState(display)); i++) idle(20);
        assertEquals(state, xState(display));
    }

    /**
     * Opens the display in a python3 process through libX11. It prints bit 6 of keymap byte 4,
     * which is keycode 38 (38 = 4 × 8 + 6), and bit 8 of the pointer mask, which is Button1Mask.
     * So "1 0" means the key is down and the button is up. The host needs python3 and libX11.
     */
    private static String xState(int display) {
        try {
            Process p = new ProcessBuilder("python3", "-c", "import ctypes as c;x=c.CDLL('libX11.so.6');"
                    + "x.XOpenDisplay.restype=c.c_void_p;x.XDefaultRootWindow.restype=c.c_ulong;"
                    + "d=c.c_void_p(x.XOpenDisplay(b':" + display + "'));k=c.create_string_buffer(32);x.XQueryKeymap(d,k);"
                    + "w=c.c_ulong();i=c.c_int();m=c.c_uint();r=c.byref(i);"
                    + "x.XQueryPointer(d,c.c_ulong(x.XDefaultRootWindow(d)),c.byref(w),c.byref(w),r,r,r,r,c.byref(m));"
                    + "print(k.raw[4]>>6&1,m.value>>8&1)").start();
            // Reads stdout to the end, which waits for python to exit; trim drops the newline
            // after print.
            return new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        } catch (java.io.IOException e) {
            // An unchecked error, so the polling loops can call this without declaring
            // IOException.
            throw new AssertionError(e);
        }
    }

    @Test
    public void theGuestRunsTakesInputAndShutsDownWithItsWindow() throws Exception {
        // The guest asks for a host command whose environment value holds "=".
        File bus = new File(image, "bus");
        // Each field is base64 and the arguments are joined by "_", which base64 never uses, so
        // the "=" in the environment value and the spaces in the command pass through whole. The
        // boot script copies this line onto the control channel.
        Files.write(new File(image, "GarsaNix/unproot").toPath(), ("unproot " + Preconditions.toBase64("BUS=unix:path=/run/bus") + " "
                + Preconditions.toBase64("sh") + "_" + Preconditions.toBase64("-c") + "_" + Preconditions.toBase64("printf %s \"$BUS\" >" + bus) + "\n").getBytes(StandardCharsets.UTF_8));
        openLinux();
        // In safe mode the content is the Xvfb window; the cast fails fast if the launch picked
        // another kind.
        XvfbWindow window = (XvfbWindow) linux.content;
        // The host ran sh -c with BUS set, so the file holds exactly the value only if the
        // environment entry survived its "=" intact.
        await("unproot command", () -> "unix:path=/run/bus".equals(AppSupport.readFileAsString(bus.getPath())));
        // The guest's "fullscreen" turned the window fullscreen.
        await("fullscreen", () -> linux.frame.fullscreen);
        // The hosts list went into the image.
        assertTrue(new String(Files.readAllBytes(new File(image, "etc/manrs").toPath()), StandardCharsets.UTF_8).contains("127.0.0.1 localhost"));
        // Xvfb writes its screen where the window reads its frames.
        await("frame buffer", () -> new File(AppUtils.getTmpDir() + "/Xvfb" + window.displayNumber + "/Xvfb_screen0").exists());

        // A pointer move on the window reaches the X display.
        window.queueEvent(3, 40, 30, 0, 0);
        // The native mouse location is refreshed on every pass before X and Y are read; without
        // the update, the reads would not reflect the queued move.
        await("pointer at 40,30", () -> {
            XVFB.nativeUpdateMouseLocation(window.displayNumber, 0);
            return XVFB.nativeGetMouseX(window.displayNumber) == 40 && XVFB.nativeGetMouseY(window.displayNumber) == 30;
        });

        // A click and a key (A: scan code 30, X keycode 38) reach the X display, where Android delivers them.
        View pointer = controller.get().findViewById(R.id.pointerEventsHandlingView);
        mouse(pointer, MotionEvent.ACTION_BUTTON_PRESS);
        controller.get().dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, 0, 0, 0, 30));
        // Both the button and the key are pressed before the single wait, so "1 1" proves each
        // reached the display.
        awaitX(window.displayNumber, "1 1");
        mouse(pointer, MotionEvent.ACTION_BUTTON_RELEASE);
        controller.get().dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A, 0, 0, 0, 30));
        // "0 0" proves both releases arrived, not just the presses.
        awaitX(window.displayNumber, "0 0");

        // Sharpening switched on in the settings page reaches the open window.
        send(lm.launcher.view.view, "Launch:com.garsanix.vr_desktop.Applications.SettingsApplication");
        // It sends the opposite of the window's current value, so the assertion cannot pass on a
        // value that was already equal.
        send(SettingsApplication.instance.view.view, "Sharpen: " + !window.sharpenEnabled);
        assertEquals(SettingsApplication.isSharpenEnabled(), window.sharpenEnabled);

        // Closing the window tells the guest to shut down; it ends, and no crash is reported.
        linux.close();
        // On exit the session clears both the process and the static instance; waiting on both
        // shows the exit path ran to its end.
        await("guest ended", () -> linux.process == null && LinuxApplication.instance == null);
        // The default is true and installImage removed the key, so this passes only if the session
        // stored false on a clean exit.
        assertFalse(SettingsStore.getBoolean("Last linux launch crashed", true));
        // The window's input thread ends and its frame callback is gone.
        ((Thread) window.input.inputThread).join(2000);
        assertFalse(((Thread) window.input.inputThread).isAlive());
        // The callback must leave the scene's listeners, or the scene would keep calling into a
        // closed window.
        assertFalse(lm.scene.modeListeners.contains(window.input.callback));
    }

    @Test
    public void aGuestThatDiesShowsTheCrashDialog() throws Exception {
        // With this file present, the boot script exits with status 1 right after Ok and never
        // reaches the fullscreen request or the read loop.
        new File(image, "GarsaNix/crash").createNewFile();
        openLinux();
        await("guest ended", () -> linux.process == null && LinuxApplication.instance == null);
        // The crash is recorded, then its dialog is built on the Linux thread.
        await("crash recorded", () -> SettingsStore.getBoolean("Last linux launch crashed", false));
        await("crash dialog shown", () -> {
            boolean shown = false;
            // The child lists are copied because send idles the main looper, which can add windows
            // while the loop walks them.
            for (Object window : new java.util.ArrayList<Object>(lm.scene.leftRenderPass.getChildren())) {
                if (!(window instanceof WindowGroup)) continue;
                for (Object part : new java.util.ArrayList<Object>(((WindowGroup) window).getChildren())) {
                    if (!(part instanceof AndroidViewWindow)) continue;
                    MyGeckoView view = ((AndroidViewWindow) part).view;
                    // Each page is told it started, so that it receives its script; a page whose
                    // script sets the crash title is the dialog.
                    send(view, "Prompt started");
                    shown |= scripts(view).contains("document.title = `Linux crashed`");
                }
            }
            return shown;
        });
    }

    @Test
    public void aWindowClosedBeforeItsGuestStartedGivesWayToANewOne() throws Exception {
        // The in-app X server's window starts its guest on its first GL frame: with no surface, none comes.
        SettingsStore.putBoolean("Settings_Linux_SafeMode", false);
        send(lm.launcher.view.view, "Launch:com.garsanix.vr_desktop.Applications.Linux.LinuxApplication");
        LinuxApplication first = LinuxApplication.instance;
        first.close();
        send(lm.launcher.view.view, "Launch:com.garsanix.vr_desktop.Applications.Linux.LinuxApplication");
        // A second launch after closing must build a new instance, not hand back the closed one.
        assertNotSame(first, LinuxApplication.instance);
        assertFalse(LinuxApplication.instance.closed);
        // The linux field stays null in this test, so endSession will not clean up; the instance
        // is closed here instead.
        LinuxApplication.instance.close();
    }

    @Test
    @Config(shadows = LaunchActivityTest.GlDriver.class)
    public void inTheDefaultModeTheGuestStartsOnceTheFirstXFrameKnowsTheScreenSize() throws Exception {
        SettingsStore.putBoolean("Settings_Linux_SafeMode", false);
        // Makes await request renders and makes endSession take the surface back.
        surface = true;
        // The surface has the scene's own size, so the first frame has a screen size to give the X
        // server.
        LaunchActivityTest.giveSurface(lm.scene, lm.scene.screenWidth, lm.scene.screenHeight);
        // The in-app X server's window; its first GL frame sets the X screen size and starts the guest.
        openLinux();
        assertTrue(linux.content instanceof NomXWindow);
        // The size is no longer pending, so the first frame set it before the guest started, which
        // openLinux already waited for.
        assertFalse(((NomXWindow) linux.content).initialSizePending);

        // Closing the window tells the guest to shut down; it ends without a crash.
        linux.close();
        await("guest ended", () -> linux.process == null && LinuxApplication.instance == null);
        assertFalse(SettingsStore.getBoolean("Last linux launch crashed", true));
    }
}

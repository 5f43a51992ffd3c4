/*
 * Runs the whole program under Robolectric for input tests. startProgram clears static state that
 * can outlive a previous test, picks a free TCP port and stores it as the remote cursor port,
 * pauses Choreographer so frames come only as the test advances the clock, marks the app as
 * bought, launches LaunchActivity, and keeps handles to the scene controller, the input controller
 * and the pointer view. Subclasses build events with event and touch, dispatch them, and call idle
 * to run frames. idle also records every toast text seen, so tests can check for toasts that have
 * already gone. stopProgram closes the cursor server's connection and tears the activity down.
 */
package app.input;

import android.content.Context;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;

import com.garsanix.GeckoView.MyGeckoView;
import com.garsanix.vr_desktop.Applications.ExitApplication;
import com.garsanix.vr_desktop.Applications.SettingsApplication;
import com.garsanix.vr_desktop.LaunchActivity;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

import app.download.LicenceTestBase;
import app.download.LicenseManager;
import app.projection.LatLong;
import app.touch.ShaderProgram;
import app.window.BaseComponent;
import app.window.BaseWindowGroup;
import app.gecko.WebExtensionMessaging;
import app.touch.NamedSlot;
import app.touch.SettingsStore;

import nom.vrd.R;

/**
 * Starts the program as a user does, with the remote cursor's TCP port set to a free port of this
 * machine, and feeds input events where Android delivers them: the activity's key dispatch and the
 * pointer events view.
 */
public abstract class InputTestBase {
    protected ActivityController<LaunchActivity> controller;
    protected LicenseManager lm;
    protected InputController ic;
    protected View pointerView;
    protected int tcpPort;
    /**
     * Each distinct toast text in the order it was first seen; it is never cleared during a test,
     * so a toast shown early still counts at the end.
     */
    protected final List<String> toasts = new ArrayList<>();

    @Before
    public void startProgram() throws Exception {
        // These statics are not reset by a new activity. Clearing them makes this launch create
        // its own runtime, messaging state and application instances instead of reusing those of
        // an earlier test.
        MyGeckoView.runtime = null;
        WebExtensionMessaging.messagingReady = false;
        WebExtensionMessaging.webExtension = null;
        ExitApplication.instance = null;
        SettingsApplication.instance = null;
        // Port 0 asks the system for any free port. The probe is closed at once so the program can
        // bind that port itself.
        try (ServerSocket probe = new ServerSocket(0)) {
            tcpPort = probe.getLocalPort();
        }
        // Drops the store's cached preferences, so the program reads the port written next instead
        // of values cached by an earlier test.
        SettingsStore.prefs = null;
        // commit writes synchronously, so the port is stored before the activity starts and reads
        // it.
        RuntimeEnvironment.getApplication().getSharedPreferences("nom.vrd_preferences", Context.MODE_PRIVATE)
                .edit().putInt("Settings_Remote_Cursor_TCP_Port", tcpPort).commit();
        // Frames come as the test advances the clock; the scene's frame callbacks post themselves
        // again every frame, as on a device.
        ShadowChoreographer.setPaused(true);
        // The 16 ms frame delay matches the 16 ms step of idle(), so each idle() call gives the
        // scene about one frame.
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        // The store holds the app's purchase: the desktop opens unlocked, with no licence prompt
        // coming over the windows under test at a time of its own.
        LicenceTestBase.holdPurchase(0);
        // setup takes the activity through create, start and resume, as a launch by the user does.
        controller = Robolectric.buildActivity(LaunchActivity.class).setup();
        lm = controller.get().getController();
        // The cursor is centred on each of the first frames (CursorCenteringTask).
        idle(40);


        ic = lm.inputController;
        pointerView = controller.get().findViewById(R.id.pointerEventsHandlingView);
    }

    @After
    public void stopProgram() {
        // These fields may still be null if startProgram failed partway; the checks let cleanup
        // run anyway.
        if (ic != null) {
            // Closes the remote cursor server's connection before the activity goes, so a client a
            // test left open is not still connected to it.
            ic.cursorTcpServer.stopConnection(true);
        }
        if (controller != null) {
            // Destroy stops the asset server; no idling after it (the process would be ended).
            controller.pause().stop().destroy();
        }
    }

    /** One frame: the main looper and the scene's frame tasks run; the toasts queued are noted. */
    protected void idle() {
        // Reading the toasts before and after the frame catches one that was queued earlier and
        // one queued during the frame, even if the frame also moves or dismisses it.
        noteToasts();
        ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
        noteToasts();
    }

    /**
     * The overlay's current toast and its queue are both read. Empty slots and texts already
     * recorded are skipped, so a toast seen over many frames is listed once. Without a
     * LicenseManager yet there is nothing to read.
     */
    private void noteToasts() {
        if (lm == null) {
            return;
        }
        // current and the queue are read together under the queue's lock, so both come from one
        // state as long as the overlay also changes them under that lock.
        synchronized (lm.toastOverlay.queue) {
            List<Object> slots = new ArrayList<>();
            slots.add(lm.toastOverlay.current);
            slots.addAll(lm.toastOverlay.queue);
            for (Object slot : slots) {
                String text = slot == null ? null : ((NamedSlot) slot).name;
                if (text != null && !toasts.contains(text)) {
                    toasts.add(text);
                }
            }
        }
    }

    /**
     * Runs that many frames of 16 ms each; for example, idle(40) covers 640 ms of clock time.
     */
    protected void idle(int frames) {
        for (int i = 0; i < frames; i++) {
            idle();
        }
    }

    /**
     * A window in front of every other in the scene's window tree: it takes each cursor event
     * that reaches it, and the keys while it has the focus.
     */
    protected static final class RecordingWindow extends BaseComponent {
        /**
         * The action codes of the cursor events received, in order of arrival; tests clear it
         * between gestures.
         */
        public final List<Integer> actions = new ArrayList<>();
        public final List<Integer> keys = new ArrayList<>();
        /**
         * Combined with &= on each event, so a single event with non-LatLong coordinates makes it
         * false for good.
         */
        public boolean anglesOnly = true;

        @Override
        public boolean onPointer(CursorMotionState event) {
            actions.add(event.action);
            anglesOnly &= event.coordinates instanceof LatLong;
            // Returning true takes the event, so nothing behind this window receives it.
            return true;
        }

        @Override
        public boolean onMotionEvent(KeyEventHolder holder) {
            keys.add(holder.keyCode);
            return true;
        }

        @Override
        public void release() {
        }

        @Override
        public void resize(int width, int height) {
        }

        @Override
        public boolean drawFront(ShaderProgram shader) {
            // Draws nothing: the window is only there to receive events.
            return false;
        }

        @Override
        public boolean drawBack(ShaderProgram shader) {
            return false;
        }
    }

    /**
     * The window is added to the scene's root group, which is what puts it in front of the others
     * for cursor events and key focus.
     */
    protected RecordingWindow openWindow() {
        RecordingWindow window = new RecordingWindow();
        ((BaseWindowGroup) lm.scene.rootNode).addChild(window, true);
        return window;
    }


    /** A pointer event as a device of the given source sends it. */
    protected static MotionEvent event(int source, int action, float x, float y) {
        // Down time and event time are both now, so each call makes a one-event gesture of its
        // own.
        long now = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties props = new MotionEvent.PointerProperties();
        props.id = 0;
        // Sources other than stylus and mouse, including a relative mouse, get a finger tool type.
        props.toolType = source == InputDevice.SOURCE_STYLUS ? MotionEvent.TOOL_TYPE_STYLUS
                : source == InputDevice.SOURCE_MOUSE ? MotionEvent.TOOL_TYPE_MOUSE : MotionEvent.TOOL_TYPE_FINGER;
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.x = x;
        coords.y = y;
        // Pressure and size are 1 so the contact looks like a real touch, not an empty one.
        coords.pressure = 1;
        coords.size = 1;
        // Each kind of device has its own id, as on a device (the mouse tracker remembers mice by id).
        return MotionEvent.obtain(now, now, action, 1, new MotionEvent.PointerProperties[]{props},
                new MotionEvent.PointerCoords[]{coords}, 0, 0, 1, 1, source & 0xff00, 0, source, 0);
    }

    /** A touch event with one pointer per (x, y) pair. */
    protected static MotionEvent touch(long downTime, int action, float... xy) {
        // Pointers are taken from consecutive pairs and a trailing odd value is ignored. Ids are
        // 0, 1, ... in pair order, so the second pair is the pointer index 1 that SECOND_DOWN and
        // SECOND_UP refer to.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // downTime comes from the caller so every event of one gesture shares it, while the event
        // time is the current clock.
        return MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, n, props, coords, 0, 0, 1, 1,
                InputDevice.SOURCE_TOUCHSCREEN & 0xff00, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);

    }
}

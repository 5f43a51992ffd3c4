/*
 * Drives the started program through every input path a user has: mouse hover, buttons and wheel,
 * captured relative moves, touchscreen taps, two-finger taps and scrolls, the corner hold that
 * switches touch modes, a cancelled gesture, a stylus, a gamepad button and the volume keys. It
 * then checks the cursor position and the cursor action codes that a RecordingWindow in front
 * collects. Each helper builds synthetic MotionEvents, dispatches them into the pointer view kept
 * by InputTestBase, and then advances frames with idle. The cursor's handling runs on the main
 * looper and on frame callbacks, so an assertion made before idling would see stale state. Each
 * test starts from a fresh program set up by the base class.
 */
package app.input;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * Mouse, touchscreen, stylus and keys from the program's start: each drives the cursor, whose
 * events (CursorMotionState actions: 1 scroll, 3 move, 4/5 primary down/up, 6/7 secondary
 * down/up) reach the window in front of it.
 */
@RunWith(RobolectricTestRunner.class)
public class InputTest extends InputTestBase {

    /**
     * Half of the eye width, not of the whole screen width, so the point lies inside the area the
     * cursor moves in even when VR mode splits the screen into two eyes.
     */
    private float centerX() {
        return lm.scene.getEyeWidth() / 2f;
    }

    private float centerY() {
        return lm.scene.screenHeight / 2f;
    }

    /**
     * The primary button is set as the action button, so press and release events say which button
     * changed. Five frames then let the cursor's queued work reach the window before the next
     * event or assertion.
     */
    private void mouse(int action, float x, float y) {
        MotionEvent event = event(InputDevice.SOURCE_MOUSE, action, x, y);
        event.setActionButton(MotionEvent.BUTTON_PRIMARY);
        pointerView.dispatchGenericMotionEvent(event);
        idle(5);
    }

    /**
     * Built by hand rather than through event() because the wheel needs an AXIS_VSCROLL value; 1
     * is one notch. The device id is taken from the source the same way as in event(), so the
     * mouse tracker sees the same mouse that hovered and clicked.
     */
    private void wheel(float x, float y) {
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.x = x;
        coords.y = y;
        coords.setAxisValue(MotionEvent.AXIS_VSCROLL, 1f);
        MotionEvent.PointerProperties mouse = new MotionEvent.PointerProperties();
        mouse.toolType = MotionEvent.TOOL_TYPE_MOUSE;
        long now = SystemClock.uptimeMillis();
        pointerView.dispatchGenericMotionEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_SCROLL, 1,
                new MotionEvent.PointerProperties[]{mouse}, new MotionEvent.PointerCoords[]{coords},
                0, 0, 1, 1, InputDevice.SOURCE_MOUSE & 0xff00, 0, InputDevice.SOURCE_MOUSE, 0));
        // The longest wait of the mouse helpers: the scroll has sixty frames to be handled before
        // the window's actions are checked.
        idle(60);
    }

    @Test
    public void mouseMovesClicksAndScrollsOnAWindowAndTheCursorHidesWhenIdle() {
        RecordingWindow window = openWindow();
        // The cursor must follow the hover to within 1.5 pixels of the pointer's x, 12 pixels
        // right of centre.
        mouse(MotionEvent.ACTION_HOVER_MOVE, centerX() + 12, centerY());
        assertEquals(centerX() + 12, ic.pointerController.position.x, 1.5f);
        mouse(MotionEvent.ACTION_BUTTON_PRESS, centerX() + 12, centerY());
        mouse(MotionEvent.ACTION_BUTTON_RELEASE, centerX() + 12, centerY());
        wheel(centerX() + 12, centerY());
        // Only membership is checked, not order: 3 comes from the hover, 4 and 5 from the press
        // and release, 1 from the wheel.
        assertTrue(window.actions.toString(), window.actions.containsAll(Arrays.asList(3, 4, 5, 1)));
        // Stays true only if every event reaching the window carried its position as LatLong
        // angles rather than pixels.
        assertTrue(window.anglesOnly);

        // Captured (relative) moves go by their deltas: right and down, y counting from the bottom.
        float x0 = ic.pointerController.position.x;
        float y0 = ic.pointerController.position.y;
        // A relative source carries deltas (5 right, 3 down) instead of a position; receiving one
        // is what marks the mouse tracker captured.
        pointerView.dispatchGenericMotionEvent(event(InputDevice.SOURCE_MOUSE_RELATIVE, MotionEvent.ACTION_MOVE, 5, 3));
        idle(5);
        assertTrue(ic.mouseTracker.captured);
        assertEquals(x0 + 5, ic.pointerController.position.x, 0.01f);
        assertEquals(y0 - 3, ic.pointerController.position.y, 0.01f);

        assertTrue(ic.cursorVisible);
        // Sixteen seconds of main-looper time with no input must be enough for the cursor to hide;
        // any later hover brings it back.
        ShadowLooper.idleMainLooper(16, TimeUnit.SECONDS);
        assertFalse(ic.cursorVisible);
        mouse(MotionEvent.ACTION_HOVER_MOVE, centerX(), centerY());
        assertTrue(ic.cursorVisible);
    }

    /**
     * Both events carry the same downTime so they form one gesture. The 50 ms gap keeps the touch
     * a short tap rather than a hold.
     */
    private void tap(float x, float y) {
        long down = SystemClock.uptimeMillis();
        pointerView.dispatchTouchEvent(touch(down, MotionEvent.ACTION_DOWN, x, y));
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        pointerView.dispatchTouchEvent(touch(down, MotionEvent.ACTION_UP, x, y));
        idle(30);
    }

    /**
     * The pointer index is packed above ACTION_POINTER_INDEX_SHIFT (8), so this is 5 | 256 = 261:
     * pointer 1 going down. SECOND_UP is 6 | 256 = 262.
     */
    private static final int SECOND_DOWN = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
    private static final int SECOND_UP = MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);

    /**
     * The second finger sits 40 px to the right of the first. It goes down after the first and up
     * before it, as Android reports two fingers.
     */
    private void twoFingerTap(float x, float y) {
        long down = SystemClock.uptimeMillis();
        pointerView.dispatchTouchEvent(touch(down, MotionEvent.ACTION_DOWN, x, y));
        pointerView.dispatchTouchEvent(touch(down, SECOND_DOWN, x, y, x + 40, y));
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        pointerView.dispatchTouchEvent(touch(down, SECOND_UP, x, y, x + 40, y));
        pointerView.dispatchTouchEvent(touch(down, MotionEvent.ACTION_UP, x, y));
        idle(30);
    }

    /**
     * Both fingers move down 8 px every 16 ms for five steps, 40 px in all. The final up events
     * use y + 40, so they agree with the last move.
     */
    private void twoFingerScroll(float x, float y) {
        long down = SystemClock.uptimeMillis();
        pointerView.dispatchTouchEvent(touch(down, MotionEvent.ACTION_DOWN, x, y));
        pointerView.dispatchTouchEvent(touch(down, SECOND_DOWN, x, y, x + 40, y));
        for (int i = 1; i <= 5; i++) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            pointerView.dispatchTouchEvent(touch(down, MotionEvent.ACTION_MOVE, x, y + 8 * i, x + 40, y + 8 * i));
        }
        pointerView.dispatchTouchEvent(touch(down, SECOND_UP, x, y + 40, x + 40, y + 40));
        pointerView.dispatchTouchEvent(touch(down, MotionEvent.ACTION_UP, x, y + 40));
        idle(60);
    }

    /**
     * (3, 3) lies inside the top left corner. Forty frames of 16 ms hold the finger for about 640
     * ms, longer than the 500 ms the switch needs.
     */
    private void holdCorner() {
        long down = SystemClock.uptimeMillis();
        pointerView.dispatchTouchEvent(touch(down, MotionEvent.ACTION_DOWN, 3, 3));
        idle(40);
        pointerView.dispatchTouchEvent(touch(down, MotionEvent.ACTION_UP, 3, 3));
        idle(40);
    }

    @Test
    public void touchTapsAndScrollsInBothModesAndTheCornerSwitchesThem() {
        RecordingWindow window = openWindow();
        // Touch mode (the start's mode) puts the cursor under the finger.
        assertTrue(ic.touchController.tapToClickEnabled);
        tap(centerX() - 30, centerY());
        assertEquals(centerX() - 30, ic.pointerController.position.x, 1.5f);
        // Two rounds check every gesture in both modes: round 0 runs in touch mode and ends by
        // switching to the virtual mouse, and round 1 runs there and switches back. Hence the
        // assertion below expects tapToClickEnabled only after round 1.
        for (int round = 0; round < 2; round++) {
            window.actions.clear();
            tap(centerX(), centerY());
            // The round number and the recorded actions go into the message, so a failure shows
            // which mode lost which event.
            assertTrue(round + " " + window.actions, window.actions.containsAll(Arrays.asList(4, 5)));
            window.actions.clear();
            twoFingerTap(centerX(), centerY());
            assertTrue(round + " " + window.actions, window.actions.containsAll(Arrays.asList(6, 7)));
            window.actions.clear();
            twoFingerScroll(centerX(), centerY());
            assertTrue(round + " " + window.actions, window.actions.contains(1));
            // A 500 ms hold in the top left corner switches to the virtual mouse and back.
            holdCorner();
            assertEquals(round == 1, ic.touchController.tapToClickEnabled);
        }
        // Toasts last only a short time, so the base class's running record of every text seen is
        // what is checked here.
        assertTrue(toasts.toString(), toasts.containsAll(Arrays.asList("Virtual mouse mode enabled", "Touch mode enabled")));

        // The virtual mouse moves the cursor by the finger's way, not to the finger.
        holdCorner();
        float x1 = ic.pointerController.position.x;
        long down = SystemClock.uptimeMillis();
        // The finger starts at x = 10 and moves right in ten 6 px steps to x = 70. In touch mode
        // the cursor would jump to x = 10. Only a gain of more than 5 px is required, so any
        // motion factor in the virtual mouse passes.
        pointerView.dispatchTouchEvent(touch(down, MotionEvent.ACTION_DOWN, 10, 100));
        for (int i = 1; i <= 10; i++) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            pointerView.dispatchTouchEvent(touch(down, MotionEvent.ACTION_MOVE, 10 + 6 * i, 100));
        }
        pointerView.dispatchTouchEvent(touch(down, MotionEvent.ACTION_UP, 70, 100));
        idle(30);
        assertTrue(x1 + " -> " + ic.pointerController.position.x, ic.pointerController.position.x > x1 + 5);


        // VR mode is set on the scene directly. The corner hold must then refuse touch mode, leave
        // tapToClickEnabled false and say why in a toast.
        lm.scene.isVrMode = true;
        holdCorner();
        assertFalse(ic.touchController.tapToClickEnabled);
        assertTrue(toasts.toString(), toasts.contains("Touch mode is not supported in VR"));
    }

    @Test
    public void aTouchTheSystemCancelsLeavesNoFingerDown() {
        RecordingWindow window = openWindow();
        long down = SystemClock.uptimeMillis();
        // Two fingers go down and the system cancels the gesture before either lifts, so the input
        // controller never sees an up for them.
        pointerView.dispatchTouchEvent(touch(down, MotionEvent.ACTION_DOWN, centerX(), centerY()));
        pointerView.dispatchTouchEvent(touch(down, SECOND_DOWN, centerX(), centerY(), centerX() + 40, centerY()));
        pointerView.dispatchTouchEvent(touch(down, MotionEvent.ACTION_CANCEL, centerX(), centerY(), centerX() + 40, centerY()));
        idle(30);
        // The next two-finger tap is a secondary click, not a three-finger drag.
        window.actions.clear();
        twoFingerTap(centerX(), centerY());
        assertTrue(window.actions.toString(), window.actions.containsAll(Arrays.asList(6, 7)));
        // Action 9 must not appear: fingers left counted from the cancelled gesture would turn the
        // two new fingers into a larger gesture.
        assertFalse(window.actions.toString(), window.actions.contains(9));
    }

    @Test
    public void stylusClicksWhereItTouchesAndKeysClickChangeTheVolumeAndReachTheWindow() {
        RecordingWindow window = openWindow();
        // A stylus touch moves the cursor to where the pen touches and clicks there: the position
        // is checked to within 1.5 px and the click as actions 4 and 5.
        pointerView.dispatchTouchEvent(event(InputDevice.SOURCE_STYLUS, MotionEvent.ACTION_DOWN, centerX() + 20, centerY()));
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        pointerView.dispatchTouchEvent(event(InputDevice.SOURCE_STYLUS, MotionEvent.ACTION_UP, centerX() + 20, centerY()));
        idle(10);
        assertEquals(centerX() + 20, ic.pointerController.position.x, 1.5f);
        assertEquals(4, ic.inputMode);
        assertTrue(window.actions.toString(), window.actions.containsAll(Arrays.asList(4, 5)));

        window.actions.clear();
        // Gamepad button A, pressed and released, gives the same primary down and up at the cursor
        // as a mouse click.
        controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A));
        idle(5);
        controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A));
        idle(5);
        assertTrue(window.actions.toString(), window.actions.containsAll(Arrays.asList(4, 5)));

        AudioManager audio = (AudioManager) controller.get().getSystemService(Context.AUDIO_SERVICE);
        // The volume is first set to 5 so one step down is measurable and cannot be clamped at
        // zero. It is read back rather than assumed, since the stream may cap the value it was
        // given.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);

        // Volume down must be consumed by the activity (dispatch returns true), and not passed on
        // to the window as a key.
        assertTrue(controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN));
        idle(10);
        assertEquals(volume - 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(toasts.toString(), toasts.contains("Volume down"));

        // Other keys go to the window that took the last press.
        controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        // The A key follows the gamepad press above, so the window that took that press receives
        // it.
        assertTrue(window.keys.toString(), window.keys.contains(KeyEvent.KEYCODE_A));
    }
}

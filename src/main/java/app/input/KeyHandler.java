/*
 * Intercepts cursor-button and volume keys while the virtual cursor is locked. Cursor keys become
 * show and hide calls on the cursor, spaced at least 40 ms apart by posting reusable KeyEventTask
 * instances on the frame dispatcher. Volume keys adjust volume through RemoteActions. Every other
 * key, and every key while the cursor is unlocked, returns false so the caller can pass it on.
 */
package app.input;

import android.os.SystemClock;

import app.touch.FrameDispatcher;

public final class KeyHandler {
    public final VirtualCursor pointer;
    /**
     * Uptime of the last accepted cursor key, moved 40 ms ahead for each postponed one.
     */
    public long lastKeyRepeatTime;

    /**
     * volumeUpHeld and volumeDownHeld are set and cleared by the volume press and release tasks
     * after they dispatch.
     */
    public boolean volumeUpHeld;

    public final KeyEventTask volumeDownReleaseTask;
    public final KeyEventTask volumeUpPressTask;
    public final KeyEventTask cursorDownTask;
    public final KeyEventTask cursorUpTask;
    public final FrameDispatcher mainHandler;
    public final RemoteActions scrollListener;

    public boolean volumeDownHeld;

    public final KeyEventTask volumeDownPressTask = new KeyEventTask(this, 1);
    public final KeyEventTask volumeUpReleaseTask = new KeyEventTask(this, 4);

    public KeyHandler(VirtualCursor pointer, FrameDispatcher mainHandler, RemoteActions scrollListener) {
        // created but never stored
        new KeyEventTask(this, 0);
        this.cursorDownTask = new KeyEventTask(this, 5);
        this.cursorUpTask = new KeyEventTask(this, 6);
        this.volumeDownReleaseTask = new KeyEventTask(this, 2);
        this.volumeUpPressTask = new KeyEventTask(this, 3);
        this.pointer = pointer;
        this.mainHandler = mainHandler;
        this.scrollListener = scrollListener;
    }

    public final boolean dispatchKey(int action, int keyCode, int repeatCount, boolean ctrlDown, boolean shiftDown, boolean isVolumeKey) {
        // Cursor keys are KEYCODE_HEADSETHOOK (79), BUTTON_2 (189), BUTTON_L1 (102) and BUTTON_A
        // (96). Volume up also covers MEDIA_FAST_FORWARD (90), and volume down covers MEDIA_REWIND
        // (89).
        boolean isCursorKey = keyCode == 79 || keyCode == 189 || keyCode == 102 || keyCode == 96;
        boolean isVolumeUp = keyCode == 24 || keyCode == 90;
        boolean isVolumeDown = keyCode == 25 || keyCode == 89;
        boolean isVolumeKeyAny = isVolumeUp | isVolumeDown;
        int hotkey;
        if (pointer.locked && (isCursorKey || isVolumeKeyAny)) {
            RemoteActions remote = scrollListener;
            if (isCursorKey) {
                // Auto-repeats of a cursor key are consumed without acting.
                if (repeatCount > 0) {
                    return true;
                }
                // keep presses at least 40 ms apart, postponing ones that come too soon
                long now = SystemClock.uptimeMillis();
                // For example, with a last time of 1000, a press at 1010 is delayed: the time
                // becomes 1040 and the action is posted 30 ms later. A press at 1100 runs at once
                // and sets the time to 1100.
                boolean delayed = now - lastKeyRepeatTime < 40;
                if (!delayed) {
                    lastKeyRepeatTime = now;
                } else {
                    lastKeyRepeatTime = lastKeyRepeatTime + 40;
                }
                // ACTION_DOWN (0) shows the cursor and ACTION_UP (1) hides it, either now or
                // through the posted task.
                if (action == 0) {
                    if (delayed) {
                        mainHandler.postDelayed(
                                cursorDownTask, "handleKeyEvent sendCursorDownTask", lastKeyRepeatTime - now);
                    } else {
                        pointer.show();
                    }
                } else if (action == 1) {
                    if (delayed) {
                        mainHandler.postDelayed(
                                cursorUpTask, "handleKeyEvent sendCursorUpTask", lastKeyRepeatTime - now);
                    } else {
                        pointer.hide();
                    }
                }
                return true;
            }
            if (repeatCount > 0) {
                return true;
            }
            // With isVolumeKey false the volume key is left to the caller; handleKeyEvent and
            // KeyEventTask both pass true.
            if (!isVolumeKey) {
                return false;
            }
            // Volume changes by one step per press; the release is consumed with no action.
            if (action == 0) {
                if (isVolumeUp) {
                    remote.adjustVolume(1);
                } else if (isVolumeDown) {
                    remote.adjustVolume(-1);
                }
            }
            return true;
        }
        // the hotkey is determined but not acted on
        if (ctrlDown && shiftDown) {
            if (keyCode == 48) {
                hotkey = 8;
            } else if (keyCode == 61) {
                hotkey = 7;
            } else {
                hotkey = 1;
            }
        } else if (ctrlDown) {
            if (keyCode == 46) {
                hotkey = 6;
            } else if (keyCode == 48) {
                hotkey = 4;
            } else if (keyCode == 51) {
                hotkey = 5;
            } else if (keyCode == 61) {
                hotkey = 3;
            } else {
                hotkey = 1;
            }
        } else if (keyCode == 111) {
            hotkey = 2;
        } else {
            hotkey = 1;
        }
        return false;
    }
}

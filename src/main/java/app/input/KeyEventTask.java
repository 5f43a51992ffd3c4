/*
 * Runnable that replays one key action on a KeyHandler, chosen by taskType. Type 0 sends a
 * KEYCODE_HEADSETHOOK (79) release. Types 1 to 4 send volume down (25) or volume up (24) press and
 * release, recording the held flag after dispatching. Type 5 shows the cursor and any other value
 * hides it.
 */
package app.input;

public final class KeyEventTask implements Runnable {
    public final int taskType;
    public final KeyHandler keyHandler;

    public KeyEventTask(KeyHandler keyHandler, int taskType) {
        this.taskType = taskType;
        this.keyHandler = keyHandler;
    }

    @Override
    public final void run() {
        KeyHandler handler = this.keyHandler;
        switch (taskType) {
            case 0:
                handler.dispatchKey(1, 79, 0, false, false, false);
                break;
            case 1:
                // Passing true as the last argument lets dispatchKey act on these volume keys
                // instead of returning false.
                handler.dispatchKey(0, 25, 0, false, false, true);
                handler.volumeDownHeld = true;
                break;
            case 2:
                handler.dispatchKey(1, 25, 0, false, false, true);
                handler.volumeDownHeld = false;
                break;
            case 3:
                handler.dispatchKey(0, 24, 0, false, false, true);
                handler.volumeUpHeld = true;
                break;
            case 4:
                handler.dispatchKey(1, 24, 0, false, false, true);
                handler.volumeUpHeld = false;
                break;
            case 5:
                handler.pointer.show();
                break;
            default:
                handler.pointer.hide();
                break;
        }
    }
}

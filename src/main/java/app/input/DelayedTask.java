/*
 * Runs one of two deferred actions on the InputController, chosen by mode. Mode 0 releases pointer
 * capture on API level 26 and later, records when idling began and clears the pending-release
 * flag; any other mode hides the mouse cursor and refreshes its visibility.
 */
package app.input;

import android.os.Build;

public final class DelayedTask implements Runnable {
    public final InputController owner;
    public final int mode;

    public DelayedTask(InputController owner, int mode) {
        this.owner = owner;
        this.mode = mode;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                if (Build.VERSION.SDK_INT >= 26) {
                    this.owner.host.container.releasePointerCapture();
                }
                this.owner.idleSince = System.currentTimeMillis();
                this.owner.releaseScheduled = false;
                return;
            default:
                this.owner.mouseVisible = false;
                this.owner.updateCursorVisibility();
                return;
        }
    }
}

/*
 * Preference listener that DesktopWindow registers twice: kind 0, for the fullscreen setting,
 * resyncs cursor mode through toggleFullScreen without haptics, and any other kind, used for
 * pointer capture, only stops panning and disarms the pan timer.
 */
package app.desktop.input;

import app.touch.PrefListener;

public final class ModeCallback implements PrefListener {
    public final int kind;
    public final DesktopWindow window;

    public ModeCallback(DesktopWindow window, int kind) {
        this.kind = kind;
        this.window = window;
    }

    @Override
    public final void execute() {
        int kind = this.kind;
        DesktopWindow window = this.window;
        switch (kind) {
            case 0:
                window.toggleFullScreen(false);
                return;
            default:
                window.isPanning = false;
                window.pendingToggleTime = -1L;
                return;
        }
    }
}

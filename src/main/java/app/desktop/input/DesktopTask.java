/*
 * Runnable that performs one of five deferred actions on a DesktopWindow, chosen by the kind given
 * at construction: flip the application's fullscreen flag, fold a scroll step into the saved
 * vertical scroll factor, reset scrolling and schedule a redraw kick, play haptic feedback, or
 * request a redraw. DesktopWindow builds kind 0 for its long-press detector, kind 3 for delayed
 * haptics and kind 4 as the scroll kick, and the dispatcher runs them later.
 */
package app.desktop.input;

import app.download.VrScene;
import app.touch.SettingsStore;

import com.garsanix.vr_desktop.Applications.FramedWindowApplication;

public final class DesktopTask implements Runnable {
    public final int kind;
    public final DesktopWindow window;

    public DesktopTask(DesktopWindow owner, int kind) {
        this.kind = kind;
        this.window = owner;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        DesktopWindow window = this.window;
        switch (kind) {
            case 0:
                FramedWindowApplication app = window.app;
                app.setFullscreen(!app.frame.fullscreen);
                window.toggleFullScreen(true);
                return;
            case 1:
                var scrollDelta = window.scrollDelta;
                // For example a step of 0.25 gives a factor of 4, which replaces and persists the
                // current factor only if it is larger.
                if (scrollDelta < 1.0F) {
                    // keep the largest inverse of a scroll step below 1
                    float factor = 1 / scrollDelta;
                    if (factor > window.verticalScrollFactor) {
                        window.verticalScrollFactor = factor;
                        SettingsStore.putFloat("LinuxApplicationWindow verticalScrollFactor", factor);
                    }
                }
                window.scrollDelta = 0.0F;
                return;
            case 2:
                window.scrollOffset = 0.0F;
                window.scrollPending = false;
                if (window.scrollKickTask == null) {
                    // Created once and reused, so each reset reposts the same kind-4 task, which
                    // only sets redrawRequested.
                    window.scrollKickTask = new DesktopTask(window, 4);
                }
                VrScene.dispatcher.postDelayed(window.scrollKickTask, "scrollingKickStart", 500L);
                return;
            case 3:
                window.host.container.performHapticFeedback(8);
                return;
            default:
                window.redrawRequested = true;
                return;
        }
    }
}

/*
 * Per-frame DeployListener with two roles picked by the constructor used. Built with a NomXWindow
 * and a VrScene, each onResume detects view size changes, reruns the window's resize task,
 * schedules renders and drives the cursorState countdown that keeps frames requested and
 * periodically wakes the X11 thread. Built with an EglBaseImpl, each onResume posts one
 * MultiRoleTask, created once for its XvfbWindow, onto the input looper thread.
 */
package app.desktop.input;

import androidx.lifecycle.MultiRoleTask;

import com.garsanix.vr_desktop.Linux.X11.NomX;

import app.billing.EglBaseImpl;
import app.download.DeployListener;
import app.download.VrScene;
import app.touch.LooperThread;

public final class FrameCallback implements DeployListener {
    public final int kind;
    public final Object owner;
    public final Object task;

    public FrameCallback(EglBaseImpl  task) {
        kind = 1;
        owner = task;
        var window = (XvfbWindow) task.window;
        this.task = new MultiRoleTask(window,25);
    }

    public FrameCallback(NomXWindow window, VrScene vrScene) {
        this.kind = 0;
        this.owner = window;
        this.task = vrScene;
    }


    @Override
    public final void onResume() {
        switch (this.kind) {
            case 0:
                NomXWindow window = (NomXWindow) this.owner;
                var host = (VrScene) this.task;
                if (window.lastWidth != window.view.getWidth() || window.lastHeight != window.view.getHeight()) {
                    window.lastWidth = window.view.getWidth();
                    window.lastHeight = window.view.getHeight();
                    // A size change runs resizeTask through the dispatcher, then once more
                    // directly while the first size is pending, otherwise again after 600 ms.
                    VrScene.dispatcher.runNow(window.resizeTask);
                    if (window.initialSizePending) {
                        window.resizeTask.run();
                    } else {
                        VrScene.dispatcher.postDelayed(window.resizeTask, "setDimensionsChangedTask", 600L);
                    }
                    window.scheduleRender(true);
                }

                // Counts down every frame. While it is positive, renders keep being requested.
                // Once it is negative, the X11 thread is notified on every tenth frame (-10, -20, ...).
                --window.cursorState;
                var flag = window.eventCount != 0;
                // && binds tighter, so customRenderEnabled alone suffices; otherwise the loading
                // animation must be shown and the screen must need a redraw or events be queued.
                if (window.customRenderEnabled || window.loadingAnimationShown && (NomX.shouldRedraw(window.screenIndex) || flag)) {
                    window.scheduleRender(false);
                }

                // SettingsCallback sets cursorState to 2: the next frame decrements it to 1 and
                // requests a render, and the frame after reaches 0 and only sets pendingRedraw.
                if (window.cursorState > 0) {
                    host.requestRender();
                } else {
                    window.pendingRedraw = true;
                }

                if (window.cursorState < 0 && window.cursorState % 10 == 0) {
                    NomX.notifyX11Thread();
                }
                return;
            default:
                // The same task object is posted on every frame.
                LooperThread e = (LooperThread) ((EglBaseImpl) this.owner).inputThread;
                e.post((Runnable) this.task);

        }
    }


}

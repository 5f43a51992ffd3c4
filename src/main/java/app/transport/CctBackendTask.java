/*
 * One class serves three callback roles, each casting the shared target to the type that role
 * needs. As a choice listener it either runs a Runnable or, after recording an optional opt-out,
 * switches the license manager's scene into VR mode. As a cursor filter it turns resolved pointer
 * actions into desktop window events, carrying fractional scroll and motion over so only whole
 * steps are queued. As a Gecko value listener it returns an already installed messaging extension
 * or starts installing the built-in one.
 */
package app.transport;

import app.bridge.ChoiceListener;
import app.desktop.input.DesktopTask;
import app.desktop.input.DesktopWindow;
import app.input.CursorEventFilter;
import app.input.CursorMotionState;
import app.projection.Point2F;
import app.download.LicenseManager;
import app.download.TaggedHolder;
import app.download.VrScene;
import app.touch.AppLog;
import app.touch.SettingsStore;
import app.tasks.ToolModeResolver;
import java.util.List;
import org.mozilla.geckoview.GeckoResult;
import org.mozilla.geckoview.GeckoRuntime;
import org.mozilla.geckoview.WebExtension;

public final class CctBackendTask implements GeckoResult.OnValueListener, ChoiceListener, CursorEventFilter {

    // Selects which of the callback bodies below this instance runs.
    public final int kind;
    /**
     * Cast per callback: Runnable or TaggedHolder in onChoice, DesktopWindow in accept,
     * GeckoRuntime in onValue, so kind and target must be paired to match.
     */
    public final Object target;

    public CctBackendTask(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onChoice(String choice) {
        // Only kind 11 runs the target; every other kind takes the prompt-answer path.
        switch (this.kind) {
            case 11:
                ((Runnable) this.target).run();
                return;
            default:
                TaggedHolder taggedHolder = (TaggedHolder) this.target;
                // Only this exact answer persists the opt-out; any other answer still goes on to
                // VR mode.
                if (choice.equals("DON'T REMIND ME")) {
                    SettingsStore.putBoolean("Should show connect input device dialog", false);
                }
                // VR mode, which the settings page asked for, starts once the prompt is answered.
                ((LicenseManager) taggedHolder.extra).scene.setVrMode(true);
                ((LicenseManager) taggedHolder.extra).refreshLookingAround();
                return;
        }
    }

    @Override
    public final boolean accept(CursorMotionState motionState) {
        // With only a default branch, every kind takes the desktop path and the method always
        // returns true.
        switch (this.kind) {
            default:
                DesktopWindow desktopWindow = (DesktopWindow) this.target;
                // Codes 0 and 1–2 handle scroll and motion, 3–7 queue one fixed event each, 8–11
                // handle full screen; any other code queues nothing.
                switch (ToolModeResolver.resolve(motionState.action)) {
                    case 0:
                        float scroll = motionState.scroll;
                        desktopWindow.scrollDelta += Math.abs(scroll);
                        if (desktopWindow.scrollFactorTask == null) {
                            // Created once and reused, so the immediate run and the 250 ms delayed
                            // run share one task object.
                            desktopWindow.scrollFactorTask = new DesktopTask(desktopWindow, 1);
                        }
                        VrScene.dispatcher.runNow(desktopWindow.scrollFactorTask);
                        VrScene.dispatcher.postDelayed(desktopWindow.scrollFactorTask,
                                "calculateMouseVerticalScrollFactor", 250L);

                        float scrollFactor = desktopWindow.verticalScrollFactor;
                        // A factor above 10 is reset to 1, both in memory and in settings, so the
                        // stored value is also overwritten.
                        if (scrollFactor > 10) {
                            scrollFactor = 1.0f;
                            desktopWindow.verticalScrollFactor = 1.0f;
                            SettingsStore.putFloat("LinuxApplicationWindow verticalScrollFactor", 1.0f);
                        }
                        // A change of direction drops the leftover fraction, e.g. offset 0.6 then
                        // scroll -0.3 restarts from 0; since signum(0) is 0, a zero scroll also
                        // clears a nonzero offset.
                        if (Math.signum(desktopWindow.scrollOffset) != Math.signum(scroll)) {
                            desktopWindow.scrollOffset = 0.0f;
                        }
                        // The first scroll after a redraw request is seeded with ±1 so it yields a
                        // step at once: scroll 0.2 at factor 1 gives offset 1.2 and one step.
                        if (!(desktopWindow.scrollPending) & (desktopWindow.redrawRequested)) {
                            desktopWindow.scrollOffset = Math.signum(scroll);
                            desktopWindow.scrollPending = true;
                            desktopWindow.redrawRequested = false;
                        }

                        desktopWindow.scrollOffset += scroll * scrollFactor;
                        // The cast truncates toward zero: 2.7 queues 2 steps and keeps 0.7, while
                        // -1.4 queues -1 and keeps -0.4.
                        int scrollSteps = (int) desktopWindow.scrollOffset;
                        if (scrollSteps != 0) {
                            desktopWindow.queueEvent(4, scrollSteps, 0, 0, 0);
                            desktopWindow.scrollOffset -= scrollSteps;
                            if (desktopWindow.scrollResetTask == null) {
                                // Created lazily like the factor task; each queued step runs it
                                // now and re-posts it for 150 ms.
                                desktopWindow.scrollResetTask = new DesktopTask(desktopWindow, 2);
                            }
                            VrScene.dispatcher.runNow(desktopWindow.scrollResetTask);
                            VrScene.dispatcher.postDelayed(desktopWindow.scrollResetTask, "scrollingBrakes", 150L);
                        }
                        break;
                    case 3:
                        desktopWindow.queueEvent(1, 1, 0, 0, 0);
                        break;
                    case 4:
                        desktopWindow.queueEvent(2, 1, 0, 0, 0);
                        break;
                    case 5:
                        desktopWindow.queueEvent(1, 3, 0, 0, 0);
                        break;
                    case 6:
                        desktopWindow.queueEvent(2, 3, 0, 0, 0);
                        break;
                    case 7:
                        desktopWindow.queueEvent(7, 0, 0, 0, 0);
                        break;
                    case 8:
                    case 10:
                        desktopWindow.longPressDetector.scheduleFullScreen();
                        break;
                    case 9:
                    case 11:
                        // Modes 9 and 11 post the long-press owner, which must be a Runnable, to
                        // run after 500 ms.
                        VrScene.dispatcher.postDelayed((Runnable) desktopWindow.longPressDetector.owner,
                                "removeToggleFullScreenTask", 500L);
                        break;
                    case 1:
                    case 2:
                        float scaleX = desktopWindow.frameSource.getPixelScaleX();
                        float scaleY = desktopWindow.frameSource.getPixelScaleY();
                        // Scaled deltas accumulate and only whole pixels move: dx 0.4 at scale 2
                        // gives 0.8 and no move, then another 0.4 gives 1.6, moves 1 and keeps
                        // 0.6.
                        desktopWindow.pointerScaleX += motionState.dx * scaleX;
                        desktopWindow.pointerScaleY += motionState.dy * scaleY;
                        int moveX = (int) desktopWindow.pointerScaleX;
                        int moveY = (int) desktopWindow.pointerScaleY;
                        desktopWindow.pointerScaleX -= moveX;
                        desktopWindow.pointerScaleY -= moveY;
                        // A zero move is dropped while panning (sendZeroMotion, a mouse setting of
                        // another version, is never on here). In every other case an event is queued.
                        if (desktopWindow.isPanning) {
                            if (moveX == 0 && moveY == 0) break;
                        }

                        // The absolute position is scaled and truncated with the same factors and
                        // sent alongside the relative move.
                        Point2F coordinates = (Point2F) motionState.coordinates;
                        desktopWindow.queueEvent(3, (int) (coordinates.x * scaleX),
                                (int) (coordinates.y * scaleY), moveX, moveY);

                        break;
                }
                return true;
        }
    }


    @Override
    public final GeckoResult onValue(Object extensions) {
        GeckoRuntime geckoRuntime = (GeckoRuntime) this.target;
        // The value must be a list of WebExtension; an empty list goes straight to installing.
        for (WebExtension webExtension : (List<WebExtension>) extensions) {
            // Both the id and the exact version "1.0" must match; any other version falls through
            // to installing the built-in copy.
            if (webExtension.id.equals("messaging@example.com") && webExtension.metaData.version.equals("1.0")) {
                AppLog.error("sdf", "Extension FOUND!!!!!!!!!!!");
                return GeckoResult.fromValue(webExtension);
            }
        }
        // Returning the install result lets the caller's chain continue with the installed
        // extension instead of a found one.
        return geckoRuntime.getWebExtensionController().installBuiltIn("resource://android/assets/messaging/");
    }
}

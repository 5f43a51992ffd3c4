/*
 * Handles a dialog choice and a cursor event from the VR view. onChoice reads target and argument
 * as a Linux app plus crash report, or, for id 3, as an image deployer plus scene. accept reads
 * them as an AndroidViewWindow and its GeckoView. It sorts the cursor action with
 * ToolModeResolver: four codes toggle full screen. The rest become text CursorEvent messages for
 * the page when the window is ready, or are replayed as Android MotionEvents otherwise. Hover
 * moves share one task stored on the window.
 */
package app.jobs;

import app.bridge.ChoiceListener;
import app.deploy.CrashReportListener;
import app.download.PostedTask;
import app.download.VrScene;
import app.gecko.ActionRunnable;
import app.download.ViewPoseProvider;
import app.input.CursorEventFilter;
import app.input.CursorMotionState;
import app.projection.Point2F;
import app.tasks.ToolModeResolver;
import app.touch.AppLog;
import app.touch.FrameDispatcher;
import util.Preconditions;
import app.window.AndroidViewWindow;
import app.window.CursorHoverTask;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import com.garsanix.GeckoView.MyGeckoView;
import com.garsanix.vr_desktop.Applications.Linux.DeployLinuxImage;
import com.garsanix.vr_desktop.Applications.Linux.LinuxApplication;


public final class InputEventHandler implements ChoiceListener, CursorEventFilter {
    public final int id;
    public final Object target;
    public final Object argument;

    /**
     * The fields are untyped and each method casts them, so the objects must fit the role that the
     * id and method expect or a ClassCastException follows.
     */
    public InputEventHandler(int id, Object target, Object argument) {
        this.id = id;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final void onChoice(String str) {
        if (id != 3) {
            LinuxApplication linuxApplication = (LinuxApplication) target;
            String report = (String) argument;
            linuxApplication.getClass();
            // Only the exact, case-sensitive choice Send submits the report; any other choice is
            // ignored.
            if (str.equals("Send")) {
                Preconditions.sendPending("Q3Jhc2g", report, false, false, new CrashReportListener(linuxApplication, 2));
                return;
            }
            return;
        }
        DeployLinuxImage deployLinuxImage = (DeployLinuxImage) target;
        VrScene vrScene = (VrScene) argument;
        deployLinuxImage.getClass();
        AppLog.error("sdf", "Prompt action: " + str);
        // The chosen action runs on a new thread in the deployer's thread group, not on the
        // caller's thread.
        new Thread(deployLinuxImage.threadGroup, new ActionRunnable(deployLinuxImage, str, vrScene, 2), "contactMirrorsThread").start();
    }

    @Override
    public final boolean accept(CursorMotionState cursorMotionState) {
        AndroidViewWindow androidViewWindow = (AndroidViewWindow) this.target;
        View myGeckoView = (MyGeckoView) this.argument;
        androidViewWindow.getClass();
        int indexOf = ToolModeResolver.resolve(cursorMotionState.action);
        ViewPoseProvider viewPoseProvider = androidViewWindow.queue;
        boolean z = true;
        // Resolved codes 8 and 10 schedule full screen, and 9 and 11 post the provider's owner
        // runnable with a 500 delay; both return true without touching the page.
        if (indexOf != 8 && indexOf != 10) {
            if (indexOf != 9 && indexOf != 11) {
                if (androidViewWindow.ready) {
                    int i = cursorMotionState.action;
                    Point2F point2F = (Point2F) cursorMotionState.coordinates;
                    MyGeckoView geckoView = androidViewWindow.view;
                    float scale = geckoView.getScale();
                    // Screen coordinates become page coordinates by dividing by display density
                    // times zoom: x 300 with density 2 and scale 1.5 gives 100.
                    float pageX = point2F.x / (MyGeckoView.getGlobalDisplayDensity() * scale);
                    float pageY = point2F.y / (MyGeckoView.getGlobalDisplayDensity() * scale);
                    // Raw action 3 is hover: it sends no message itself but hands the coordinates
                    // to the shared hover task.
                    if (i == 3) {
                        // The hover task and its PostedTask are built on the first hover for this
                        // window and reused afterwards.
                        if (androidViewWindow.rootWindow == null) {
                            CursorHoverTask cursorHoverTask = new CursorHoverTask(androidViewWindow);
                            androidViewWindow.cursorRunnable = cursorHoverTask;
                            androidViewWindow.rootWindow = new PostedTask(VrScene.dispatcher, cursorHoverTask, "sendHoverMessageTask", 200);
                        }
                        CursorHoverTask hoverTask = androidViewWindow.cursorRunnable;
                        hoverTask.mouseX = pageX;
                        hoverTask.mouseY = pageY;
                        androidViewWindow.rootWindow.runOnce();
                    } else {
                        // For raw action 8, a hover task whose ran flag is set runs at once
                        // through the dispatcher and the flag is cleared, with the check and reset
                        // under the task's lock.
                        if (i == 8) {
                            PostedTask postedTask = androidViewWindow.rootWindow;
                            if (postedTask != null) {
                                synchronized (postedTask) {
                                    if (postedTask.ran) {
                                        ((FrameDispatcher) postedTask.dispatcher).runNow((Runnable) postedTask.task);
                                        postedTask.ran = false;
                                    }
                                }
                            }
                        }
                        String string;
                        // The switch uses the resolved code, not the raw action; codes outside 0
                        // to 7 give no name, so nothing is sent.
                        switch (ToolModeResolver.resolve(i)) {
                            case 0:
                                string = "scroll";
                                break;
                            case 1:
                                string = "mousemove";
                                break;
                            case 2:
                                string = "mouseover";
                                break;
                            case 3:
                                string = "mousedown";
                                break;
                            case 4:
                                string = "mouseup";
                                break;
                            case 5:
                                string = "secondarydown";
                                break;
                            case 6:
                                string = "secondaryup";
                                break;
                            case 7:
                                string = "mouseleave";
                                break;
                            default:
                                string = null;
                                break;
                        }
                        if (string != null) {
                            String message = "CursorEvent," + string + "," + pageX + "," + pageY;
                            // For example, mousedown at page point 100, 50 sends
                            // CursorEvent,mousedown,100.0,50.0; raw action 1 also appends the
                            // scroll value.
                            geckoView.sendMessage(i == 1 ? message + "," + cursorMotionState.scroll : message);
                        }
                    }
                } else {
                    MotionEvent motionEvent = cursorMotionState.toMotionEvent();
                    if (motionEvent != null) {
                        int action = cursorMotionState.action;
                        // Raw actions 1, 3 and 8 go to dispatchGenericMotionEvent and all others
                        // to dispatchTouchEvent; the dispatcher's return value becomes the result.
                        if (action != 1 && action != 3 && action != 8) {
                            z = false;
                        }
                        z = z ? myGeckoView.dispatchGenericMotionEvent(motionEvent) : myGeckoView.dispatchTouchEvent(motionEvent);
                    } else {
                        // No MotionEvent could be built, so the event is reported as not handled.
                        z = false;
                    }
                }
                // Every action except hover (3) requests a redraw, in either branch; in the ready
                // branch the result stays true.
                if (cursorMotionState.action != 3) {
                    androidViewWindow.requestRedraw();
                }
                return z;
            }
            viewPoseProvider.getClass();
            VrScene.dispatcher.postDelayed((Runnable) viewPoseProvider.owner, "removeToggleFullScreenTask", 500L);
            return true;
        }
        viewPoseProvider.scheduleFullScreen();
        return true;
    }
}

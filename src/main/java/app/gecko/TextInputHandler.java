/*
 * Connects GeckoView's soft-input callbacks to the scene's keyboard controller. Show and restart
 * requests go through updateKeyboard. It exposes the session's private Editable and this view
 * through static MyGeckoView fields for the input method, then shows a keyboard app, creating it
 * on first use and placing it at the controller's event coordinates. It may show a touch-mode
 * tutorial dialog instead. Hide requests replay the last hover event and schedule a delayed hide.
 * Selection updates go into static fields shared by all views.
 */
package app.gecko;

import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.text.Editable;
import android.view.MotionEvent;
import android.view.inputmethod.CursorAnchorInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;

import app.billing.DispatchTask;
import app.bridge.ErrorDialog;
import app.download.VrScene;
import app.input.ImeStateSetter;
import app.input.KeyboardInputController;
import app.projection.LatLong;
import app.projection.PerspectiveProjection;
import app.projection.Point2F;
import app.touch.AppLog;
import app.touch.SettingsStore;

import com.garsanix.GeckoView.MyGeckoView;
import com.garsanix.vr_desktop.Applications.KeyboardApplication;
import com.garsanix.vr_desktop.Applications.PromptApplication;

import java.lang.reflect.Field;

import org.mozilla.geckoview.GeckoSession;
import org.mozilla.geckoview.SessionTextInput;

public final class TextInputHandler implements GeckoSession.TextInputDelegate {
    // Session text-input object whose Editable is exposed to the keyboard.
    public final SessionTextInput input;

    // Reference to the main view.
    public final MyGeckoView view;

    // Scene that owns the keyboard input controller.
    public final VrScene host;

    // When set to true, causes the next hide-keyboard call to be ignored.
    public boolean suppressHide;


    public TextInputHandler(SessionTextInput gInput, MyGeckoView view, VrScene focusedScene) {
        input = gInput;
        this.view = view;
        host = focusedScene;
        // The handler starts with hiding suppressed, so the first hideSoftInput after construction
        // is ignored.
        suppressHide = true;
    }

    public final void updateKeyboard(boolean show) {
        // If reflection fails, the error is only printed and the static Editable and view keep
        // whatever values they held before.
        try {
            // A little bit of reflection to make the Editable visible
            Field mEditableField = input.getClass().getDeclaredField("mEditable");
            mEditableField.setAccessible(true);
            MyGeckoView.activeEditable = (Editable)mEditableField.get(input);
            // Set the static field for access from the IME
            MyGeckoView.activeView = view;
        } catch (Exception e) {
            e.printStackTrace();
        }

        KeyboardInputController controller = host.touchInput;
        String label = view.label;
        // A pending hide blocks restartInput, which passes false, but not showSoftInput, which
        // passes true and forces the keyboard through.
        if (!controller.hideRequested || show) {
            controller.hideRequested = false;

            // Nothing more to do while a hardware QWERTY keyboard is present
            if (controller.container.getResources().getConfiguration().keyboard == Configuration.KEYBOARD_QWERTY) {
                // This early return comes after hideRequested is cleared but before the hide task
                // runs, and it also skips the reset of enabled at the end.
                return;
            }
            // runNow executes the controller's hideTask immediately, before the keyboard is set up
            // again.
            VrScene.dispatcher.runNow(controller.hideTask);

            controller.text = label;
            controller.prefixMatch = false;

            // Create the application if needed
            if(controller.application == null) {
                AppLog.error("sdf", "Creating keyboard app");
                controller.application = new KeyboardApplication(controller.host);
                controller.host.rightRenderPass.addChild(controller.application.surface, true);
                controller.application.state = new ImeStateSetter(controller);
            }

            // The projection moves only when the controller is enabled or a show is forced. A null
            // event sink fails both instanceof checks and throws from the last branch.
            if (controller.enabled || show) {
                PerspectiveProjection p = controller.application.projection;
                LatLong latLong = controller.provider.getEventSink();
                if(latLong instanceof LatLong) {
                    p.setVelocity(latLong.longitude, latLong.latitude);
                } else if(((Object) latLong) instanceof Point2F) {
                    throw new RuntimeException("Input coordinates type not implemented yet");
                } else {
                    throw new RuntimeException("Input coordinates type not implemented");
                }
            }

            // The label lets the tutorial path leave with break and skip the step that makes the
            // keyboard visible.
            keyboard: {
                // Show tutorial for switching to touch mode if enabled and not seen
                if (controller.enabled && SettingsStore.getBoolean("Should show touch mode tutorial dialog", true)) {
                    // The tutorial needs a touch already seen, a touchscreen, the setting still
                    // true, not VR mode, and tap-to-click off.
                    boolean showTouchTutorial = controller.host.inputController.touchSeen && controller.host.inputController.host.activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN); // Only devices with a touchscreen have a touch mode
                    if (showTouchTutorial && !controller.host.isVrMode && !controller.host.inputController.touchController.tapToClickEnabled) {
                        ErrorDialog prompt = new ErrorDialog(controller.host);
                        prompt.title = "Touch Mode Tutorial";
                        prompt.message = "<style>" +
                                "   img {" +
                                "       max-width: 215px;" +
                                "       width: auto;" +
                                "       height: auto;" +
                                "       margin-left: 15px;" +
                                "       vertical-align: middle;" +
                                "   }" +
                                "   .instructions {" +
                                "       display: inline-block;" +
                                "       width: 320px;" +
                                "       vertical-align: middle;" +
                                "   }" +
                                "</style>" +
                                "<div class='instructions'>" +
                                "   Using the onscreen keyboard in touch mode is easier." +
                                "<br><br>" +
                                "   To switch modes, <strong>touch and hold</strong> the <strong>upper-left corner</strong> of the screen for <strong>1 second</strong>." +
                                "<br>" +
                                "</div>" +
                                "<img src='../tutorials/images/touchMode.png'/>" +
                                "<br><br>" +
                                "Please enter touch mode to continue.";
                        prompt.richText = true;
                        prompt.setSize(622, 290);
                        prompt.closeable = false;
                        prompt.showProgress = true;
                        prompt.pinned = true;
                        PromptApplication dialog = PromptApplication.create(prompt, null);
                        DispatchTask help = new DispatchTask(controller, dialog, 11);
                        // The dialog is handed to the dispatcher inside a DispatchTask of kind 11
                        // instead of being attached directly.
                        VrScene.dispatcher.enqueue(help);
                        break keyboard;
                    }
                }
                // Show the keyboard if it is not visible yet
                if (controller.application == null || !controller.application.surface.root.visible) {
                    controller.application.surface.root.setOwnVisibility(true);
                    controller.application.surface.root.touchable = true;
                    controller.application.surface.needsRedraw = true;
                    controller.host.requestRender();
                }
            }
            // Cleared on every pass through this branch, including the tutorial path, so later
            // calls need show true to move the projection again.
            controller.enabled = false;
        }
    }

    @Override
    public final void showSoftInput(GeckoSession session) {
        updateKeyboard(true);
    }

    @Override
    public final void hideSoftInput(GeckoSession session) {
        if (suppressHide) {
            suppressHide = false;
            return;
        }

        // Uses the static activeView, which may be a different view from this handler's.
        // toMotionEvent can return null, in which case no event is replayed.
        MotionEvent event = MyGeckoView.activeView.getLastHoverEvent().toMotionEvent();
        if (event != null) {
            // Replay the last hover event
            MyGeckoView.activeView.dispatchGenericMotionEvent(event);
        }
        // Unlike the 100 ms focus-loss delay, a hide from Gecko waits 500 ms.
        host.touchInput.scheduleHide(500, view.label);
    }

    @Override
    public final void updateSelection(GeckoSession session, int selStart, int selEnd,
                                int compositionStart, int compositionEnd) {
        // Only the selection range is kept; the composition bounds are dropped, and the static
        // fields are overwritten by whichever view reports last.
        MyGeckoView.selectionStart = selStart;
        MyGeckoView.selectionEnd = selEnd;
    }

    @Override
    public final void updateExtractedText(GeckoSession session,
                                    ExtractedTextRequest request,
                                    ExtractedText text) {

    }

    @Override
    public final void updateCursorAnchorInfo(GeckoSession session, CursorAnchorInfo info) {

    }

    @Override
    public final void restartInput(GeckoSession session, int reason) {
        // Passes false so that a restart does not override a hide that is already pending.
        updateKeyboard(false);
    }
}

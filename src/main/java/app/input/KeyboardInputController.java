/*
 * Keeps keyboard state for a scene and routes key events into the scene's container view through
 * an input connection made on first use. scheduleHide posts a delayed hide task only when the
 * caller's text still fits the current text.
 */
package app.input;

import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.inputmethod.BaseInputConnection;

import androidx.lifecycle.MultiRoleTask;

import app.download.VrScene;
import app.projection.LatLong;

import com.garsanix.vr_desktop.Applications.KeyboardApplication;

public final class KeyboardInputController {

    public final LatLong pending = new LatLong();

    public final MultiRoleTask hideTask =
            new MultiRoleTask(this, 14);

    public final VrScene host;
    public final ViewGroup container;

    public InputSupplier provider = new CursorPositionProvider(this, 0);

    public KeyboardApplication application;

    public boolean hideRequested;
    public BaseInputConnection inputConnection;
    public boolean prefixMatch;
    public String text = "";
    public boolean enabled = true;

    public KeyboardInputController(VrScene context) {
        host = context;
        container = context.container;
    }

    // A null text always hides; otherwise the text must still match the current one.
    public final void scheduleHide(int delayMs, String expectedText) {
        boolean shouldHide = false;
        if (expectedText == null) {
            // Only this null path sets hideRequested.
            shouldHide = hideRequested = true;
        } else {
            // With prefixMatch either string may be a prefix of the other, so text "abc" with
            // expected "ab" hides. Without prefixMatch only an exact match hides.
            if (prefixMatch && !text.startsWith(expectedText) &&
                    !expectedText.startsWith(text)) {
            } else if (!prefixMatch && !text.equals(expectedText)) {
            } else {
                shouldHide = true;
            }
        }
        if (shouldHide) {
            VrScene.dispatcher.postDelayed(
                    hideTask, "hideKeyboardTask",
                    delayMs);
        }
    }

    public final void sendKeyEvent(KeyEvent event) {
        BaseInputConnection connection = inputConnection;
        if (connection == null) {
            // Made once on first use and reused after that; true asks for a full editor
            // connection.
            connection = new BaseInputConnection(container, true);
            inputConnection = connection;
        }
        connection.sendKeyEvent(event);
    }
}

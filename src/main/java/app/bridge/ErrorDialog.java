/*
 * Collects a prompt's content, size, buttons, flags and listeners as plain mutable fields, which
 * the caller fills in before handing the dialog to PromptApplication.create. Nothing is checked
 * here. The defaults are empty strings, zero sizes, no buttons, closeable true and every other
 * flag false. copy() gives a new dialog on the same scene with every field copied. Only the button
 * list is new; the scene and both listeners are shared.
 */
package app.bridge;

import app.download.VrScene;

import java.util.ArrayList;
import java.util.List;

/**
 * What a prompt shows and whom it answers: PromptApplication.create(dialog, owner) opens it. The
 * message is HTML; messageHeader (styles from addStyle) goes before it. Sizes are in page pixels
 * and are multiplied by the display density; a button size of 0 keeps the page's own.
 */
public final class ErrorDialog {
    public final VrScene scene;
    public String title = "";
    public String message = "";
    public String messageHeader = "";
    public boolean richText;
    public int width, height;
    public List<String> buttons = new ArrayList<>();
    public int buttonWidth, buttonHeight;
    public boolean hideButtons;
    // Hides the scene's left render pass (the desktop) while the prompt, on top, is open.
    public boolean ownsScene;
    // Set once create() has taken the scene away.
    public boolean released;
    // Whether the prompt can be closed (its frame has a close button).
    public boolean closeable = true;
    public boolean resizable;
    // Attach the prompt on top of the scene's windows.
    public boolean placement;
    public boolean pinned;
    // The prompt shows work in progress.
    public boolean showProgress;
    public int offsetX, offsetY;
    // Gets the chosen button's label.
    public ChoiceListener callback;
    // Told when the prompt is shown and when it closes.
    public AppPromptListener dismissHandler;

    public ErrorDialog(VrScene scene) {
        this.scene = scene;
    }

    public final void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** A null label adds no button. */
    public final void addButton(String label) {
        if (label != null) {
            buttons.add(label);
        }
    }

    public final void addStyle(String css) {
        // Each call appends another style element, so styles build up in call order. For example,
        // addStyle("a") then addStyle("b") leaves "<style>a</style><style>b</style>" ahead of any
        // earlier header text.
        messageHeader = messageHeader + "<style>" + css + "</style>";
    }

    /** A copy with its own button list, so later edits of this one don't reach it. */
    public final ErrorDialog copy() {
        ErrorDialog copy = new ErrorDialog(scene);
        copy.title = title;
        copy.message = message;
        copy.messageHeader = messageHeader;
        copy.richText = richText;
        copy.width = width;
        copy.height = height;
        copy.buttons = new ArrayList<>(buttons);
        copy.buttonWidth = buttonWidth;
        copy.buttonHeight = buttonHeight;
        copy.hideButtons = hideButtons;
        copy.ownsScene = ownsScene;
        // Copied as is, so a copy of a dialog that create() has already used starts out released.
        copy.released = released;
        copy.closeable = closeable;
        copy.resizable = resizable;
        copy.placement = placement;
        copy.pinned = pinned;
        copy.showProgress = showProgress;
        copy.offsetX = offsetX;
        copy.offsetY = offsetY;
        // Both listeners are shared, so a choice or a close on either dialog reaches the same
        // objects.
        copy.callback = callback;
        copy.dismissHandler = dismissHandler;
        return copy;
    }
}

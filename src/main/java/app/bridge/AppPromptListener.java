/*
 * onCancel has an empty default, so a listener that only needs the filled-in page implements just
 * onSelect.
 */
package app.bridge;

import com.garsanix.vr_desktop.Applications.PromptApplication;

/**
 * Told when a prompt (ErrorDialog.dismissHandler) has been shown with its page filled in
 * (onSelect), and when it has closed (onCancel).
 */
public interface AppPromptListener {
    void onSelect(PromptApplication prompt);

    default void onCancel(PromptApplication prompt) {
    }
}

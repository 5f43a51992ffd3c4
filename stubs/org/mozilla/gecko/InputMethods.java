// Stands in for GeckoView (org.mozilla.gecko.InputMethods): finds the input method manager.
package org.mozilla.gecko;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

public final class InputMethods {
    private InputMethods() {
    }

    public static InputMethodManager getInputMethodManager(Context context) {
        return (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
    }
}

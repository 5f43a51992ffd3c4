package app.gecko;

import com.garsanix.GeckoView.MyGeckoView;

import org.mozilla.gecko.InputMethods;
import org.mozilla.gecko.util.ThreadUtils;

/**
 * Runs one operation on a MyGeckoView, chosen by kind: 0 invalidates on the next animation frame,
 * 1 asserts the UI thread, and any other value refocuses the view.
 */
public final class ViewRunnable implements Runnable {
    // Tag indicating the kind of action this instance should carry out.
    public final int kind;

    // The view the actions of this runnable operate on.
    public final MyGeckoView view;

    /**
     * Creates a new runnable that operates on a MyGeckoView.
     *
     * @param targetGeckoView View that the code to be run should operate on.
     * @param operation Tag indicating the desired operation. Available operations: 0 to invalidate
     *                  the view; 1 to ensure it's running on the user interface thread; any other
     *                  value to refocus the view if it is focused but not the active input target.
     */
    public ViewRunnable(MyGeckoView targetGeckoView, int operation) {
        kind = operation;
        view = targetGeckoView;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                view.postInvalidateOnAnimation();
                break;
            case 1:
                ThreadUtils.assertOnUiThread();
                break;
            default:
                // Refocus the view when the input method is not attached to it.
                if(view.isFocused()) {
                    if(!InputMethods.getInputMethodManager(view.getContext()).isActive(view)) {
                        // Unfocus and refocus
                        view.refocusing = true;
                        // clearFocus reports a focus loss, so FocusChangeListener still schedules
                        // a keyboard hide. The refocusing flag is true only during this clear and
                        // request pair.
                        view.clearFocus();
                        view.requestFocus();
                        view.refocusing = false;
                    }
                }
                break;
        }
    }
}

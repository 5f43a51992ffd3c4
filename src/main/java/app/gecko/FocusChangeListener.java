package app.gecko;

import android.view.View;

import app.download.VrScene;

import com.garsanix.GeckoView.MyGeckoView;

/**
 * Schedules a keyboard hide 100 ms after the view loses focus; gaining focus does nothing. This is
 * shorter than the 500 ms delay used by hideSoftInput.
 */
public final class FocusChangeListener implements View.OnFocusChangeListener {
    // Scene whose keyboard controller is told to hide the keyboard.
    public final VrScene owner;

    // Backreference to view we are listening for focus changes on.
    public final MyGeckoView view;


    /**
     * Creates a focus-change listener that schedules hiding the keyboard when the view loses focus.
     *
     * @param listeningGeckoView MyGeckoView whose focus changes are listened for.
     * @param keyboardParent Scene whose keyboard controller hides the keyboard.
     */
    public FocusChangeListener(MyGeckoView listeningGeckoView, VrScene keyboardParent) {
        owner = keyboardParent;
        view = listeningGeckoView;
    }

    @Override
    public final void onFocusChange(View view, boolean focusedNow) {
        if (!focusedNow) {
            // Hide the keyboard after a 100 ms delay
            owner.touchInput.scheduleHide(100, this.view.label);
        }
    }
}

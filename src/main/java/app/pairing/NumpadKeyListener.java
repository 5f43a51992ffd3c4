/*
 * Handles numpad keys. Action 0 appends the pressed button's label to the numpad's output view;
 * any other action deletes the last character. Both clear any error shown on the view first, and
 * both do nothing while the numpad has no output view.
 */
package app.pairing;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.garsanix.vr_desktop.PhantomProcessKillingDisablingGuide.Numpad;

public final class NumpadKeyListener implements View.OnClickListener {
    public final int action;
    public final Numpad numpad;

    public NumpadKeyListener(Numpad numpad, int action) {
        this.action = action;
        this.numpad = numpad;
    }

    @Override
    public final void onClick(View v) {
        switch (action) {
            case 0:
                TextView output = numpad.outputView;
                if (output != null) {
                    output.setError(null);
                    String nextChar = ((Button) v).getText().toString();
                    String textInput = output.getText().toString();
                    // A "0" is dropped only when the field is empty and the mode is NUMBER. For
                    // example, typing 0 then 5 gives "5" in NUMBER mode but "05" in CODE mode.
                    if (!nextChar.equals("0") || textInput.length() != 0 || numpad.inputMode != InputMode.NUMBER) {
                        output.setText(textInput + nextChar);
                    }
                }
                return;
            default:
                TextView output2 = numpad.outputView;
                if (output2 != null) {
                    output2.setError(null);
                    String inputString = output2.getText().toString();
                    // Backspace on empty text does nothing, which avoids substring(0, -1).
                    if (inputString.length() > 0) {
                        output2.setText(inputString.substring(0, inputString.length() - 1));
                    }
                }
        }
    }
}

/*
 * Plain holder for one key event with its scan code, key code, repeat count and action.
 */
package app.input;

import android.view.KeyEvent;

public final class KeyEventHolder {
    public int scanCode;
    public int keyCode;
    public int repeatCount;
    public int action;
    public KeyEvent event;
}

package app.input;

import android.view.KeyEvent;

/**
 * Plain fields with no behavior; event stays null until assigned.
 */
public final class KeyEventHolder {
    public int action;
    public int keyCode;
    public int repeatCount;
    public int modifiers;
    public KeyEvent event;
}

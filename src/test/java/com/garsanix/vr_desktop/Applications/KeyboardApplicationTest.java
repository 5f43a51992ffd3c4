package com.garsanix.vr_desktop.Applications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.view.KeyEvent;

import com.garsanix.GeckoView.MyGeckoView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.geckoview.GeckoSession;
import org.robolectric.RobolectricTestRunner;

import app.input.KeyboardInputController;
import app.touch.SettingsStore;

/** The VR keyboard: a page's text field takes focus, then the keyboard page types into it. */
@RunWith(RobolectricTestRunner.class)
public class KeyboardApplicationTest extends AppsTestBase {

    @Test
    public void opensOnFocusAndItsCharactersKeysAndPasteReachTheField() {
        SettingsStore.putBoolean("Should show touch mode tutorial dialog", false);
        GeckoSession field = lm.launcher.view.view.getSession();
        field.getTextInput().getDelegate().showSoftInput(field);
        field.getTextInput().getDelegate().updateSelection(field, 0, 0, -1, -1);
        idle(10);

        KeyboardInputController controller = lm.scene.touchInput;
        KeyboardApplication keyboard = (KeyboardApplication) controller.application;
        assertSame(lm.scene.rightRenderPass, keyboard.surface.parent);
        // The field's page has the focus, as a click on it gives.
        lm.launcher.view.view.requestFocus();

        MyGeckoView page = keyboard.view.view;
        send(page, "Focus");
        send(page, "Char h");
        field.getTextInput().getDelegate().updateSelection(field, 1, 1, -1, -1);
        send(page, "Char i");
        assertEquals("hi", MyGeckoView.activeEditable.toString());

        // Backspace, Enter and paste reach the focused page's session, each pressed and released.
        send(page, "Key 67");
        send(page, "Key 66");
        send(page, "Special 102");
        List<KeyEvent> keys = field.getTextInput().toPage;
        assertEquals(6, keys.size());
        assertEquals(KeyEvent.KEYCODE_DEL, keys.get(0).getKeyCode());
        assertEquals(KeyEvent.ACTION_UP, keys.get(1).getAction());
        assertEquals(KeyEvent.KEYCODE_ENTER, keys.get(2).getKeyCode());
        assertEquals(KeyEvent.KEYCODE_V, keys.get(4).getKeyCode());
        assertEquals(KeyEvent.META_CTRL_ON, keys.get(5).getMetaState() & KeyEvent.META_CTRL_ON);
    }
}

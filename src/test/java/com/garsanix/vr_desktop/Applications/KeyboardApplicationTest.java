/*
 * Drives the VR keyboard the way the engine and the keyboard page do: a session's text input
 * delegate reports a focused field, which brings up the keyboard application, and the keyboard
 * page's text messages (Focus, Char, Key, Special) then reach whichever page holds the focus.
 * Typed characters are read from the shared active editable, and keys from the key events a
 * session's text input passes to its page. The second test opens two pages, clicks each through
 * FramedWindowTest's cursor helpers, and checks that only the field clicked last gets the keys.
 */
package com.garsanix.vr_desktop.Applications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.garsanix.GeckoView.MyGeckoView;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.geckoview.GeckoSession;
import org.robolectric.RobolectricTestRunner;

import app.bridge.SelfThemedWindowController;
import app.input.KeyboardInputController;
import app.projection.LatLong;
import app.touch.SettingsStore;
import app.window.Component;
import app.window.DesktopSurface;
import app.window.FrameBufferedWindow;
import app.window.FramedWindowTest;

/** The VR keyboard: a page's text field takes focus, then the keyboard page types into it. */
@RunWith(RobolectricTestRunner.class)
public class KeyboardApplicationTest extends AppsTestBase {

    @Test
    public void opensOnFocusAndItsCharactersKeysAndPasteReachTheField() {
        // Stored before the field asks for the keyboard, so the setting is in place when the
        // keyboard opens.
        SettingsStore.putBoolean("Should show touch mode tutorial dialog", false);
        GeckoSession field = lm.launcher.view.view.getSession();
        field.getTextInput().getDelegate().showSoftInput(field);
        // Caret at 0 with no composing range (-1, -1), so the first character goes at the start.
        field.getTextInput().getDelegate().updateSelection(field, 0, 0, -1, -1);
        idle(10);

        KeyboardInputController controller = lm.scene.touchInput;
        KeyboardApplication keyboard = (KeyboardApplication) controller.application;
        // The keyboard is placed on the right render pass, the same pass an alwaysOnTop launch
        // uses in the launcher test.
        assertSame(lm.scene.rightRenderPass, keyboard.surface.parent);
        // The field's page has the focus, as a click on it gives.
        lm.launcher.view.view.requestFocus();

        MyGeckoView page = keyboard.view.view;
        send(page, "Focus");
        send(page, "Char h");
        // The caret moves to 1 by hand, as the engine would report after h went in.
        field.getTextInput().getDelegate().updateSelection(field, 1, 1, -1, -1);
        send(page, "Char i");
        assertEquals("hi", MyGeckoView.activeEditable.toString());

        // Backspace, Enter and paste reach the focused page's session, each pressed and released.
        send(page, "Key 67");
        send(page, "Key 66");
        send(page, "Special 102");
        List<KeyEvent> keys = field.getTextInput().toPage;
        // Three keys, each a down and an up, give six events: delete at 0 and 1, Enter at 2 and 3,
        // and paste as V at 4 and 5, with the Ctrl meta bit checked on the last.
        assertEquals(6, keys.size());
        assertEquals(KeyEvent.KEYCODE_DEL, keys.get(0).getKeyCode());
        assertEquals(KeyEvent.ACTION_UP, keys.get(1).getAction());
        assertEquals(KeyEvent.KEYCODE_ENTER, keys.get(2).getKeyCode());
        assertEquals(KeyEvent.KEYCODE_V, keys.get(4).getKeyCode());
        assertEquals(KeyEvent.META_CTRL_ON, keys.get(5).getMetaState() & KeyEvent.META_CTRL_ON);
    }

    /** The cursor hovers over the middle of the window, presses and releases there. */
    private void click(SelfThemedApplication app) {
        // The window's middle in projection coordinates, turned into the LatLong the cursor
        // helpers take.
        LatLong middle = FramedWindowTest.at(lm, app.projection, app.projection.width / 2f, app.projection.height / 2f);
        FramedWindowTest.cursor(lm.scene, 8, 0, middle);
        FramedWindowTest.cursor(lm.scene, 4, 1, middle);
        FramedWindowTest.cursor(lm.scene, 5, 1, middle);
        // Lets the queued cursor handling run before the caller checks what the page got.
        idle(10);
    }

    /** The page's field has taken the focus: the engine asks for the keyboard. */
    private static void fieldFocused(MyGeckoView page) {
        GeckoSession session = page.getSession();
        // Only showSoftInput is called, with no selection update; the checks that follow read key
        // events, not typed characters.
        session.getTextInput().getDelegate().showSoftInput(session);
        idle(10);
    }

    @Test
    public void keysAndPasteReachAReadyPagesFieldClickedLastAndNoOtherPage() {
        SettingsStore.putBoolean("Should show touch mode tutorial dialog", false);
        // The file manager's path field, clicked first: its page gets the press as a motion event.
        send(lm.launcher.view.view, "Launch:com.garsanix.vr_desktop.Applications.FileManagerApplication");
        List<Component> group = launcherGroup();
        FrameBufferedWindow window = (FrameBufferedWindow) group.get(group.size() - 1);
        // The window's first child is a DesktopSurface whose controller holds the application,
        // which click needs for its projection.
        SelfThemedApplication files = ((SelfThemedWindowController) ((DesktopSurface) window.getChildren().get(0)).controller).application;
        click(files);
        fieldFocused(files.view.view);

        // The settings page is ready: the cursor reaches it as messages, and its script focuses
        // the number field under the click.
        send(lm.launcher.view.view, "Launch:com.garsanix.vr_desktop.Applications.SettingsApplication");
        SettingsApplication settings = SettingsApplication.instance;
        send(settings.view.view, "Settings started");
        click(settings);
        List<String> cursorEvents = new ArrayList<>();
        // A ready page gets the cursor as CursorEvent messages on its extension port; the event
        // name is the second comma-separated part, and only the last two must be a press then a
        // release.
        for (JSONObject message : settings.view.view.getSession().getWebExtensionController().port.toPage)
            if (message.optString("message").startsWith("CursorEvent,mouse")) cursorEvents.add(message.optString("message").split(",")[1]);
        assertEquals(List.of("mousedown", "mouseup"), cursorEvents.subList(cursorEvents.size() - 2, cursorEvents.size()));
        fieldFocused(settings.view.view);

        // Each key of the keyboard page says Focus first.
        MyGeckoView keyboard = ((KeyboardApplication) lm.scene.touchInput.application).view.view;
        for (String key : new String[] {"Key 67", "Key 66", "Special 102"}) {
            send(keyboard, "Focus");
            send(keyboard, key);
        }
        List<KeyEvent> keys = settings.view.view.getSession().getTextInput().toPage;
        assertEquals(6, keys.size());
        // Delete, Enter and paste each arrive as a pair, in that order, at the settings page.
        assertEquals(List.of(KeyEvent.KEYCODE_DEL, KeyEvent.KEYCODE_DEL, KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_V, KeyEvent.KEYCODE_V),
                keys.stream().map(KeyEvent::getKeyCode).collect(Collectors.toList()));
        assertEquals(KeyEvent.ACTION_UP, keys.get(5).getAction());
        // The file manager's field took the focus first but was not clicked last, so its session
        // gets no events.
        assertTrue(files.view.view.getSession().getTextInput().toPage.isEmpty());
    }
}

/*
 * Checks the settings application from launch through its page's messages: the stored values it
 * sends on start, number edits typed through the page's own script, the scale setting and the VR
 * switch. Edits are produced by running the page's inline script under node with a minimal
 * document object, then feeding node's output back as page messages, so node must be on the path
 * and the real page code decides what gets sent. The VR part then answers the prompt the switch
 * opens and checks that VR starts only after that answer.
 */
package com.garsanix.vr_desktop.Applications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.garsanix.GeckoView.MyGeckoView;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.touch.SettingsStore;
import app.window.DesktopSurface;
import app.window.FrameBufferedWindow;

/** The settings opened from the launcher, driven through their page. */
@RunWith(RobolectricTestRunner.class)
public class SettingsApplicationTest extends AppsTestBase {

    /**
     * Runs the settings page's own script in a JavaScript engine (node) on a bare document, types
     * the value into the number field and sends what the page then sends.
     */
    private void type(MyGeckoView page, String field, String value) throws Exception {
        String html;
        try (InputStream in = lm.activity.getAssets().open("apps/settings/index.html")) {
            html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // Takes the text between the first script tag and its closing tag, so the page must keep
        // its code in that one inline script.
        int start = html.indexOf("<script>") + "<script>".length();
        // The prelude gives the script just enough document and window objects to load, and
        // sendToApp only collects messages; clearing sent after load keeps only what the edit
        // itself sends.
        String js = "const sent = [], element = () => ({ style: {}, appendChild() {} });\n"
                + "const document = { createElement: element, createTextNode: element, getElementById: element };\n"
                + "const window = { addEventListener() {} }, sendToApp = text => sent.push(text);\n"
                + html.substring(start, html.indexOf("</script>", start))
                + "\nsent.length = 0;\ninputs." + field + ".value = '" + value + "';\ninputs." + field + ".onchange();\n"
                + "console.log(sent.join('\\n'));\n";
        Process node = new ProcessBuilder("node", "-e", js).redirectErrorStream(true).start();
        String output = new String(node.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // A nonzero exit fails with node's combined output as the message, which shows any script
        // error.
        assertEquals(output, 0, node.waitFor());
        // One message per line; an edit that sends nothing prints a single empty line, skipped
        // here.
        for (String message : output.split("\n")) {
            if (!message.isEmpty()) send(page, message);
        }
    }

    @Test
    public void showsStoredValuesAndStoresAndAppliesChanges() throws Exception {
        SettingsStore.putFloat("Settings_General_CursorSpeed", 1.5f);
        send(lm.launcher.view.view, "Launch:com.garsanix.vr_desktop.Applications.SettingsApplication");
        MyGeckoView page = SettingsApplication.instance.view.view;

        send(page, "Settings started");
        // The stored 1.5 reaches the page on start, and VR shows false as nothing stored it.
        assertTrue(scripts(page).contains("updateSetting('CursorSpeed: 1.5')"));
        assertTrue(scripts(page).contains("updateSetting('VR: false')"));

        // An emptied number field changes nothing; a number is stored and applied.
        type(page, "CursorSpeed", "");
        // The empty field sent nothing, so the stored 1.5 stays.
        assertEquals(1.5f, SettingsStore.getFloat("Settings_General_CursorSpeed", 1), 0);
        type(page, "CursorSpeed", "2.5");
        assertEquals(2.5f, SettingsStore.getFloat("Settings_General_CursorSpeed", 1), 0);
        // The new speed reaches the input controller at once, not only the store.
        assertEquals(2.5f, lm.inputController.moveSpeed, 0);

        send(page, "Scale: 1");
        // computeScale gives the expected value for 1 on this activity; the same number must be
        // both stored and set as the global display density.
        float scale = SettingsApplication.computeScale(lm.activity, 1);
        assertEquals(scale, SettingsStore.getFloat("Settings_General_Scale", 0), 0);
        assertEquals(scale, MyGeckoView.getGlobalDisplayDensity(), 0);

        // VR with no input device: the "Connect Input Device" prompt shows over the hidden desktop;
        // its answer brings the desktop back and starts VR.
        send(page, "VR: true");
        assertTrue(SettingsStore.getBoolean("Settings_VR_Stereo", false));
        // With no input device the left render pass is hidden, and the prompt is the last child of
        // the right pass.
        assertFalse(lm.scene.leftRenderPass.enabled);
        List<?> onTop = lm.scene.rightRenderPass.getChildren();
        FrameBufferedWindow prompt = (FrameBufferedWindow) onTop.get(onTop.size() - 1);
        assertTrue(prompt.isShown());
        MyGeckoView promptPage = ((DesktopSurface) prompt.getChildren().get(0)).view;
        send(promptPage, "Prompt started");
        assertTrue(scripts(promptPage).contains("document.title = `Connect Input Device`"));
        // VR mode is still off while the prompt waits, and starts only after OK.
        assertFalse(lm.scene.isVrMode);
        send(promptPage, "Prompt: OK");
        assertTrue(lm.scene.leftRenderPass.enabled);
        assertTrue(lm.scene.isVrMode);
    }
}

/*
 * Sends launcher-page messages of each form the launcher understands and checks what each one
 * opens: an application window by class name, a page from assets with a size, an always-on-top
 * application, an Android activity by package and activity name, and the exit prompt. Windowed
 * launches each add one window to the end of the launcher group, whose size is counted before and
 * after, and contentOf reads the page inside a frame. Exit is launched twice to check both of its
 * answers.
 */
package com.garsanix.vr_desktop.Applications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;

import com.garsanix.GeckoView.MyGeckoView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

import app.projection.PerspectiveProjection;
import app.window.AndroidViewWindow;
import app.window.Component;
import app.window.FrameBufferedWindow;
import server.AssetRequestHandler;

/** The launcher page's messages, as its entries send them. */
@RunWith(RobolectricTestRunner.class)
public class LauncherApplicationTest extends AppsTestBase {

    private static AndroidViewWindow contentOf(Component window) {
        // Child 1 of a frame holds the content page, the same index the file manager test uses for
        // viewers.
        return (AndroidViewWindow) ((FrameBufferedWindow) window).getChildren().get(1);
    }

    @Test
    public void launchOpensAppsPageWindowsActivitiesAndTheExitPrompt() {
        MyGeckoView page = lm.launcher.view.view;
        int before = launcherGroup().size();

        send(page, "Launch:com.garsanix.vr_desktop.Applications.BrowserApplication");
        List<Component> group = launcherGroup();
        assertEquals(before + 1, group.size());
        // group.get(before) is the new window because launches append at the end of the group.
        assertEquals(BrowserApplication.startPageUrl, contentOf(group.get(before)).view.getSession().currentUrl);

        send(page, "Launch:apps/browser/startPage/index.html,fromAssets,dimensions:300x200");
        group = launcherGroup();
        assertEquals(before + 2, group.size());
        FrameBufferedWindow window = (FrameBufferedWindow) group.get(before + 1);
        assertEquals(AssetRequestHandler.toAssetUrl("apps/browser/startPage/index.html"), contentOf(window).view.getSession().currentUrl);
        // The frame's borders (4 each side, 28 title bar) come around the asked size.
        assertEquals(308, ((PerspectiveProjection) window.getView()).width);
        // Worked: 300 + 4 + 4 = 308 wide, and 200 + 28 + 4 + 4 = 236 high.
        assertEquals(236, ((PerspectiveProjection) window.getView()).height);

        send(page, "Launch:com.garsanix.vr_desktop.Applications.SettingsApplication,alwaysOnTop");
        // alwaysOnTop places the application's surface on the right render pass.
        assertSame(lm.scene.rightRenderPass, SettingsApplication.instance.surface.parent);

        send(page, "Launch:com.example.notes,activityName:com.example.notes.MainActivity");
        ShadowActivity.IntentForResult started = Shadows.shadowOf(lm.activity).getNextStartedActivityForResult();
        assertEquals(new ComponentName("com.example.notes", "com.example.notes.MainActivity"), started.intent.getComponent());
        // The activity is started for a result, and the windowing mode travels in the options
        // bundle under its Android key.
        assertEquals(5, started.options.getInt("android.activity.windowingMode"));

        // Exit: Cancel only closes the prompt, Yes finishes the activity.
        send(page, "Launch:com.garsanix.vr_desktop.Applications.ExitApplication");
        ExitApplication exit = ExitApplication.instance;
        assertNotNull(exit.surface);
        send(exit.view.view, "Prompt started");
        assertTrue(scripts(exit.view.view).contains("createButtons(`Yes;Cancel`)"));
        send(exit.view.view, "Prompt: Cancel");
        // Cancel drops the prompt's surface, so the next launch builds a new instance, read again
        // through ExitApplication.instance.
        assertNull(exit.surface);
        assertFalse(lm.activity.isFinishing());

        send(page, "Launch:com.garsanix.vr_desktop.Applications.ExitApplication");
        send(ExitApplication.instance.view.view, "Prompt: Yes");
        assertTrue(lm.activity.isFinishing());
    }
}

/*
 * Sends broadcasts from the activity AppsTestBase builds and checks what the Launch receiver
 * starts: the component, flags and options of freeform and split-screen launches, how
 * maintainOnScreen keeps its static pending list, and which prompts wrong broadcasts open. After
 * each broadcast the test idles, then takes the next started activity from the shadow activity, so
 * the @Before step drains earlier starts and a test sees only its own. installApp registers APP
 * with the shadow package manager as a main launcher activity, so its package resolves.
 */
package nom.vrd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.Bundle;

import com.garsanix.GeckoView.MyGeckoView;
import com.garsanix.vr_desktop.Applications.AppsTestBase;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import app.renderer.InstanceInfo;
import app.window.AndroidViewWindow;
import app.window.Component;
import app.window.WindowGroup;

/** The nom.vrd.Launch receiver, reached by a broadcast as other apps send it. */
@RunWith(RobolectricTestRunner.class)
public class LaunchReceiverTest extends AppsTestBase {
    static final ComponentName APP = new ComponentName("com.example.app", "com.example.app.Main");

    @Before
    public void forgetStartedActivities() {
        // The loop has no body: each call pops one started activity, until none is left.
        while (shadowOf(controller.get()).getNextStartedActivityForResult() != null) {
        }
    }

    private void installApp() throws Exception {
        shadowOf(controller.get().getPackageManager()).addActivityIfNotPresent(APP);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(controller.get().getPackageManager()).addIntentFilterForActivity(APP, filter);
    }

    private ShadowActivity.IntentForResult broadcast(Intent intent) {
        controller.get().sendBroadcast(intent);
        idle(5);
        // Gives null when the broadcast started nothing, which the failure test asserts for each
        // wrong broadcast.
        return shadowOf(controller.get()).getNextStartedActivityForResult();
    }

    /** The titles of the prompts now open (each prompt page reports it has started). */
    private List<String> promptTitles() {
        List<String> titles = new ArrayList<>();
        // The loops run over copies of the child lists, so a change to the tree while messages are
        // sent cannot break the iteration.
        for (Object window : new ArrayList<Object>(lm.scene.leftRenderPass.getChildren())) {
            if (!(window instanceof WindowGroup)) continue;
            for (Object part : new ArrayList<Object>(((WindowGroup) window).getChildren())) {
                if (!(part instanceof AndroidViewWindow)) continue;
                MyGeckoView view = ((AndroidViewWindow) part).view;
                send(view, "Prompt started");
                // Only scripts opening with the 18-character prefix document.title = ` count;
                // substring(18, length - 1) drops that prefix and the closing backtick, so
                // "document.title = `Wrong launch option`" gives Wrong launch option.
                for (String script : scripts(view))
                    if (script.startsWith("document.title = `")) titles.add(script.substring(18, script.length() - 1));
            }
        }
        return titles;
    }

    @Test
    public void freeformOpensTheAppInTheGivenBounds() throws Exception {
        installApp();
        // The rect extra "10,20,300,400" must come back as Rect(10, 20, 300, 400), read as left,
        // top, right, bottom. This launch sets NEW_TASK but not LAUNCH_ADJACENT, unlike the
        // split-screen launch below.
        ShadowActivity.IntentForResult started = broadcast(new Intent("freeform")
                .putExtra("package", APP.getPackageName()).putExtra("rect", "10,20,300,400"));
        assertEquals(APP, started.intent.getComponent());
        assertTrue((started.intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals(0, started.intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCH_ADJACENT);
        Bundle options = started.options;
        assertEquals(5, options.getInt("android.activity.windowingMode"));
        assertEquals(new Rect(10, 20, 300, 400), options.getParcelable("android:activity.launchBounds"));
    }

    @Test
    public void splitScreenOpensTheNamedActivityAdjacent() throws Exception {
        installApp();
        ShadowActivity.IntentForResult started = broadcast(new Intent("bottom_or_right")
                .putExtra("package", APP.getPackageName()).putExtra("activity", APP.getClassName()));
        assertEquals(APP, started.intent.getComponent());
        assertTrue((started.intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCH_ADJACENT) != 0);
        assertEquals(3, started.options.getInt("android.activity.windowingMode"));
        assertEquals(1, started.options.getInt("android:activity.splitScreenCreateMode"));
    }

    @Test
    public void maintainOnScreenKeepsOneEntryPerPackage() {
        // pendingMaintains is static, so it is emptied before and after the test to keep entries
        // from other tests out.
        Launch.pendingMaintains.clear();
        broadcast(new Intent("maintainOnScreen").putExtra("package", APP.getPackageName())
                .putExtra("taskId", 7).putExtra("idleDuration", 100));
        // A second request for the same package replaces the first rather than adding to it: one
        // entry remains, with the code of taskId 9, not 7.
        broadcast(new Intent("maintainOnScreen").putExtra("package", APP.getPackageName()).putExtra("taskId", 9));
        assertEquals(1, Launch.pendingMaintains.size());
        assertEquals(9, ((InstanceInfo) Launch.pendingMaintains.get(0)).code);
        // An idle duration below 500 ms is raised to 500.
        assertEquals(500, Launch.idleDuration);
        Launch.pendingMaintains.clear();
    }

    @Test
    public void wrongBroadcastsShowTheirPrompts() throws Exception {
        // Freeform without a package extra starts nothing.
        assertNull(broadcast(new Intent("freeform")));
        installApp();
        // An action the receiver does not list reaches it only when sent to it by name.
        assertNull(broadcast(new Intent("sideways").setClassName(controller.get(), Launch.class.getName()).putExtra("package", APP.getPackageName())));
        assertNull(broadcast(new Intent("freeform").putExtra("package", "com.example.missing")));
        // The titles serve as the failure message, so a failed check shows every prompt that
        // opened. The three broadcasts must leave one missing-package prompt and exactly two
        // "Wrong launch option" prompts.
        List<String> titles = promptTitles();
        assertTrue(titles.toString(), titles.contains("Launch failed: missing package name"));
        assertEquals(titles.toString(), 2, titles.stream().filter("Wrong launch option"::equals).count());
    }
}

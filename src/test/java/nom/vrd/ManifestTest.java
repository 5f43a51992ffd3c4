/*
 * Checks the app's manifest and main layout through Robolectric's application and package manager:
 * the application class and package, that a launcher intent resolves to LaunchActivity, and the
 * elements of main_activity in document order. The second test checks each Linux activity and
 * service pair for single-instance launch, a process the two share that is unique to them, the
 * special-use foreground service type and the matching permission request.
 */
package nom.vrd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.res.XmlResourceParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;

@RunWith(RobolectricTestRunner.class)
public class ManifestTest {

    @Test
    public void launcherActivityAndMainLayoutLoad() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals("com.garsanix.vr_desktop.MyApplication", app.getClass().getName());
        assertEquals("nom.vrd", app.getPackageName());
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("nom.vrd");
        // setPackage limits the query to this app's own activities.
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(main, 0);
        // Only the first match is checked; an empty result would throw IndexOutOfBoundsException.
        assertEquals("com.garsanix.vr_desktop.LaunchActivity", found.get(0).activityInfo.name);

        List<String> views = new ArrayList<>();
        XmlResourceParser layout = app.getResources().getLayout(R.layout.main_activity);
        // Records each start tag as name#id in document order, using the android:id resource, or 0
        // where a tag has none; for example, the second entry is "FrameLayout#" +
        // R.id.toastLayout.
        for (int e = layout.next(); e != XmlPullParser.END_DOCUMENT; e = layout.next())
            if (e == XmlPullParser.START_TAG)
                views.add(layout.getName() + "#" + layout.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "id", 0));
        assertEquals(List.of("com.garsanix.vr_desktop.Input.RootLayout#" + R.id.rootLayout,
                "FrameLayout#" + R.id.toastLayout,
                "com.garsanix.vr_desktop.Input.PointerEventsHandlingView#" + R.id.pointerEventsHandlingView), views);
    }

    @Test
    public void eachLinuxInstanceHasAProcessAndASingleActivityOfItsOwnAndAForegroundServiceType() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageManager pm = app.getPackageManager();
        // Seeded with the package name, which is the process a component runs in when it names
        // none. Since add returns false on a repeat, no pair may share a process with the desktop
        // or with another pair, and a failure names the process.
        HashSet<String> processes = new HashSet<>(List.of(app.getPackageName()));
        Class<?>[][] instances = {{MainActivity.class, MainLinuxService.class}, {LinuxActivity1.class, LinuxService1.class}, {LinuxActivity2.class, LinuxService2.class}};
        for (Class<?>[] instance : instances) {
            ActivityInfo activity = pm.getActivityInfo(new ComponentName(app, instance[0]), 0);
            String process = activity.processName;
            // A start of the running activity (its notification, the launch receiver) brings it back.
            assertEquals(ActivityInfo.LAUNCH_SINGLE_INSTANCE, activity.launchMode);
            ServiceInfo service = pm.getServiceInfo(new ComponentName(app, instance[1]), 0);
            // The activity shares its service's process, and no other instance or the desktop does.
            assertEquals(process, service.processName);
            assertTrue(process, processes.add(process));
            assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE, service.getForegroundServiceType());
        }
        assertTrue(Arrays.asList(pm.getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions)
                .contains(Manifest.permission.FOREGROUND_SERVICE_SPECIAL_USE));
    }
}

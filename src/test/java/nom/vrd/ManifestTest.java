package nom.vrd;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;

import java.util.ArrayList;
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
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(main, 0);
        assertEquals("com.garsanix.vr_desktop.LaunchActivity", found.get(0).activityInfo.name);

        List<String> views = new ArrayList<>();
        XmlResourceParser layout = app.getResources().getLayout(R.layout.main_activity);
        for (int e = layout.next(); e != XmlPullParser.END_DOCUMENT; e = layout.next())
            if (e == XmlPullParser.START_TAG)
                views.add(layout.getName() + "#" + layout.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "id", 0));
        assertEquals(List.of("com.garsanix.vr_desktop.Input.RootLayout#" + R.id.rootLayout,
                "FrameLayout#" + R.id.toastLayout,
                "com.garsanix.vr_desktop.Input.PointerEventsHandlingView#" + R.id.pointerEventsHandlingView), views);
    }
}

/*
 * Checks that an unpaid start past the licence date, even with a purchase value stored, shows only
 * the update prompt. The first assertion fails at once if the JVM clock was not shifted, so a
 * normal clock cannot pass the test by accident.
 */
package app.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.garsanix.GeckoView.MyGeckoView;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/**
 * After the date the licence names, an unpaid start (whatever purchase is stored) asks for an
 * update. `mvn test` runs this class alone in a JVM whose clock libfaketime sets past that date
 * (pom.xml, execution licence-expiry).
 */
@RunWith(RobolectricTestRunner.class)
public class LicenceExpiryTest extends LicenceTestBase {
    @Test
    public void anUnpaidStartAfterTheDateWithAPurchaseStoredAsksForAnUpdateAndEveryAnswerEndsTheApp() throws Exception {
        assertTrue("the clock is past the date", new Date().after(new SimpleDateFormat("dd/MM/yyyy").parse("17/08/2027")));
        // The same stored value LicenceTest uses to stand for an earlier purchase.
        prefs().edit().putInt("Scroll y correction", 12).commit();
        launch();
        // No trial is offered past the date; the update prompt takes its place.
        assertNull(lm.trialPeriodPrompt);
        MyGeckoView update = promptPage(lm.scene.leftRenderPass, "Update required");
        assertNotNull(update);
        send(update, "Prompt: AppMaker.example");
        assertEquals("https://vendor.example/Download", Shadows.shadowOf(controller.get()).getNextStartedActivity().getDataString());
        // Answering opens the download page and finishes the activity.
        assertTrue(controller.get().isFinishing());
    }
}

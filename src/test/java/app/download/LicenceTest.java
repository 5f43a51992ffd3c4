/*
 * Drives the licence flow from a fresh start through the prompt pages: trial, lock, pending
 * purchase and review. The billing client holds no purchase unless holdPurchase adds one. Time
 * passes by idling the main looper, which the licence code counts down in "Keystroked". pause and
 * resume make the app ask the store again, and settle runs its answer.
 */
package app.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.garsanix.GeckoView.MyGeckoView;
import com.garsanix.vr_desktop.Applications.PromptApplication;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import app.touch.SettingsStore;

/**
 * The licence from the program's start, with the billing stand-in unpaid unless a test gives it a
 * purchase.
 */
@RunWith(RobolectricTestRunner.class)
public class LicenceTest extends LicenceTestBase {

    @Test
    public void anUnpaidStoreOverAStoredPurchaseGivesATrialThatCountsDownLocksAtZeroAndPayingEndsUnpaidUnlessTheStoreHoldsThePurchase() throws Exception {
        // A refund or a restored backup leaves "paid" stored: the store's answer stands over it.
        prefs().edit().putInt("Scroll y correction", 12).commit();
        // The store holds no purchase, so its answer overrides the stored value: 12 becomes 11.
        launch();
        assertEquals(11, SettingsStore.getInt("Scroll y correction", 0));
        PromptApplication trial = lm.trialPeriodPrompt;
        assertNotNull(trial);
        assertEquals("Trial period", trial.dialog.title);
        assertTrue(trial.dialog.buttons.contains("Buy full version"));

        // Contact developers: a mail to support with the installation id, then the prompt again.
        shown(trial);
        answer(trial, "Contact developers");
        // The mail body ends with this installation's ID, so support can identify the install.
        Intent mail = Shadows.shadowOf(controller.get()).getNextStartedActivity();
        assertEquals("mailto", mail.getData().getScheme());
        assertTrue(mail.getData().getQueryParameter("body").endsWith(SettingsStore.prefs.getString("Installation ID", null)));
        // The prompt comes back as a new page, so the field is read again.
        trial = lm.trialPeriodPrompt;
        assertNotNull(trial);

        shown(trial);
        answer(trial, "Continue<br>trial");
        // 21605706 in "Keystroked" shows as 360 min. One minute of looper time takes 60000 off it,
        // leaving 21545706, shown as 359.
        assertEquals("Trial: 360 min", status());
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        assertEquals("Trial: 359 min", status());
        assertEquals(21605706 - 60000, SettingsStore.getInt("Keystroked", 0));
        assertFalse(desktopLocked());

        // Hours later the day's time is nearly spent: at zero the locked prompt locks the desktop.
        prefs().edit().putInt("Keystroked", 61000).commit();
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        assertEquals("Trial: 0 min", status());
        PromptApplication locked = lm.lockedPrompt;
        assertNotNull(locked);
        assertEquals("App locked", locked.dialog.title);
        // The locked prompt has no close cross, so it cannot be dismissed.
        assertFalse(locked.dialog.closeable);
        shown(locked);
        assertTrue(desktopLocked());

        // Pay: the flow ends without a purchase; back in the app the desktop stays locked.
        answer(locked, "Pay to unlock");
        assertTrue(app.iap.BillingClient.instance.purchaseStarted);
        // Returning to the app makes it query the store; it still holds nothing, so the lock
        // stays.
        controller.pause().resume();
        settle();
        assertTrue(desktopLocked());
        assertNotNull(lm.lockedPrompt);
        assertEquals("Trial: 0 min", status());

        // The store now holds the purchase: paying again unlocks the desktop.
        shown(lm.lockedPrompt);
        answer(lm.lockedPrompt, "Pay to unlock");
        // The purchase is added after the flow starts, so the query on resume is the first to find
        // it.
        holdPurchase(0);
        controller.pause().resume();
        settle();
        // Shown and touchable is the unlocked state, the reverse of desktopLocked.
        assertTrue(lm.lockState.isShown() && lm.lockState.touchable);
        assertEquals(12, SettingsStore.getInt("Scroll y correction", 0));
        // The purchase's orderId from holdPurchase is stored under this key.
        assertEquals("GPA.1", SettingsStore.prefs.getString("Border ID", null));
        assertEquals("", status());
    }

    @Test
    public void closingTheTrialPromptByItsCrossGoesOnWithTheTrialThroughAPauseAndResumeToTheLock() throws Exception {
        launch();
        PromptApplication trial = lm.trialPeriodPrompt;
        shown(trial);
        // The cross goes through the page's closeWindow message, which frees the prompt's surface
        // and its field.
        send(trial.view.view, "closeWindow");
        assertNull(trial.surface);
        assertNull(lm.trialPeriodPrompt);
        assertEquals("Trial: 360 min", status());

        controller.pause().resume();
        // The trial keeps counting through a pause and resume once the prompt is closed.
        settle();
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        assertEquals("Trial: 359 min", status());
        prefs().edit().putInt("Keystroked", 61000).commit();
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        assertEquals("Trial: 0 min", status());
        shown(lm.lockedPrompt);
        assertTrue(desktopLocked());
    }

    @Test
    public void pendingPurchaseShowsItsPromptUntilItCompletes() throws Exception {
        // State 4 is a pending purchase, which locks the desktop behind its own prompt.
        holdPurchase(4);
        launch();
        PromptApplication pending = lm.pendingPrompt;
        assertNotNull(pending);
        assertEquals("Purchase pending", pending.dialog.title);
        shown(pending);
        assertTrue(desktopLocked());

        holdPurchase(0);
        // Twenty seconds of looper time lets the app poll again and find the completed purchase.
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        settle();
        assertNull(lm.pendingPrompt);
        assertTrue(lm.lockState.isShown() && lm.lockState.touchable);
        // Few minutes of use: no review is asked for.
        assertNull(promptPage(lm.scene.leftRenderPass, "Please review!"));
    }

    @Test
    public void aPaidStartAsksForAReviewAfterFourHoursOfUseAndEachMinuteOfUseCounts() throws Exception {
        holdPurchase(0);
        // 240 minutes of use already stored meets the four-hour mark, so the review prompt shows
        // at start.
        prefs().edit().putInt("Interactive time", 240).commit();
        launch();
        MyGeckoView review = promptPage(lm.scene.leftRenderPass, "Please review!");
        assertNotNull(review);
        send(review, "Prompt: Write review");
        assertEquals("market://details?id=example.vendor.app", Shadows.shadowOf(controller.get()).getNextStartedActivity().getDataString());
        // Answering clears the flag, so the review is not asked again.
        assertFalse(SettingsStore.getBoolean("Should ask for rating", true));

        // The cursor was centred at the start, which counts as use: a minute later it is counted.
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        // The first minute of looper time adds one to the stored 240.
        assertEquals(241, SettingsStore.getInt("Interactive time", 0));
    }
}

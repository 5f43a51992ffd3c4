/*
 * Holds launcher-wide state for the VR desktop (windows, scene, scheduler and input) and drives
 * the licensing flow: trial-time accounting, purchase checks through the billing client, and the
 * dialogs for the trial, locked, pending, failed and unlocked states. verifyPurchase is the
 * central path. It polls the product state and then either unlocks the app or falls back to a
 * pending-purchase retry, an update-required dialog, a payment-failed dialog or the trial prompt.
 * Trial time is kept in SettingsStore under "Keystroked", with the last check time under "Dynamic
 * touch flags". updateUsageTime runs before either is read, and both startTrial and isTrialActive
 * call it. The prompt fields cache open dialogs so each is created once and later closed by
 * submitting a result. The fields scene, scheduler, launcher and lockState are assigned from
 * outside and must be set before these methods run.
 */
package app.download;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;

import com.garsanix.vr_desktop.Applications.LauncherApplication;
import com.garsanix.vr_desktop.Applications.PromptApplication;
import com.garsanix.vr_desktop.Input.RootLayout;
import com.garsanix.vr_desktop.LaunchActivity;

import app.gms.bridge.DesktopHandler;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import app.bridge.ErrorDialog;
import app.cache.AppSupport;
import app.iap.BillingClient;
import util.Preconditions;
import app.iap.ProductState;
import app.input.InputController;
import app.input.MessageFormat;
import app.projection.PerspectiveProjection;
import app.touch.AppLog;
import app.touch.QueuedTaskHandler;
import app.touch.SettingsStore;
import app.touch.ToastOverlay;
import app.transport.CctBackendTask;
import app.window.ContainerComponent;
import app.window.DeferredRemoval;
import app.window.FrameBufferedWindow;
import app.window.TouchGroup;
import app.window.WallpaperWindow;

public final class LicenseManager {
    public final long startNanos = System.nanoTime();
    /**
     * Receives target look offsets from updateLookAngles, and is also the lock that guards writes
     * to those targets.
     */
    public final ViewOffsetAnimator motionUpdater = new ViewOffsetAnimator(this);

    public final LaunchActivity activity;
    public InputController inputController;
    public WallpaperWindow wallpaper;
    public LauncherApplication launcher;
    public ToastOverlay toastOverlay;
    public TouchGroup eventQueue;
    public TouchGroup cursorState;
    public VrScene scene;
    public DesktopHandler assetServer;
    public RootLayout rootLayout;
    public QueuedTaskHandler scheduler;
    public ThreadGroup threadGroup;
    public boolean trialStarted;
    public ContainerComponent lockState;
    /**
     * Gates the "Purchase pending" dialog. verifyPurchase sets it to the trial state and resets it
     * to true after a payment fails.
     */
    public boolean showPendingPrompt = true;
    public boolean loggingEnabled;

    public AppTask retryUnlockTask;
    public AppTask alignmentTask;

    public PromptApplication trialPeriodPrompt;
    public PromptApplication pendingPrompt;
    public PromptApplication lockedPrompt;

    public ContainerComponent trialState;
    public ContainerComponent premiumState;

    /**
     * Set while a purchase is seen as pending. It decides between the payment-failed and trial
     * prompts, and it hides the pay option in the trial dialog.
     */
    public boolean purchaseInProgress;

    /**
     * Set by refreshLookingAround when the look progress changes, so the next updateLookAngles
     * call goes through the animator instead of writing offsets directly.
     */
    public boolean lookDirty;
    public boolean billingStarted;

    public final List pendingTasks = Collections.synchronizedList(new ArrayList());
    public ViewFilter billingListener;

    public LicenseManager(LaunchActivity launchActivity) {
        activity = launchActivity;
    }

    /**
     * Moves the window from its current parent into eventQueue and shows it, then makes lockState
     * untouchable and invisible. verifyPurchase's unlock path reverses the lockState part.
     * window.parent must be non-null.
     */
    public static void unlockWith(LicenseManager manager, FrameBufferedWindow window) {
        window.parent.removeChild(window);
        manager.eventQueue.addChild(window, true);
        ContainerComponent component = manager.lockState;
        component.touchable = false;
        component.setOwnVisibility(false);
        window.setVisible(true);
    }

    /**
     * VR mode uses a small negative focal scale, an eye offset and the stored IPD as scroll offset
     * (default -0.1). Flat mode uses -49 with zero offsets. scene must be set, while
     * inputController and wallpaper may be null.
     */
    public final void applyVrSettings(boolean vrMode) {
        PerspectiveProjection.focalScale = vrMode ? -2.412f : -49.0f;

        PerspectiveProjection.eyeOffset = vrMode ? 0.2412f : 0.0f;

        if (inputController != null) {
            inputController.centerCursor();
        }

        scene.setScrollOffset(vrMode ? SettingsStore.getFloat("Settings_VR_IPD", -0.1f) : 0.0f);

        if (wallpaper != null) {
            wallpaper.dragEnabled = vrMode;
        }
    }

    /**
     * Asks for a review only when the stored flag is true and at least 240 interactivity units are
     * recorded. For example, 239 units take the early branch, which queues removal of trialState
     * from the launcher surface instead.
     */
    public final void showRatingPrompt() {
        boolean shouldAskForRating = SettingsStore.getBoolean("Should ask for rating", true);
        int interactiveTime = SettingsStore.getInt("Interactive time", 0);
        AppLog.debug("sdf", "Interactivity units: " + interactiveTime);

        if (!(shouldAskForRating & interactiveTime >= 240)) {
            ContainerComponent container = trialState;
            DeferredRemoval action = new DeferredRemoval(container, launcher.surface, 1);
            container.host.queueEvent(action);
            return;
        }

        ErrorDialog prompt = new ErrorDialog(scene);
        prompt.title = "Please review!";
        prompt.message = "Please write a review for our app on Google Play. We'd love to hear about your experience :)";
        prompt.addButton("Remind me later");
        prompt.addButton("Write review");
        prompt.setSize(420, 190);
        prompt.offsetX = 170;
        prompt.offsetY = 28;
        prompt.callback = new PromptResultHandler(this, 4);

        PromptApplication.create(prompt, null);
    }

    /**
     * Gets or creates a persistent installation id, puts it in the body of a mailto VIEW intent
     * and starts it. Any exception, such as no app handling the intent, shows a dialog with the
     * address instead.
     */
    public final void emailSupport() {
        Context context = activity;
        try {
            StringBuilder emailBuilder = new StringBuilder("<br><br><br>Including your installation id helps us speed up issue resolution.<br>Installation id: ");
            // init must run first because the next line reads SettingsStore.prefs directly.
            SettingsStore.init(context);
            String installationId = SettingsStore.prefs.getString("Installation ID", null);
            // The first call generates and stores a random UUID, so later emails reuse the same
            // id.
            if (installationId == null) {
                installationId = UUID.randomUUID().toString();
                SettingsStore.putString("Installation ID", installationId);
            }
            emailBuilder.append(installationId);
            String emailBody = emailBuilder.toString();
            Uri uri = Uri.parse("mailto:support@appmaker.example").buildUpon()
                    .appendQueryParameter("subject", "Can't buy full version")
                    .appendQueryParameter("body", emailBody).build();
            context.startActivity(new Intent("android.intent.action.VIEW", uri));
        } catch (Exception e) {
            ErrorDialog errorDialog = new ErrorDialog(scene);
            errorDialog.title = "Couldn't open mail app";
            errorDialog.message = "Please send us an email at <strong>support@appmaker.example</strong>.";
            errorDialog.setSize(420, 195);
            PromptApplication window = PromptApplication.create(errorDialog, null);
            // Re-raises the fallback dialog after 500 ms and again after 3000 ms.
            postDelayed(new ThemedAppRunnable(window, 0), "prompt.bringToFront()", 500);
            postDelayed(new ThemedAppRunnable(window, 1), "prompt.bringToFront()", 3000);
        }
    }

    /**
     * Lazily creates one shared client with double-checked locking, registered only for "buy_app".
     * Later calls return the existing instance.
     */
    public final BillingClient getBillingClient() {
        Application application = activity.getApplication();
        String[] productIds = {"buy_app"};
        if (BillingClient.instance == null) {
            synchronized (BillingClient.class) {
                if (BillingClient.instance == null) {
                    BillingClient.instance = new BillingClient(application, productIds);
                }
            }
        }
        return BillingClient.instance;
    }

    /**
     * Runs in up to two blocking polling phases, each sleeping in 500 ms steps for up to 3000 ms.
     * Phase one looks for an owned, active product in state 4. Phase two, reached when phase one
     * fails or the app is flagged cracked, looks for state 2, which is handled as a pending
     * purchase. Only a verified, uncracked result unlocks the app.
     */
    public final void verifyPurchase(boolean showUnlockedMessage) {
        final String productKey = "buy_app";

        int ownershipVerified = 0;
        {
            BillingClient billing = getBillingClient();
            ProductState productState = billing.getProduct(productKey);
            int waitedMs = 0;
            while (true) {
                // While connected and the product is not yet active and owned, the loop waits.
                // Otherwise it records the current state below and decides from it.
                if (billing.connected && productState != null && !(productState.active && productState.owned)) {
                    int ipdAdjust;
                    try {
                        Thread.sleep(500);
                        waitedMs += 500;
                        if (waitedMs < 3000) {
                            continue;
                        }
                        // Once 3000 ms have passed (six sleeps), it falls back to the last stored
                        // result. A stored 12 counts as verified, and anything else reaches the
                        // unverified break below.
                        ipdAdjust = SettingsStore.getInt("Scroll y correction", 11);
                    } catch (Exception x) {
                        // A failed sleep or read loops again without adding to waitedMs.
                        continue;
                    }
                    if (ipdAdjust == 12) {
                        ownershipVerified = 1;
                        break;
                    }
                } else {
                    boolean active = productState.active && productState.owned && productState.state == 4;
                    Purchase record = productState.purchase;
                    String orderId;
                    // A missing purchase or empty order id stores null under "Border ID".
                    if (record == null || TextUtils.isEmpty(orderId = record.getOrderId())) {
                        orderId = null;
                    }
                    // Stores 12 when the product is owned, active and in state 4, else 11. Phase
                    // one reads this value back when polling times out.
                    SettingsStore.putInt(active ? 12 : 11, "Scroll y correction");
                    SettingsStore.putString("Border ID", orderId);
                    if (productState.active && productState.owned && productState.state == 4) {
                        ownershipVerified = 1;
                        break;
                    }
                }
                ownershipVerified = 0;
                break;
            }
        }

        LaunchActivity context = activity;
        boolean appCracked = AppSupport.isCracked(context);
        // Everything inside this block returns, so the unlock steps after it run only for a
        // verified, uncracked purchase.
        if (!(ownershipVerified != 0 && !appCracked)) {
            {
                BillingClient billing = getBillingClient();
                ProductState productState = billing.getProduct(productKey);
                int waitedMs = 0;
                while (true) {
                    // Polls with the same 3000 ms budget. Timing out, or a state other than 2,
                    // leaves ownershipVerified at 0.
                    if (billing.connected && !(productState.active && productState.owned)) {
                        try {
                            Thread.sleep(500);
                            waitedMs += 500;
                            if (waitedMs < 3000) continue;
                        } catch (Exception x) {
                            continue;
                        }
                    } else if (productState.active && productState.owned && productState.state == 2) {
                        ownershipVerified = 1;
                        break;
                    }
                    ownershipVerified = 0;
                    break;
                }
            }
            if (ownershipVerified != 0) {
                purchaseInProgress = true;
                // The pending dialog opens at most once per cycle. After the first showing the
                // flag takes the trial state, so once the trial is over, later retries skip the
                // dialog.
                if (showPendingPrompt) {
                    showPendingPrompt = isTrialActive();
                    PromptApplication prompt = pendingPrompt;
                    if (prompt == null) {
                        ErrorDialog errorDialog = new ErrorDialog(scene);
                        errorDialog.title = "Purchase pending";
                        errorDialog.message = "<p>Your payment is currently being processed by Google Play. If payment succeeds, this message will be automatically dismissed. If payment fails, the app will remain locked.</p>";
                        errorDialog.setSize(410, 240);
                        errorDialog.dismissHandler = new PromptHandler(this, 3);
                        errorDialog.callback = new DialogResultHandler(this, showUnlockedMessage);
                        prompt = PromptApplication.create(errorDialog, null);
                    }
                    pendingPrompt = prompt;
                }
                // The retry task is created once, then run immediately and again after 20 seconds.
                if (retryUnlockTask == null) {
                    retryUnlockTask = new AppTask(this, 4);
                }
                scheduler.runNow(retryUnlockTask);
                postDelayed(retryUnlockTask, "Retry unlocking", 20000);
            } else {
                if (loggingEnabled && appCracked) {
                    Preconditions.sendReport("sshaloff", "QXBwQ3JhY2tlZA", AppSupport.buildSupportReport(context, false));
                }

                // Only reached when the app is not unlocked.
                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
                Date newDate = null;
                try {
                    newDate = sdf.parse("17/08/2027");
                } catch (ParseException p) {
                }

                // Past the fixed cutoff, only the update-required dialog is shown. The return
                // skips the failed and trial prompts.
                Date date = new Date();
                if (date.after(newDate)) {
                    ErrorDialog prompt = new ErrorDialog(scene);
                    prompt.title = "Update required";
                    prompt.message = "<p>Please update the application.</p>";
                    prompt.setSize(350, 230);
                    prompt.addButton("Google Play");
                    prompt.addButton("AppMaker.example");
                    prompt.addButton("Exit");
                    prompt.offsetX = 130;
                    prompt.offsetY = 28;
                    prompt.dismissHandler = new PromptHandler(this, 0);
                    prompt.callback = new PromptResultHandler(this, 0);
                    PromptApplication.create(prompt, null);
                    return;
                }

                // A purchase that was pending but is now neither owned nor pending is handled as
                // failed: the flags reset, the pending dialog closes with "skip", and a failure
                // dialog opens.
                if (purchaseInProgress) {
                    purchaseInProgress = false;
                    showPendingPrompt = true;

                    PromptApplication prompt = pendingPrompt;
                    if (prompt != null) {
                        prompt.submit("skip");
                    }

                    ErrorDialog errorDialog = new ErrorDialog(scene);
                    errorDialog.title = "Payment failed";
                    errorDialog.message = "<p>It seems Google was unable to process your purchase. Sorry for the inconvenience.</p>";
                    errorDialog.setSize(400, 190);
                    errorDialog.dismissHandler = new PromptHandler(this, 1);
                    errorDialog.callback = new PromptResultHandler(this, 1);
                    PromptApplication.create(errorDialog, null);
                } else {
                    showTrialPrompt();
                }
            }
            return;
        }

        // Unlock path: it sends reports, closes any locked or pending dialog, makes lockState
        // visible and touchable again, runs the alignment task and clears the status text.
        if (loggingEnabled) {
            Preconditions.sendReport("sshaloff", "QXBwUHVyY2hhc2U", AppSupport.buildSupportReport(context, false));
        }
        Preconditions.sendReport("dasfloff", "QXBwVW5sb2Nr", AppSupport.buildSupportReport(context, false));

        purchaseInProgress = false;
        PromptApplication prompt = lockedPrompt;
        if (prompt != null) {
            prompt.submit("Skip");
        }

        PromptApplication pending = pendingPrompt;
        if (pending != null) {
            pending.submit("skip");
        }

        {
            ContainerComponent component = lockState;
            component.touchable = true;
            component.setOwnVisibility(true);
        }

        scheduler.runNow(alignmentTask);

        launcher.statusPanel.setStatus("");

        // With showUnlockedMessage it confirms and removes trialState. Otherwise showRatingPrompt
        // either asks for a review or removes trialState itself.
        if (showUnlockedMessage) {
            ErrorDialog errorDialog = new ErrorDialog(scene);
            errorDialog.title = "App unlocked";
            errorDialog.message = "Enjoy!";
            PromptApplication.create(errorDialog, null);
            ContainerComponent container = trialState;
            DeferredRemoval action = new DeferredRemoval(container, launcher.surface, 1);
            container.host.queueEvent(action);
        } else {
            showRatingPrompt();
        }
    }

    /**
     * Treats "Keystroked" as milliseconds and divides by 60000 to get whole minutes. For example,
     * 300000 gives 5, which shows the time and a five-minute toast. 59999 gives 0, which opens the
     * locked prompt. In both cases the alignment task runs now and again after 60 seconds.
     */
    public final void startTrial() {
        trialStarted = true;
        updateUsageTime();
        int remainingMinutes = SettingsStore.getInt("Keystroked", 0) / 60000;
        if (remainingMinutes > 0) {
            launcher.statusPanel.setStatus("Trial: " + remainingMinutes + " min");
            PromptApplication prompt = lockedPrompt;
            if (prompt != null) {
                // While time remains, any open lock dialog is closed.
                prompt.submit("Skip");
            }
            if (remainingMinutes == 5) {
                scene.toastOverlay.show(5000, "5 minutes to daily trial end");
            }
        } else {
            launcher.statusPanel.setStatus("Trial: 0 min");
            showLockedPrompt();
        }

        if (alignmentTask == null) {
            alignmentTask = new AppTask(this, 3);
        }
        scheduler.runNow(alignmentTask);
        postDelayed(alignmentTask, "Fix window alignment", 60000);
    }

    /**
     * Clears the owned flag before launching, so a check made during the flow does not see earlier
     * ownership. Returns true only when the billing flow starts with response code 0 (OK).
     * Otherwise it logs the reason and returns false.
     */
    public final boolean launchPurchaseFlow() {
        billingStarted = true;
        getBillingClient().getProduct("buy_app").owned = false;

        BillingClient billing = getBillingClient();
        ProductState productState = billing.getProduct("buy_app");
        String error;
        if (productState != null) {
            ProductDetails details = productState.details;
            if (details != null) {
                // The billing flow parameters for the single product.
                BillingFlowParams.ProductDetailsParams productParams = BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(details).build();
                BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                        .setProductDetailsParamsList(Collections.singletonList(productParams)).build();
                BillingResult result = billing.flowLauncher.launchBillingFlow(activity, flowParams);
                if (result.getResponseCode() == 0) {
                    billing.purchaseStarted = true;
                    return true;
                }
                error = "Billing failed: + " + result.getDebugMessage();
            } else {
                error = "Unknown product: buy_app. Make sure you've added this product (if it's valid) while initializing billing.";
            }
        } else {
            error = "Unknown product: buy_app. Make sure you've added this product (if it's valid) while initializing billing.";
        }
        AppLog.debug("IAP", error);
        return false;
    }

    /**
     * While the trial is active, it shows the rating prompt and starts trial timing. Otherwise it
     * opens the trial dialog once and caches it in trialPeriodPrompt.
     */
    public final void showTrialPrompt() {
        if (isTrialActive()) {
            showRatingPrompt();
            startTrial();
            return;
        }

        // Payment is offered only when billing is connected and no purchase is pending. That
        // choice sets both the message and the dialog height (295 versus 275).
        boolean hasPaymentOption = getBillingClient().connected && !purchaseInProgress;
        PromptApplication prompt = trialPeriodPrompt;
        if (prompt == null) {
            String messageTemplate = "The app is running in trial mode. When the trial period is over, the app locks. However, you can:<ul><li>Continue to use the app for <strong>1 hour everyday</strong>,";
            String paymentOption = hasPaymentOption ? "<li><strong>Pay</strong> to unlock the app,</li>" : "";

            ErrorDialog errorDialog = new ErrorDialog(scene);
            errorDialog.title = "Trial period";
            errorDialog.addStyle(".button-text { line-height: 18px; } ul { margin-top: 5px; }");
            errorDialog.message = MessageFormat.concat(new StringBuilder(messageTemplate), paymentOption, "<li>Contact the developers to unlock the app for you.</li></ul>");
            // When there is no payment option, a null label is passed for the first button.
            errorDialog.addButton(hasPaymentOption ? "Buy full version" : null);
            errorDialog.addButton("Contact developers");
            errorDialog.addButton("Continue<br>trial");
            errorDialog.setSize(440, hasPaymentOption ? 295 : 275);
            errorDialog.offsetX = 100;
            errorDialog.offsetY = 40;
            // One handler serves both button results and dismissal.
            PromptResultHandler handler = new PromptResultHandler(this, 3);
            errorDialog.callback = handler;
            errorDialog.dismissHandler = handler;
            prompt = PromptApplication.create(errorDialog, null);
        }
        trialPeriodPrompt = prompt;
    }

    /**
     * Scales the look angles by the negated transition progress. For example, progress 0.7 and x =
     * 10 give -7. When forced, already animating or marked dirty, it hands the targets to the
     * animator. Otherwise it writes them straight to cursorState.
     */
    public final void updateLookAngles(float x, float y, boolean forceUpdate) {
        float progress = -scene.transitionProgress;
        float newX = x * progress;
        float newY = y * progress;
        if (forceUpdate || motionUpdater.animating || lookDirty) {
            lookDirty = false;
            synchronized (motionUpdater) {
                ViewOffsetAnimator animator = motionUpdater;
                animator.targetX = newX;
                animator.targetY = newY;
                // The animator is enqueued only when it is not already running, so one animation
                // run picks up the updated targets.
                if (!animator.animating) {
                    VrScene.dispatcher.enqueue(animator);
                }
            }
        } else {
            TouchGroup filter = cursorState;
            filter.offsetX = newX;
            filter.offsetY = newY;
        }
        // With progress 0 the offsets are always 0, so no render is requested.
        if (progress != 0.0f) {
            scene.requestRender();
        }
    }

    public final void runLater(Runnable task) {
        scheduler.enqueue(task);
    }

    public final void postDelayed(Runnable callback, String description, long delay) {
        scheduler.postDelayed(callback, description, delay);
    }

    /**
     * Runs on each trial check. On the first check of a later calendar day it may reset the
     * "Keystroked" counter. It always saves the current time as the new reference.
     */
    public final void updateUsageTime() {
        Calendar now = Calendar.getInstance();
        Calendar referenceTime = Calendar.getInstance();
        now.setTime(new Date());

        long storedTime = SettingsStore.prefs.getLong("Dynamic touch flags", 0L);

        referenceTime.setTimeInMillis(storedTime);
        boolean isSameDay = referenceTime.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR)
                && referenceTime.get(Calendar.YEAR) == now.get(Calendar.YEAR);
        boolean isNewerTime = now.after(referenceTime);

        long usageLimit = 3631141;

        // On the same day, or when the clock has moved back, the counter stays as it is.
        if (!(isNewerTime && !isSameDay)) {
            // Same day or clock rolled back.
        } else if (storedTime == 0) {
            SettingsStore.putInt(21605706, "Keystroked");
        } else {
            // Stored values above 21605706 compare as 3631141. For example, 1000000 is below
            // usageLimit, so it is reset to 3631141 and a report is sent. 5000000 stays unchanged.
            int previousUsed = SettingsStore.getInt("Keystroked", 0);
            int compareBase = previousUsed > 21605706 ? 3631141 : previousUsed;
            if (usageLimit > compareBase) {
                Preconditions.sendReport("zlatloff", "VHJpYWxFbmQ", AppSupport.buildSupportReport(activity, false));
                SettingsStore.putInt((int) usageLimit, "Keystroked");
            }
        }

        // The time is saved even after a rollback, which moves the reference back with the clock.
        // Listeners are notified by hand because the editor is used directly.
        long timestamp = now.getTimeInMillis();
        SharedPreferences.Editor editor = SettingsStore.prefs.edit();
        editor.putLong("Dynamic touch flags", timestamp);
        editor.apply();
        SettingsStore.listeners.notifyListeners("Dynamic touch flags");
    }

    /**
     * Shows a billing error. Its callback wraps the given task with code 11, and dismissing it
     * goes to PromptDelegate.
     */
    public final void showBillingError(AppTask task) {
        ErrorDialog prompt = new ErrorDialog(scene);
        prompt.title = "Billing Problem";
        prompt.message = "Couldn't contact Google Play Billing.";
        prompt.setSize(300, 190);
        prompt.dismissHandler = new PromptDelegate(this);
        prompt.callback = new CctBackendTask(task, 11);
        PromptApplication.create(prompt, null);
    }

    /**
     * Creates the locked dialog only once. It cannot be closed by the user and stays until
     * something submits a result to it, as startTrial and the unlock path do.
     */
    public final void showLockedPrompt() {
        if (lockedPrompt != null) {
            return;
        }

        boolean hasPaymentOption = getBillingClient().connected;

        ErrorDialog errorDialog = new ErrorDialog(scene);
        errorDialog.title = "App locked";
        errorDialog.addStyle("ul { margin-top: 5px; }");
        String daily = "Your daily trial period is over. You can:<ul><li>Wait till tomorrow,</li>";
        String paymentOption = hasPaymentOption ? "<li>Pay to unlock,</li>" : "";
        errorDialog.message = MessageFormat.concat(new StringBuilder(daily), paymentOption, "<li>Contact the developers to unlock the app for you.</li></ul>");
        errorDialog.setSize(500, hasPaymentOption ? 240 : 220);
        errorDialog.closeable = false;
        errorDialog.addButton(hasPaymentOption ? "Pay to unlock" : null);
        errorDialog.addButton("Contact developers");
        errorDialog.offsetX = 180;
        errorDialog.offsetY = 28;
        errorDialog.closeable = false;
        errorDialog.dismissHandler = new PromptHandler(this, 2);
        errorDialog.callback = new PromptResultHandler(this, 2);
        lockedPrompt = PromptApplication.create(errorDialog, null);
    }

    /**
     * Brings usage time up to date first, then reports the trial as active when the stored
     * "Keystroked" value is below 59765. For example, 0 returns true.
     */
    public final boolean isTrialActive() {
        long currentTime = new Date().getTime();
        if (SettingsStore.prefs.getLong("Server signature", 0L) > currentTime && SettingsStore.prefs.getLong("Server signature", -1L) == -1L) {
            SharedPreferences.Editor editor = SettingsStore.prefs.edit();
            editor.putLong("Server signature", currentTime);
            editor.apply();
            SettingsStore.listeners.notifyListeners("Server signature");
        }
        updateUsageTime();
        int usedTime = SettingsStore.getInt("Keystroked", 0);
        return usedTime < 59765;
    }

    /**
     * Chooses the VR or general preference. It defaults to on in VR mode and gives a progress of
     * 0.7 when on, else 0. A change marks the look as dirty so the next update animates.
     */
    public final void refreshLookingAround() {
        String preferenceKey = scene.isVrMode
                ? "Settings_VR_LookingAround"
                : "Settings_General_LookingAround";
        boolean preferenceEnabled = SettingsStore.getBoolean(preferenceKey, scene.isVrMode);
        float newProgress = preferenceEnabled ? 0.7f : 0.0f;
        float oldProgress = scene.transitionProgress;
        scene.transitionProgress = newProgress;
        scene.requestRender();
        if (oldProgress != newProgress) {
            lookDirty = true;
        }
    }
}

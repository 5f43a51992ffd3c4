/*
 * Routes the answer of one licensing dialog, picked by choice: 0 is the store choice, 1 reopens
 * the trial prompt, 2 is the locked prompt, 3 is the trial-period prompt, and any other value is
 * the rating prompt. Purchase answers start the purchase flow; when it does not start, they post
 * an AppTask that shows the same prompt again. Contact answers email support and show the prompt
 * again.
 */
package app.download;

import android.content.Intent;
import android.net.Uri;

import app.bridge.AppPromptListener;
import app.bridge.ChoiceListener;
import app.touch.SettingsStore;
import app.window.DeferredRemoval;
import app.window.FrameBufferedWindow;
import app.window.BaseWindowGroup;
import com.garsanix.vr_desktop.Applications.PromptApplication;
import com.garsanix.vr_desktop.LaunchActivity;

public final class PromptResultHandler implements ChoiceListener, AppPromptListener {
    public final int choice;
    public final LicenseManager host;

    public PromptResultHandler(LicenseManager host, int choice) {
        this.choice = choice;
        this.host = host;
    }

    @Override
    public final void onSelect(PromptApplication prompt) {
    }

    /** The trial prompt closed unanswered (by its ×) goes on as any other answer does. */
    @Override
    public final void onCancel(PromptApplication prompt) {
        // Only the host's current trial prompt counts; other prompts are cancelled without effect.
        // onChoice("") then follows this handler's own choice branch.
        if (host.trialPeriodPrompt == prompt) {
            onChoice("");
        }
    }

    @Override
    public final void onChoice(String result) {
        Intent search;
        int taskType = this.choice;
        LicenseManager host = this.host;
        switch (taskType) {
            case 0: {
                host.getClass();
                boolean playStore = result.equals("Google Play");
                LaunchActivity activity = host.activity;
                if (playStore) {
                    search = new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=example.vendor.app"));
                    activity.startActivity(search);
                } else if (result.equals("AppMaker.example")) {
                    search = new Intent("android.intent.action.VIEW", Uri.parse("https://vendor.example/Download"));
                    activity.startActivity(search);
                }
                // The activity finishes whatever the answer was, including one that matches
                // neither destination.
                activity.finish();
                return;
            }
            case 1: {
                // Without an active trial, the lock window is made touchable and visible again
                // before the prompt reappears.
                if (!host.isTrialActive()) {
                    BaseWindowGroup _lockWindow = host.lockState;
                    _lockWindow.touchable = true;
                    _lockWindow.setOwnVisibility(true);
                }
                host.showTrialPrompt();
                return;
            }
            case 2: {
                // The field is cleared before the answer is handled, so it no longer points at the
                // answered prompt; an unrecognised answer does nothing more than this.
                host.lockedPrompt = null;
                if (result.equals("Pay to unlock")) {
                    if (!host.launchPurchaseFlow()) {
                        host.runLater(new AppTask(host, 7));
                    }
                    return;
                } else if (result.equals("Contact developers")) {
                    host.emailSupport();
                    host.showLockedPrompt();
                    return;
                } else if (result.equals("Skip")) {
                    BaseWindowGroup _lockWindow = host.lockState;
                    _lockWindow.touchable = true;
                    _lockWindow.setOwnVisibility(true);
                    return;
                }
                return;
            }
            case 3: {
                // Any answer other than buy or contact, including the empty one from onCancel,
                // shows the rating prompt and starts the trial.
                host.trialPeriodPrompt = null;
                if (result.equals("Buy full version")) {
                    if (!host.launchPurchaseFlow()) {
                        host.runLater(new AppTask(host, 6));
                    }
                    return;
                } else if (result.equals("Contact developers")) {
                    host.emailSupport();
                    host.showTrialPrompt();
                    return;
                } else {
                    host.showRatingPrompt();
                    host.startTrial();
                    return;
                }
            }
            default: {
                host.getClass();
                if (result.equals("Write review")) {
                    search = new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=example.vendor.app"));
                    host.activity.startActivity(search);
                    // The flag is stored as false only when the review page was opened; other
                    // answers leave it as it was.
                    SettingsStore.putBoolean("Should ask for rating", false);
                }
                // Every rating answer, not only "Write review", ends by queueing a DeferredRemoval
                // of the trial window group from the launcher surface through its host's event
                // queue.
                BaseWindowGroup _trialState = host.trialState;
                FrameBufferedWindow _launcherApp = host.launcher.surface;
                _trialState.getClass();
                DeferredRemoval remove = new DeferredRemoval(_trialState, _launcherApp, 1);
                _trialState.host.queueEvent(remove);
            }
        }
    }
}

/*
 * Compares the clicked label against localized strings read from the stored context. The start
 * label opens the guide, passing the prompt scene and a note that it was opened from the dialog.
 * Any other label leads to the gestures tutorial, if a dialog callback was given. The never label
 * also first turns off the saved setting that shows the phantom-process dialog. The fields are
 * typed Object and cast back on each choice.
 */
package app.pairing;

import android.content.Context;

import app.bridge.ChoiceListener;
import app.bridge.GestureTutorialDialog;
import app.download.VrScene;
import app.touch.SettingsStore;

import com.garsanix.vr_desktop.LaunchActivity;
import com.garsanix.vr_desktop.PhantomProcessKillingDisablingGuide.PhantomProcessKillingDisablingGuideActivity;

import nom.vrd.R;

/**
 * Answers the phantom-process prompt of LinuxApplication with the chosen button's label.
 */
public final class PhantomKillCallback implements ChoiceListener {
    /**
     * The constructor stores a LaunchActivity here, a VrScene in processOrFeature and a
     * GestureTutorialDialog in resultOrCallback. Those types match the casts made in onChoice.
     */
    public final Object contextOrError;
    public final boolean forceFlag;
    public final Object processOrFeature;
    public final Object resultOrCallback;

    public PhantomKillCallback(LaunchActivity availabilityContext, VrScene prompt, GestureTutorialDialog dialogCallback, boolean theme) {
        this.contextOrError = availabilityContext;
        this.processOrFeature = prompt;
        this.resultOrCallback = dialogCallback;
        this.forceFlag = theme;
    }

    @Override
    public final void onChoice(String buttonText) {

        Context context = (Context) this.contextOrError;
        VrScene prompt = (VrScene) this.processOrFeature;
        GestureTutorialDialog dialogCallback = (GestureTutorialDialog) this.resultOrCallback;
        // Labels are matched as text against the current resources, so an unrecognized label is
        // treated like any non-start choice.
        if (buttonText.equals(context.getResources().getString(R.string.ppkt_prompt_button_start))) {
            PhantomProcessKillingDisablingGuideActivity.startGuide(prompt, "<pre><br>Initiated from dialog.<br></pre>");
        } else {
            if (buttonText.equals(context.getResources().getString(R.string.ppkt_prompt_button_never))) {
                SettingsStore.putBoolean("Should show phantom process killing dialog", false);
            }
            if (dialogCallback != null) {
                dialogCallback.showGesturesTutorial();
            }
        }
    }
}

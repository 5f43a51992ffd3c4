package app.pairing;

import android.content.Context;
import android.os.RemoteException;

import app.bridge.GestureTutorialDialog;
import app.bridge.PromptValidator;
import app.download.VrScene;
import app.touch.SettingsStore;

import com.garsanix.vr_desktop.LaunchActivity;
import com.garsanix.vr_desktop.PhantomProcessKillingDisablingGuide.PhantomProcessKillingDisablingGuideActivity;

import nom.vrd.R;

import org.mozilla.gecko.process.GeckoProcessManager;
import org.mozilla.gecko.process.GeckoProcessType;
import org.mozilla.geckoview.GeckoResult;

/**
 * Each constructor fills the fields with different types. accept only works after the second
 * constructor, and onResult only works after the first, otherwise the casts throw.
 */
public final class PhantomKillCallback implements PromptValidator, GeckoResult.Consumer {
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

    public PhantomKillCallback(boolean booting, RemoteException detailMessage, GeckoProcessType launchType, GeckoResult connection) {
        this.forceFlag = booting;
        this.contextOrError = detailMessage;
        this.processOrFeature = launchType;
        this.resultOrCallback = connection;
    }

    @Override
    public final void accept(Object obj) {
        // Valid only when built with the GeckoProcessType constructor.
        GeckoProcessManager.d(this.forceFlag, (RemoteException) this.contextOrError, (GeckoProcessType) this.processOrFeature, (GeckoResult) this.resultOrCallback, (Throwable) obj);
    }

    @Override
    public final void onResult(String buttonText) {
        Context context = (Context) this.contextOrError;
        VrScene prompt = (VrScene) this.processOrFeature;
        GestureTutorialDialog dialogCallback = (GestureTutorialDialog) this.resultOrCallback;
        // Buttons are matched by their localized label, so the text must equal the resource string
        // exactly.
        if (buttonText.equals(context.getResources().getString(R.string.ppkt_prompt_button_start))) {
            PhantomProcessKillingDisablingGuideActivity.startTutorial(prompt, "<pre><br>Initiated from dialog.<br></pre>");
        } else {
            if (buttonText.equals(context.getResources().getString(R.string.ppkt_prompt_button_never))) {
                // Choosing "never" stores the opt-out, then falls through to the tutorial like any
                // other dismissal.
                SettingsStore.putBoolean("Should show phantom process killing dialog", false);
            }
            // dialogCallback may be null, in which case no tutorial is shown.
            if (dialogCallback != null) {
                dialogCallback.showGesturesTutorial();
            }
        }
    }
}

/*
 * Adapts log output from command runs for the guide activity. Each line of text goes straight to
 * an optional OutputListener, while a result records the failing command and schedules the
 * listener's onFinished on the UI thread.
 */
package app.pairing;

import app.touch.LogSink;

import com.garsanix.vr_desktop.PhantomProcessKillingDisablingGuide.PhantomProcessKillingDisablingGuideActivity;

public final class ActivityLogSink implements LogSink {
    public final PhantomProcessKillingDisablingGuideActivity activity;
    public final OutputListener listener;

    public ActivityLogSink(PhantomProcessKillingDisablingGuideActivity activity, OutputListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    @Override
    public final void onOutput(String output) {
        OutputListener listener = this.listener;
        if (listener != null) {
            listener.onOutput(output);
        }
    }

    @Override
    public final void onResult(String input, boolean success) {
        // Stores the input in a static field on failure and clears it on success, so the field
        // reflects only the latest result.
        PhantomProcessKillingDisablingGuideActivity.failingCommand = success ? null : input;
        OutputListener listener = this.listener;
        if (listener != null) {
            // Kind 1 makes PageRunnable call onFinished on the listener; with a null listener
            // nothing is scheduled.
            PageRunnable pageRunnable = new PageRunnable(listener, success, 1);
            this.activity.runOnUiThread(pageRunnable);
        }
    }
}

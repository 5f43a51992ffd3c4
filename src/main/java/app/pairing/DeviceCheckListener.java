/*
 * Watches command output for a sign that a device is connected. When the command ends, it
 * schedules a BackgroundTask one second later through the activity's view flipper, passing this
 * listener and the callback to it. The connected flag holds the verdict from the most recent
 * output line only.
 */
package app.pairing;

import app.download.TaggedHolder;

import app.tasks.BackgroundTask;

import app.touch.AppLog;

import com.garsanix.vr_desktop.PhantomProcessKillingDisablingGuide.PhantomProcessKillingDisablingGuideActivity;

public final class DeviceCheckListener implements OutputListener {
    public final PhantomProcessKillingDisablingGuideActivity activity;
    public final TaggedHolder callback;
    public boolean checking;
    public boolean connected;

    public DeviceCheckListener(PhantomProcessKillingDisablingGuideActivity activity, TaggedHolder callback) {
        this.activity = activity;
        this.callback = callback;
        this.checking = true;
    }

    @Override
    public final void onOutput(String output) {
        AppLog.error("sdf", output);
        // Each line overwrites the flag, so a later line that contains neither phrase clears an
        // earlier match.
        this.connected = output.contains("connected to localhost") || output.contains("\tdevice");
    }

    @Override
    public final void onFinished() {
        PhantomProcessKillingDisablingGuideActivity phantomProcessKillingDisablingGuideActivity = this.activity;
        BackgroundTask checkTask = new BackgroundTask(6, this, this.callback);
        // Posting on a view runs the task on the UI thread after 1000 ms; the task is built with
        // code 6, this listener and the callback.
        phantomProcessKillingDisablingGuideActivity.viewFlipper.postDelayed(checkTask, 1000L);
    }
}

/*
 * Runs one of two self-repeating jobs, chosen by kind. Kind 0 adds one to "Interactive time" for
 * each minute in which input was seen. Any other kind waits for web-extension messaging to be
 * ready, then posts a follow-up task after 100 ms.
 */
package app.download;

import app.gecko.WebExtensionMessaging;
import app.touch.SettingsStore;

public final class StartupTask implements Runnable {
    public final int kind;
    public final LicenseManager host;

    public StartupTask(LicenseManager host, int kind) {
        this.kind = kind;
        this.host = host;
    }

    @Override
    public final void run() {
        switch (kind) {
            default:
                if (WebExtensionMessaging.messagingReady) {
            VrScene.dispatcher.postDelayed(new androidx.lifecycle.MultiRoleTask(this, 18), "startAppsTask", 100L);
                } else {
                    VrScene.dispatcher.enqueue(this);
                }
                return;
            case 0:
                // If input came 30 s ago, this minute counts; if it came 90 s ago, it does not.
                // Either way the task reposts itself for the next minute.
                if (System.currentTimeMillis() - host.inputController.idleSince < 60000L) {
                    SettingsStore.putInt(SettingsStore.getInt("Interactive time", 0) + 1, "Interactive time");
                }
                host.postDelayed(this, "Measure interactive time", 60000L);
        }
    }
}

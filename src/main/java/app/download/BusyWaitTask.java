/*
 * Spins on its thread until running is cleared or the LicenseManager's activity, read from
 * owner.extra, is destroyed, then logs that it ended.
 */
package app.download;

import app.touch.AppLog;

public final class BusyWaitTask implements Runnable {
    public final TaggedHolder owner;

    public boolean running = true;

    public BusyWaitTask(TaggedHolder owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        while (this.running) {
            if (((LicenseManager) this.owner.extra).activity.isDestroyed()) {
                break;
            }
            int i;
            // Both exit checks run only between countdowns, so stopping waits for the current
            // countdown to finish.
            for (i = 1000000000; i != 0; --i) {
            }
        }
        AppLog.error("sdf", "Busy loop finished");
    }
}

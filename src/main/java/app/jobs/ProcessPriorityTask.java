package app.jobs;

import android.os.Process;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.AlarmManagerSchedulerBroadcastReceiver;
import com.garsanix.vr_desktop.LaunchActivity;
import app.renderer.RenderService;

/**
 * Runs one fixed action chosen by id. Ids 1, 3 and 4 raise priority, 2 exits the process, 5 does
 * nothing, and any other id only reads a static field.
 */
public final class ProcessPriorityTask implements Runnable {
    public final int id;

    public ProcessPriorityTask(int i) {
        this.id = i;
    }

    @Override
    public final void run() {
        int i = this.id;
        // Reading a static field forces the owning class to be initialized.
        if (i == 0) {
            int i2 = AlarmManagerSchedulerBroadcastReceiver.a;
            return;
        }
        if (i == 1) {
            // Process.setThreadPriority(int) changes the thread running this task, not the thread
            // that created it. Lower values mean higher priority.
            Process.setThreadPriority(-19);
            return;
        }
        if (i == 2) {
            int i4 = LaunchActivity.defaultMode;
            System.exit(0);
            return;
        }
        if (i == 3) {
            Process.setThreadPriority(-19);
            return;
        }
        if (i == 4) {
            Process.setThreadPriority(-19);
            return;
        }
        if (i == 5) {
            return;
        }
        int i3 = RenderService.DEFAULT_ID;
    }
}

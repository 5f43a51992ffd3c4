package app.jobs;

import android.os.Process;

import com.garsanix.vr_desktop.LaunchActivity;
import app.renderer.RenderService;

/**
 * Runs one fixed action chosen by id. Ids 1, 3 and 4 raise priority, 2 exits the process, 5 does
 * nothing, and any other id only reads a static field (forcing its class to be initialized).
 */
public final class ProcessPriorityTask implements Runnable {
    public final int id;

    public ProcessPriorityTask(int i) {
        this.id = i;
    }

    @Override
    public final void run() {
        int i = this.id;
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

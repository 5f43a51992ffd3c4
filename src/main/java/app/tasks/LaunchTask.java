/*
 * Runnable that walks the shared Launch.pendingMaintains list in order and asks ActivityManager to
 * move each entry's task, identified by its code field, to the front. Every kind takes the same
 * default branch.
 */
package app.tasks;

import android.app.ActivityManager;
import android.content.Context;

import app.renderer.InstanceInfo;

import java.util.ArrayList;

import nom.vrd.Launch;

/**
 * Kind 2 (nom.vrd.Launch): brings the tasks kept on screen to the front. The profile installer's
 * kinds 0 and 1 went with that library (BackgroundTask 0 was their only starter).
 */
public final class LaunchTask implements Runnable {

    public final int kind;
    public final Context context;

    public LaunchTask(Context context, int kind) {
        this.kind = kind;
        this.context = context;
    }

    @Override
    public final void run() {
        switch (kind) {
            default:
                ArrayList<InstanceInfo> tasks = Launch.pendingMaintains;
                ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                for (InstanceInfo task : tasks) {
                    try {
                        // Flag 0 requests no extra move options. A failure for one task is
                        // printed, and the remaining tasks are still moved.
                        am.moveTaskToFront(task.code, 0);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                break;
        }
    }
}

package app.tasks;

import android.app.ActivityManager;
import android.content.Context;

import dispatch.ThreadDispatcher;

import app.renderer.InstanceInfo;

import java.util.ArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import nom.vrd.Launch;

import util.Preconditions;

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
            case 0:
                Executor executor = new ThreadPoolExecutor(0, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue());
                executor.execute(new LaunchTask(context, 1));
                break;
            case 1:
                Preconditions.installProfile(context, new ThreadDispatcher(5), Preconditions.defaultListener, false);
                break;
            default:
                ArrayList<InstanceInfo> tasks = Launch.pendingMaintains;
                ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                for (InstanceInfo task : tasks) {
                    try {
                        am.moveTaskToFront(task.code, 0);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                break;
        }
    }
}

/*
 * Hands frame work for a VR scene to its frameTasks list. Both scheduling overrides ignore the
 * task name and add the callback while holding that list's lock, so adds from several threads do
 * not interleave.
 */
package app.download;

import android.os.Looper;

import app.touch.FrameDispatcher;

public final class DeployHandler extends FrameDispatcher {
    public final VrScene scene;

    public DeployHandler(VrScene scene,Looper looper) {
        super(looper);
        this.scene = scene;
    }

    @Override
    public void schedule(String taskName, Runnable callback) {
        synchronized (scene.frameTasks) {
            scene.frameTasks.add(callback);
        }
    }

    @Override
    public void enqueue(Runnable callback) {
        synchronized (scene.frameTasks) {
            scene.frameTasks.add(callback);
        }
    }

    @Override
    public void runNow(Runnable runnable) {
        // This cancels the runnable instead of running it. It is removed from the handler queue,
        // from the pending and running sets (locking pending, then running) and from the scene's
        // frameTasks.
        handler.removeCallbacks(runnable);
        synchronized (pending) {
            synchronized (running) {
                pending.remove(runnable);
                running.remove(runnable);
            }
        }
        synchronized (scene.frameTasks) {
            scene.frameTasks.remove(runnable);
        }
    }
}

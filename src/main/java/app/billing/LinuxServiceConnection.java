/*
 * The binder is wrapped by RendererProxy.asInterface and stored, and bound is set to true, all
 * before updateSurface runs. The activity therefore already sees the renderer when it pushes its
 * surface. A disconnect clears bound first, then drops the service reference.
 */
package app.billing;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import app.renderer.RendererProxy;

import nom.vrd.LinuxActivity;

/**
 * Connection of a Linux activity to its render service: on connect it keeps the renderer and
 * hands it the activity's surface.
 */
public final class LinuxServiceConnection implements ServiceConnection {
    public final LinuxActivity activity;

    public LinuxServiceConnection(LinuxActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        activity.service = RendererProxy.asInterface(binder);
        activity.bound = true;
        activity.updateSurface();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        activity.bound = false;
        activity.service = null;
    }
}

/*
 * Application object holding the process-wide thread group and the VrScene that LaunchActivity
 * stores as vrManager.
 */
package com.garsanix.vr_desktop;

import android.app.Application;

import app.download.VrScene;

public class MyApplication extends Application {

    public final ThreadGroup threadGroup = new ThreadGroup("MyThreadGroup");

    public VrScene vrManager;

    @Override
    public final void onCreate() {
        super.onCreate();
    }
}

/*
 * A FramedWindowApplication subclass built from an ActivityConfig, whose constructor never returns
 * normally.
 */
package com.garsanix.vr_desktop.Applications;

import app.bridge.ActivityConfig;

public class ActivityApplication extends FramedWindowApplication{
    
    public ActivityApplication(ActivityConfig settings){
        throw null;
    }
}

/*
 * A FramedWindowApplication subclass built from an AndroidViewConfig; its constructor creates a
 * 1x1 OrthoProjection and then never returns normally.
 */
package com.garsanix.vr_desktop.Applications;

import app.bridge.AndroidViewConfig;
import app.projection.OrthoProjection;

public class AndroidViewApplication extends FramedWindowApplication{
    
    public AndroidViewApplication(AndroidViewConfig settings){
        new OrthoProjection(1, 1);
        throw null;
    }
}

/*
 * Preference listener whose kind decides both the expected window type and the action. Kind 0
 * refreshes a NomXWindow's sharpen flag and sets cursorState to 2 so FrameCallback requests a
 * render on the next frame. Kind 1 refreshes an XvfbWindow's sharpen flag, and any other kind
 * schedules a PageTask on a fullscreen DesktopSurface after 100 ms. A target of another type than
 * its kind expects fails with ClassCastException.
 */
package app.desktop.input;

import com.garsanix.vr_desktop.Applications.SettingsApplication;

import app.download.VrScene;
import app.touch.PrefListener;
import app.window.DesktopSurface;
import app.window.PageTask;
import app.window.RenderableWindow;

public final class SettingsCallback implements PrefListener {
    public final int kind;
    public final RenderableWindow target;

    public SettingsCallback(RenderableWindow target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void execute() {
        int kind = this.kind;
        RenderableWindow target = this.target;
        switch (kind) {
            case 0:
                var r = (NomXWindow) target;
                r.sharpenEnabled = SettingsApplication.isSharpenEnabled();
                r.cursorState = 2;

                return;
            case 1:
                var t = (XvfbWindow) target;
                t.sharpenEnabled = SettingsApplication.isSharpenEnabled();
                return;
            default:
                var surfaceView = (DesktopSurface) target;
                if (surfaceView.fullscreen != false) {
                    VrScene.dispatcher.postDelayed(new PageTask(surfaceView, 0), "Update fullscreen dimensions", 100L);
                }
        }


    }
}

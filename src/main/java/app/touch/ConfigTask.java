/*
 * Runs a deferred screen update whose behaviour depends on kind; only kind 0 has a case, and other
 * kinds do nothing. Kind 0 copies the surface size into the scene reached through the GL surface
 * callback. It reads a vendor desktop-mode flag from the Configuration by reflection, and compares
 * the surface with the display's real size to decide fullscreen. A changed fullscreen result is
 * written back to the settings store.
 */
package app.touch;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.view.WindowManager;

import app.download.ScreenRenderer;
import app.download.VrScene;

import com.garsanix.vr_desktop.Applications.SettingsApplication;

/**
 * Kind 0 applies the surface size to the scene and recomputes desktop and fullscreen state.
 */
public final class ConfigTask implements Runnable {
    public final int kind;
    public final int width;
    public final Object target;
    public final int height;

    public ConfigTask(Object target, int width, int height, int kind) {
        this.kind = kind;
        this.target = target;
        this.width = width;
        this.height = height;
    }

    @Override
    public final void run() {
        boolean desktopMode;
        switch (this.kind) {
            case 0 -> {
                // The cast chain needs the target to be a GlSurfaceCallback whose view listener is
                // a ScreenRenderer owned by a VrScene; any other target throws ClassCastException.
                VrScene scene = (VrScene) ((ScreenRenderer) ((GlSurfaceCallback) this.target).glView.listener).owner;
                scene.screenWidth = this.width;
                scene.screenHeight = this.height;
                Context context = scene.activity;
                Configuration configuration = context.getResources().getConfiguration();
                boolean fullscreen = false;
                try {
                    Class configClass = configuration.getClass();
                    // Desktop mode is on when the instance field equals the class constant. A
                    // missing field or an access error falls into the catch and counts as not
                    // desktop mode.
                    desktopMode = configClass.getField("SEM_DESKTOP_MODE_ENABLED").getInt(configClass) == configClass.getField("semDesktopModeEnabled").getInt(configuration);
                } catch (Exception e) {
                    desktopMode = false;
                }
                scene.isDesktopMode = desktopMode;
                boolean wasFullscreen = scene.isFullscreen;
                WindowManager windowManager = (WindowManager) context.getSystemService("window");
                Point realSize = new Point();
                windowManager.getDefaultDisplay().getRealSize(realSize);
                String pageUrl = SettingsApplication.PAGE_URL;
                // IgnoreCutouts defaults to true, so by default keepCutouts is false and the
                // stricter 0.05 tolerance applies.
                boolean keepCutouts = !SettingsStore.getBoolean("Settings_General_IgnoreCutouts", true);
                float tolerance = keepCutouts ? 0.1F : 0.05F;
                // The surface counts as fullscreen when it nearly matches the real display size.
                float widthRatio = Math.abs(1.0F - (float) scene.screenWidth / realSize.x);
                // Example: on a 2400-pixel-wide display a 2300-wide surface gives about 0.042 and
                // passes 0.05, while 2200 gives about 0.083 and passes only the 0.1 tolerance.
                float heightRatio = Math.abs(1.0F - (float) scene.screenHeight / realSize.y);
                if (widthRatio < tolerance && heightRatio < tolerance) {
                    fullscreen = true;
                }
                scene.isFullscreen = fullscreen;
                // The setting is written only when the result changes, so repeated resizes with
                // the same outcome leave it alone.
                if (fullscreen != wasFullscreen) {
                    SettingsStore.putBoolean("DesktopMode_Fullscreen", fullscreen);
                }
            }
        }
    }
}

/*
 * Adapts a NomXWindow to a desktop frame source. The texture is the one the server already draws
 * into, the shader follows the window's sharpen setting, and the pixel scales relate the X screen
 * to the view. dispose undoes the window's registrations, queues a NomXDisposer when a screen is
 * held and runs the optional callback.
 */
package app.frame;

import androidx.lifecycle.MultiRoleTask;

import app.desktop.input.FrameCallback;
import app.desktop.input.NomXWindow;
import app.desktop.input.DesktopFrameSource;
import app.download.SharedRenderer;
import app.download.VrScene;
import app.touch.SettingsStore;
import app.touch.ShaderProgram;
import app.window.TextureInfo;

import support.NomXDisposer;

/**
 * Feeds a NomXWindow: its texture is the one the in-app X server draws the screen into
 * (window.textureInfo, set per frame by the window). Releasing the window gives its X screen back
 * and stops the guest.
 */
public final class NomXFrameSource implements DesktopFrameSource {
    public final NomXWindow window;
    public final VrScene scene;
    public final FrameCallback callback;
    public final androidx.fragment.app.MultiRoleHolder onDispose;

    public NomXFrameSource(NomXWindow window, VrScene scene, FrameCallback callback, androidx.fragment.app.MultiRoleHolder onDispose) {
        this.window = window;
        this.scene = scene;
        this.callback = callback;
        this.onDispose = onDispose;
    }

    @Override
    public final void release() {
        // The sharpen program is shared by all NomX windows, so release only clears its linked
        // flag instead of dropping it.
        if (NomXWindow.sharedRenderer != null) {
            NomXWindow.sharedRenderer.linked = false;
        }
    }

    @Override
    public final TextureInfo acquireTexture() {
        return window.textureInfo;
    }

    /** The sharpen program (its texel step from the X screen's size), or the scene's plain one. */
    @Override
    public final ShaderProgram getRenderer() {
        if (!window.sharpenEnabled) {
            return scene.leftDrawList;
        }
        // Built once, on first need, and shared through the static field.
        if (NomXWindow.sharedRenderer == null) {
            NomXWindow.sharedRenderer = new SharedRenderer(scene.activity);
        }
        // Max with 1 keeps a zero size from dividing by zero; e.g. a 1920-wide screen gives a step
        // of about 0.00052.
        NomXWindow.sharedRenderer.texelWidth = 1.0f / Math.max(1, window.textureInfo.width);
        NomXWindow.sharedRenderer.texelHeight = 1.0f / Math.max(1, window.textureInfo.height);
        return NomXWindow.sharedRenderer;
    }

    /** The server draws into the texture itself; the slot never changes. */
    @Override
    public final boolean onFrameReady(TextureInfo texture) {
        return false;
    }

    /** X screen pixels per window unit. */
    @Override
    public final float getPixelScaleX() {
        // Worked: a 1920-wide X screen in a 960-wide view gives 2.0.
        return (float) window.textureInfo.width / window.view.getWidth();
    }

    @Override
    public final float getPixelScaleY() {
        return (float) window.textureInfo.height / window.view.getHeight();
    }

    @Override
    public final void dispose() {
        scene.modeListeners.remove(callback);
        SettingsStore.removeListener("Settings_Linux_Sharpen", window.sharpenListener);
        // -1 means no screen is held, so no disposer is queued.
        if (window.screenIndex != -1) {
            scene.queueEvent(new MultiRoleTask(new NomXDisposer(window), 24));
        }
        // onDispose.k must hold a Runnable.
        if (onDispose != null) {
            ((Runnable) onDispose.k).run();
        }
    }
}

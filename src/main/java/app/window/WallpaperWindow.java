/*
 * Draws a fixed wallpaper image as a quad and turns pointer input, given in latitude and
 * longitude, into two gestures. Dragging shifts the TouchGroup's offsetX and offsetY, which that
 * group applies to the perspective target for its children. A short tap, when surface is set, aims
 * the launcher's projection toward the tapped spot and refocuses its view. The down, last and time
 * fields carry state between pointer actions, so a release or a move relies on the values the
 * preceding down recorded.
 */
package app.window;

import android.os.SystemClock;

import app.cache.AppSupport;
import app.download.LicenseManager;
import app.download.PromptDelegate;
import app.download.PromptResultHandler;
import app.download.VrScene;
import app.draw.ImageTexture;
import app.input.CursorMotionState;
import app.projection.LatLong;
import app.projection.OrthoProjection;
import app.touch.AppLog;
import app.touch.GlUtils;
import app.touch.ShaderProgram;
import com.garsanix.vr_desktop.Applications.LauncherApplication;
import com.garsanix.vr_desktop.LaunchActivity;

public final class WallpaperWindow extends BaseComponent {

    public final PromptDelegate host;
    public final WindowSpec renderer;
    public final ImageTexture background;
    public boolean dragEnabled = true;
    public boolean dragging;
    public PromptResultHandler surface;
    public final TouchGroup group;
    public float downX;
    public float downY;
    public float lastX;
    public float lastY;
    public long lastDownTime;

    public WallpaperWindow(VrScene host, TouchGroup touchGroup, PromptDelegate startScreen) {
        this.group = touchGroup;
        this.host = startScreen;
        // Only WindowSpec and the image loader use the scene argument. The stored host is the
        // PromptDelegate, which is used later to reach the scene's transitionProgress.
        this.renderer = new WindowSpec(1, 1, host, 1);
        LaunchActivity activity = host.activity;
        background = new ImageTexture(activity, "wallpaperBlack.png");
    }

    public final void release() {
        background.release();
    }

    public final boolean drawFront(ShaderProgram program) {
        return drawWallpaper(program);
    }

    public final boolean drawBack(ShaderProgram program) {
        return drawWallpaper(program);
    }

    public final void resize(int width, int height) {
        OrthoProjection renderer = this.renderer;
        renderer.setSize(width, height);
        renderer.setTargetSize(width, height);
        forceRedraw();
    }
    public final void forceRedraw() {
        AppLog.error("sdf", "WallpaperStaticWindow.forceRedraw() not implemented");
        Thread.dumpStack();
    }


    public final boolean onPointer(CursorMotionState cursorMotionState) {
        // Returns false when the window is not clickable or the coordinates are not a LatLong;
        // otherwise every action is consumed, including unlisted ones.
        if (this.clickable) {
            if (cursorMotionState.coordinates instanceof LatLong) {
                LatLong input = (LatLong)cursorMotionState.coordinates;
                float lon = input.longitude;
                float lat = input.latitude;
                PromptDelegate host = this.host;
                TouchGroup group = this.group;
                switch (cursorMotionState.action) {
                    case 4: case 6: {
                        lastDownTime = SystemClock.uptimeMillis();
                        // Dragging starts only if dragEnabled is set. Both the down and last
                        // positions start at the pointer, so the first move is measured from here.
                        dragging = dragEnabled;
                        downX = lastX = lon;
                        lastY = downY = lat;
                        return true;
                    }
                    case 5: case 7: {
                        dragging = false;
                        long now = SystemClock.uptimeMillis();
                        // A tap needs surface to be set, no more than 250 ms since the last down,
                        // and movement under 1.1224 in longitude and latitude units. Example:
                        // moving 0.6 by 0.8 gives a distance of 1.0, which counts as a tap.
                        if (surface != null && now - lastDownTime <= 250) {
                            float dx = lon - downX;
                            float dy = lat - downY;
                            if (((float) Math.sqrt((double) (dx * dx + dy * dy))) < 1.1224f) {
                                PromptResultHandler handler = surface;
                                float transition = 1.0f + host.host.scene.transitionProgress;
                                // The tap position is scaled by 1 + transitionProgress and the
                                // group offset is subtracted. For example, with progress 0.5,
                                // downX 20 and offsetX 10, the direction is 20.
                                float direction = transition * downX - group.offsetX;
                                float elevation = transition * downY - group.offsetY;
                                LicenseManager manager = handler.host;
                                BaseWindowGroup promptOverlay = manager.trialState;
                                FrameBufferedWindow dialogWindow = manager.launcher.surface;
                                // The launcher is re-aimed only while its dialog window is among
                                // the prompt overlay's children; otherwise the tap is consumed
                                // with no effect.
                                if (promptOverlay.children.contains(dialogWindow)) {
                                    manager.launcher.projection.setVelocity(direction, elevation);
                                    LauncherApplication.showLookHint(manager.scene, manager.launcher);
                                    manager.launcher.view.view.setActive(true);
                                    manager.launcher.view.view.refocusing = true;
                                    manager.launcher.view.markDirty();
                                    manager.scene.touchInput.scheduleHide(0, null);
                                    // Looks where the cursor window is; inputController.activeCursor must be a
                                    // RenderWindow, or this throws ClassCastException.
                                    manager.updateLookAngles(((RenderWindow) manager.inputController.activeCursor).projection.velocityYaw, ((RenderWindow) manager.inputController.activeCursor).projection.velocityPitch, true);
                                }
                            }
                        }
                        return true;
                    }
                    case 2: {
                        if (dragging) {
                            // Each move adds the change since the last sample, scaled by 1 +
                            // transitionProgress, to the group offsets, and the vertical offset is
                            // clamped to -90..90. Example: with progress 0.5, a dx of 2 raises
                            // offsetX by 3.
                            float dx = lon - lastX;
                            float dy = lat - lastY;

                            float pitch = group.offsetX + dx;
                            float speed = dx * host.host.scene.transitionProgress + pitch;
                            float yaw = group.offsetY;
                            float delta = dy * host.host.scene.transitionProgress + (yaw + dy);
                            if (delta > 90f) {
                                delta = 90f;
                            } else {
                                if (delta < -90f) {
                                    delta = -90f;
                                }
                            }
                            group.offsetX = speed;
                            group.offsetY = delta;
                            // Updating the last sample stops later moves from counting this motion
                            // twice.
                            lastX = lon;
                            lastY = lat;
                        }
                        return true;
                    }
                }
                return true;
            }
            return false;
        } else {
            return false;
        }
    }

    public final int getSlotCount() {
        return 1;
    }

    public final boolean drawWallpaper(ShaderProgram shader) {
        if (!this.isShown()) {
            return false;
        } else {
            boolean result = false;
            // state is true only when the shader's upsideDown flag disagrees with
            // AppSupport.rotated180. In that case the flag is synced, the shader is re-activated
            // and true is returned. The wallpaper is drawn either way.
            boolean state = shader.upsideDown != AppSupport.rotated180;
            shader.upsideDown = AppSupport.rotated180;

            if (state) {
                shader.use();
                result = true;
            }

            background.bind();
            WindowSpec content = this.renderer;
            GlUtils.drawQuad(content.frustum, content.matrix, content.getDefaultMatrix(), shader, true);
            return result;
        }
    }
}

/*
 * Supplies an XvfbWindow's frames by copying the Xvfb frame buffer from its memory-mapped file
 * into a GL texture sized to the display. onFrameReady copies only when the owner's frameReady
 * flag has been set by XvfbUpdateTask, clears it afterwards and retunes the owner's latencyFrames
 * from how long the copy took. getRenderer returns either the shared sharpen program held in
 * XvfbWindow or the scene's default program. dispose tears the window down and releases the
 * display claim so another window can open.
 */
package app.desktop.input;

import android.opengl.GLES20;
import android.opengl.GLES30;

import app.download.SharedRenderer;
import app.download.VrScene;
import app.pairing.PageRunnable;
import app.projection.OrthoProjection;
import app.projection.Projection;
import app.touch.AppLog;
import app.touch.GlUtils;
import app.touch.LooperThread;
import app.touch.SettingsStore;
import app.touch.ShaderProgram;
import app.window.TextureInfo;

import com.garsanix.vr_desktop.Linux.X11.XVFB;

public final class XvfbFrameSource implements DesktopFrameSource {
    public final XvfbWindow owner;
    public final int width;
    public final int height;
    public final boolean useBgra;
    public final VrScene app;
    public final XVFB xvfb;
    public final androidx.fragment.app.MultiRoleHolder onDispose;
    public final Projection scale;

    public XvfbFrameSource(XvfbWindow owner, int width, int height, boolean useBgra, VrScene app, XVFB xvfb,
                    androidx.fragment.app.MultiRoleHolder onDispose, OrthoProjection cursorProjection) {
        this.owner = owner;
        this.width = width;
        this.height = height;
        this.useBgra = useBgra;
        this.app = app;
        this.xvfb = xvfb;
        this.onDispose = onDispose;
        this.scale = cursorProjection;
    }

    @Override
    public final void release() {
        // Only clears the linked flag of the shared program. Its GL objects are deleted in
        // dispose.
        if (XvfbWindow.sharpenProgram != null) {
            XvfbWindow.sharpenProgram.linked = false;
        }
    }

    @Override
    public final TextureInfo acquireTexture() {
        // Without BGRA upload the texture swaps red and blue in the sampler and forces alpha to
        // one.
        int textureId = GlUtils.createTexture(GLES20.GL_TEXTURE_2D, this.width, this.height, true, this.useBgra);
        TextureInfo info = new TextureInfo(textureId, this.width, this.height);
        if (!this.useBgra) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, info.textureId);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES30.GL_TEXTURE_SWIZZLE_R, GLES30.GL_BLUE);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES30.GL_TEXTURE_SWIZZLE_B, GLES30.GL_RED);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES30.GL_TEXTURE_SWIZZLE_A, GLES20.GL_ONE);
        }
        return info;
    }

    @Override
    public final float getPixelScaleX() {
        // Display pixels per projection unit: a 1920-wide display in a 960-wide projection gives
        // 2.
        return ((float) this.width) / this.scale.getWidth();
    }

    @Override
    public final ShaderProgram getRenderer() {
        ShaderProgram program;
        if (this.owner.sharpenEnabled) {
            // The sharpen program is static and built lazily, so its texel step comes from the
            // first source that creates it: a 1920 x 1080 display gives 1/1920 by 1/1080.
            if (XvfbWindow.sharpenProgram == null) {
                XvfbWindow.sharpenProgram = new SharedRenderer(this.app.activity);
                float stepX = 1.0f / ((float) this.width);
                float stepY = 1.0f / ((float) this.height);
                XvfbWindow.sharpenProgram.texelWidth = stepX;
                XvfbWindow.sharpenProgram.texelHeight = stepY;
            }
            program = XvfbWindow.sharpenProgram;
        } else {
            program = this.app.leftDrawList;
        }
        program.upsideDown = false;
        return program;
    }

    @Override
    public final float getPixelScaleY() {
        return ((float) this.height) / this.scale.getHeight();
    }

    @Override
    public final void dispose() {
        // The input callback and looper are stopped first, then the settings listener and the
        // shared GL program. Clearing xvfb.stopped frees the display claim, the process is
        // destroyed only when marked as terminating, and owner.stopped makes XvfbUpdateTask stop
        // queueing itself.
        this.app.modeListeners.remove(this.owner.input.callback);
        ((LooperThread) this.owner.input.inputThread).looper.quit();
        SettingsStore.removeListener("Settings_Linux_Sharpen", this.owner.sharpenListener);
        ShaderProgram program = XvfbWindow.sharpenProgram;
        if (program != null) {
            GLES20.glDeleteProgram(program.program);
            GLES20.glDeleteShader(program.vertexShader);
            GLES20.glDeleteShader(program.fragmentShader);
        }
        XvfbWindow.sharpenProgram = null;
        XVFB xvfb = this.xvfb;
        xvfb.stopped = false;
        if (xvfb.terminating) {
            if (xvfb.process != null) {
                xvfb.process.destroy();
            }
            AppLog.error("sdf", "XVFB terminated!");
            xvfb.terminating = false;
        }
        this.owner.stopped = true;
        if (this.onDispose != null) {
            ((Runnable) this.onDispose.k).run();
        }
    }

    @Override
    public final boolean onFrameReady(TextureInfo texture) {
        // Returns false only when no copy is due and custom rendering is off; with custom
        // rendering on and no copy due it returns true without touching the texture.
        if (!this.owner.frameReady && !this.owner.customRenderEnabled) {
            return false;
        } else {
            if (this.owner.frameReady) {
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture.textureId);
                long startTime = System.nanoTime();
                boolean needsLoading = XVFB.nativeUpdateTextureFromMemoryMappedFile(this.owner.displayNumber,
                        this.width, this.height, this.useBgra);
                // When the native copy reports that loading is still going on, the loading
                // animation is posted 500 ms later.
                if (needsLoading) {
                    VrScene.dispatcher.postDelayed(new PageRunnable(this.owner, false, 2), "setDisplayLoadingAnimation", 500);
                }
                long endTime = System.nanoTime();
                long durationNs = endTime - startTime;
                float durationMs = (float) durationNs / 1000000.0f;
                // Copy rate against display rate sets the latency. A 25 ms copy gives 40; at fps
                // 60, 7 * (60 - 40) / 40 = 3.5, so 3 frames. A 5 ms copy gives 200, a negative
                // result, and minLatency is used. The countdown is then capped at the new latency.
                float secondsPerFrame = 1000.0f / durationMs;
                float calculatedFrames = 7.0f * (this.owner.fps - secondsPerFrame) / secondsPerFrame;
                this.owner.latencyFrames = (int) calculatedFrames;
                if (this.owner.latencyFrames < XvfbWindow.minLatency) {
                    this.owner.latencyFrames = XvfbWindow.minLatency;
                }
                if (this.owner.frameCountdown > this.owner.latencyFrames) {
                    this.owner.frameCountdown = this.owner.latencyFrames;
                }
                this.owner.frameReady = false;
            }
            return true;
        }
    }
}

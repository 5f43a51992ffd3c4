/*
 * Shows the screen of an in-process X server, driven through the static NomX bridge, as this
 * window's texture and forwards the window's input to that server. The constructor starts the
 * server once per process and claims one of the renderer slots in NomX.damageFlags, or shows an
 * error dialog and closes the application when none is free. drawTexture runs once per GL frame:
 * it decides whether to skip, pushes queued input and size changes to the server, and fetches the
 * current texture and cursor data into renderingInfo. It then draws the texture while the pixmap
 * is unlocked and draws the cursor as a separate blended quad on top. The input overrides pass
 * events straight to NomX native calls.
 */
package app.desktop.input;

import android.content.Context;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.opengl.GLES30;

import androidx.lifecycle.MultiRoleTask;

import app.bridge.ErrorDialog;
import app.cache.AppSupport;
import app.cursor.CursorBackground;
import app.download.SharedRenderer;
import app.download.VrScene;
import app.billing.AppUtils;
import app.frame.NomXFrameSource;
import app.input.CursorMotionState;
import app.pairing.PageRunnable;
import app.projection.OrthoProjection;
import app.projection.Projection;
import app.touch.AppLog;
import app.touch.GlUtils;
import app.touch.SettingsStore;
import app.touch.ShaderProgram;
import app.window.TextureInfo;

import com.garsanix.vr_desktop.Applications.Linux.LinuxApplication;
import com.garsanix.vr_desktop.Applications.PromptApplication;
import com.garsanix.vr_desktop.Applications.SettingsApplication;
import com.garsanix.vr_desktop.Linux.X11.NomX;
import com.garsanix.vr_desktop.NativeUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public final class NomXWindow extends DesktopWindow {
    public static SharedRenderer sharedRenderer;
    public final NomX.RenderingInfo renderingInfo;
    public final DimensionsChangedTask resizeTask;
    public final androidx.fragment.app.MultiRoleHolder activity;
    public final TextureInfo textureInfo;
    public final int screenIndex;
    public final DimensionsChangedTask autoHideCursorTask;
    public final SettingsCallback sharpenListener;
    public final boolean use16Bit;
    public final boolean lowMemory;
    public boolean sharpenEnabled;
    public final OrthoProjection cursorRect;
    public boolean sizeDirty = true;
    public CursorBackground cursorImage;
    public boolean cursorAutoHidden = false;
    /**
     * Frames still to draw even without server damage. It starts at 1 so the first drawn frame
     * always renders, and it is set back to 1 while sizeDirty or firstFrame holds.
     */
    public int pendingFrames = 1;
    public int cursorState;
    public int lastWidth;
    public int lastHeight;
    public boolean firstFrame = true;
    public boolean initialSizePending = true;
    public boolean forceRender;
    public boolean loadingAnimationShown;
    public boolean frameSkipped;
    public boolean pendingRedraw;

    public NomXWindow(LinuxApplication application, VrScene scene, OrthoProjection projection, boolean use16Bit,
            androidx.fragment.app.MultiRoleHolder activity) {
        super(application, scene, projection);
        this.renderingInfo = new NomX.RenderingInfo();
        this.textureInfo = new TextureInfo(0, 0, 0);
        this.resizeTask = new DimensionsChangedTask(this, 0);
        this.autoHideCursorTask = new DimensionsChangedTask(this, 1);
        this.cursorRect = new OrthoProjection(1, 1);
        this.use16Bit = use16Bit;
        this.activity = activity;
        this.resizable = false;
        // Below this RAM figure, drawTexture returns early on every call that follows a drawn
        // frame, so at most every second call draws.
        this.lowMemory = AppSupport.getTotalRam(scene.activity) < 5000000000L;
        this.sharpenEnabled = SettingsApplication.isSharpenEnabled();
        this.sharpenListener = new SettingsCallback(this, 0);
        SettingsStore.addListener("Settings_Linux_Sharpen", this.sharpenListener);
        FrameCallback callback = new FrameCallback(this, scene);
        scene.modeListeners.add(callback);
        NomXFrameSource handler = new NomXFrameSource(this, scene, callback, activity);
        this.frameSource = handler;
        this.source = handler;
        // Server start-up is guarded by the static NomX.renderPending, so later windows skip it
        // and only claim a renderer slot below.
        if (!NomX.renderPending) {
            Context context = scene.activity;
            AppUtils.init(context);
            // The X11 asset folder is copied under the prefix and TMPDIR is created and exported
            // before the server thread starts.
            AppSupport.copyAssetFolder(context.getAssets(), "X11", AppUtils.prefixDir.getAbsolutePath() + "/share/X11");
            File tmpDir = new File(AppUtils.getTmpDir());
            if (!tmpDir.exists()) {
                tmpDir.mkdir();
            }
            NativeUtils.nativeSetEnv("TMPDIR", tmpDir.getAbsolutePath(), true);
            NomX.renderView = scene.view;
            // The server gets the display ":" + NomX.instanceId plus "-nolock", and "-16bit" when
            // use16Bit is set.
            ArrayList<String> args = new ArrayList<>(Arrays.asList(":" + NomX.instanceId, "-nolock"));
            if (use16Bit) {
                args.add("-16bit");
            }
            new Thread(new MultiRoleTask(args, 16)).start();
            NomX.renderPending = true;
        }
        // Claim the first free renderer slot
        int slot = -1;
        // NomX.x11State counts claimed slots; when it is 2 no search is made. Otherwise the first
        // false entry of damageFlags is taken: with flags {true, false}, slot 1 is claimed and
        // x11State goes from 1 to 2. With no free entry slot stays -1.
        if (NomX.x11State != 2) {
            for (int i = 0; i < NomX.damageFlags.length; i++) {
                if (!NomX.damageFlags[i]) {
                    NomX.damageFlags[i] = true;
                    NomX.x11State++;
                    slot = i;
                    break;
                }
            }
        }
        this.screenIndex = slot;
        if (this.screenIndex != -1) {
            // Success ends the constructor here, so the dialog below only runs when no slot was
            // claimed.
            NomX.createRenderer(this.screenIndex);
            return;
        }
        ErrorDialog prompt = new ErrorDialog(scene);
        prompt.title = "Sorry!";
        prompt.message = "Maximum number of concurrent Linux windows reached.";
        prompt.setSize(300, 170);
        PromptApplication.create(prompt, null);
        ((LinuxApplication) activity.l).close();
    }

    @Override
    public final boolean drawTexture(ShaderProgram shader, boolean forceRender) {
        NomX.RenderingInfo info;
        boolean rendered;

        // The loading animation is posted once per window, 1000 ms later, and only after NomX
        // reports it is ready to initialize.
        if (NomX.readyToInitialize() && !this.loadingAnimationShown) {
            this.loadingAnimationShown = true;
            PageRunnable task = new PageRunnable(this, false, 2);
            VrScene.dispatcher.postDelayed(task, "setDisplayLoadingAnimation", 1000);
        }

        // With custom rendering the X path is bypassed: the server still ticks, but the base class
        // draws.
        if (this.customRenderEnabled) {
            NomX.processX11Tick();
            return super.drawTexture(shader, forceRender);
        }
        // The low-memory skip relies on frameSkipped being cleared only when a frame is drawn, so
        // it alternates: drawn, skipped, drawn.
        if (this.lowMemory && !this.frameSkipped) {
            this.frameSkipped = true;
            NomX.processX11Tick();
            return false;
        }

        VrScene app = this.host;
        if (app.isAnimating()) {
            this.clipRegion.dirty = true;
        }

        // True when the clip region is not dirty and its bounds are empty, meaning nothing in the
        // window is marked for redraw.
        boolean needsUpdate = (this.clipRegion.dirty || !((Rect) this.clipRegion.bounds).isEmpty()) ^ true;

        if (this.pendingFrames == 0) {
            this.pendingFrames = (this.sizeDirty | this.firstFrame) ? 1 : 0;
        }

        // The frame is skipped only when nothing is marked, no render was forced through
        // scheduleRender and no pending frames remain; the server is still ticked.
        if (needsUpdate && !this.forceRender && this.pendingFrames == 0) {
            this.frameSkipped = true;
            NomX.processX11Tick();
            return false;
        }

        // The notify descriptor is created once, on the first frame after NomX reports ready.
        if (!NomX.x11Ready && NomX.readyToInitialize()) {
            NomX.createNotifyFd();
            NomX.x11Ready = true;
        }

        boolean hasWork;
        if (!NomX.x11Ready) {
            hasWork = false;
        } else {
            // triggerFdNotify is retried while suspended or when resetPending is false; a false
            // result keeps the server suspended and the frame has no work.
            if (NomX.suspended || !NomX.resetPending) {
                NomX.suspended = !NomX.triggerFdNotify();
            }
            NomX.resetPending = true;
            hasWork = !NomX.suspended;
        }

        int screen = this.screenIndex;
        // A skipped frame asks the scene for another render so the next GL frame retries.
        if (!hasWork) {
            AppLog.error("sdf", "Screen " + screen + " skipped gl frame! ");
            app.requestRender();
            this.frameSkipped = true;
            NomX.processX11Tick();
            return false;
        }

        this.frameSkipped = false;
        this.forceRender = false;
        // The X frame is drawn whole: the window's region is marked for the draw below.
        this.clipRegion.dirty = true;

        // The window's queued input goes to the server, which then handles it.
        processEvents();
        NomX.nativeProcessInputEvents();
        // onContextReset runs once per window, on its first frame that gets past the skip checks.
        if (this.firstFrame) {
            NomX.onContextReset(screen);
            this.firstFrame = false;
        }

        // The X screen size is the view size times getScale: a 1920 x 1080 view with scale 0.5
        // gives a 960 x 540 screen. The cursor quad's target size follows the view, and the task
        // queued below runs only on the first resize.
        if (this.sizeDirty) {
            this.sizeDirty = false;
            float scale = getScale();
            int width = (int) (this.view.getWidth() * scale);
            int height = (int) (scale * this.view.getHeight());
            this.textureInfo.width = width;
            this.textureInfo.height = height;
            NomX.updateMonitorConfiguration(screen, width, height, 60);
            this.cursorRect.setTargetSize(this.view.getTargetWidth(), this.view.getTargetHeight());
            AppLog.error("sdf", "New Linux dimensions: " + this.textureInfo.width + ", " + this.textureInfo.height);
            if (this.initialSizePending) {
                VrScene.dispatcher.enqueue(new DimensionsChangedTask(this, 2));
                this.initialSizePending = false;
            }
        }

        info = this.renderingInfo;
        NomX.getRenderingInfo(screen, info);
        // Swizzles are set only when the server hands out a new texture id. Alpha is forced to
        // one; red and blue are swapped unless use16Bit is set, in which case both map to
        // themselves.
        if (info.textureId != this.textureInfo.textureId) {
            this.textureInfo.textureId = info.textureId;
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, info.textureId);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES30.GL_TEXTURE_SWIZZLE_A, GLES20.GL_ONE);
            float r = this.use16Bit ? GLES30.GL_RED : GLES30.GL_BLUE;
            float b = this.use16Bit ? GLES30.GL_BLUE : GLES30.GL_RED;
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES30.GL_TEXTURE_SWIZZLE_R, r);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES30.GL_TEXTURE_SWIZZLE_B, b);
        }
        GlUtils.checkGlError();

        // The texture is drawn when frames are pending or the server reports damage. The pixmap
        // stays unlocked only for the draw, then it is locked again with its damage cleared, and
        // one pending frame is used up.
        boolean shouldRender = this.pendingFrames > 0 || NomX.shouldUpdate(screen);
        rendered = false;
        if (shouldRender) {
            NomX.unlockPixMap(screen);
            rendered = super.drawTexture(shader, forceRender);
            NomX.lockPixMapAndEmptyDamage(screen);
            if (this.pendingFrames > 0) {
                this.pendingFrames--;
            }
        }
        GlUtils.checkGlError();

        // glFinish blocks until the GL commands have completed, and runs only for hardware-buffer
        // textures when exactly one render request exists and the server is reset and not
        // suspended.
        boolean fastPath = NomX.renderRequests == 1 && NomX.resetPending && !NomX.suspended;
        if (info.usesHardwareBuffer && fastPath) {
            GLES20.glFinish();
        }

        NomX.updateCursorTexture(screen);
        NomX.processX11Tick();

        boolean cursorVisible = info.cursorWidth != 0 && info.cursorHeight != 0;
        // A non-zero cursor position marks the cursor auto-hidden, runs the auto-hide task at
        // once, posts it again for 5000 ms later and resets the controller's idle time.
        if (info.cursorX != 0 || info.cursorY != 0) {
            this.cursorAutoHidden = true;
            VrScene.dispatcher.runNow(this.autoHideCursorTask);
            VrScene.dispatcher.postDelayed(this.autoHideCursorTask, "restoreAutoHidingTask", 5000L);
            this.host.inputController.idleSince = System.currentTimeMillis();
        }
        // The cursor is drawn only with a non-zero size and when the controller shows its cursor
        // or the auto-hide flag is set.
        boolean showCursor = cursorVisible & (this.host.inputController.cursorVisible || this.cursorAutoHidden);

        // Converts server pixels back to view units: with getScale 0.5 this is 2, so a cursor at x
        // 100 lands at 200.
        float scale = 1.0f / getScale();
        if (shouldRender || showCursor) {
            // When the texture was not redrawn, the saved background is written back at the old
            // cursor rectangle before the rectangle moves; after moving, the background under the
            // new rectangle is read, so each frame restores what the last cursor covered.
            if (!shouldRender && this.cursorImage != null) {
                NomX.writeCursorBackground(this.screenIndex, this.cursorImage.pixels, this.cursorRect.offsetX,
                        this.cursorRect.offsetY, this.cursorRect.width, this.cursorRect.height);
            }
            info.cursorX = (int) (info.cursorX * scale);
            info.cursorY = (int) (info.cursorY * scale);
            info.cursorHotX = (int) (info.cursorHotX * scale);
            info.cursorHotY = (int) (info.cursorHotY * scale);
            info.cursorWidth = (int) (info.cursorWidth * scale);
            info.cursorHeight = (int) (info.cursorHeight * scale);
            this.cursorRect.setSize(info.cursorWidth, info.cursorHeight);
            OrthoProjection proj = (OrthoProjection) this.view;
            int originX = proj.offsetX;
            int relativeX = info.cursorX - info.cursorHotX;
            int originY = proj.offsetY;
            // The quad's Y offset is measured against the view height: height 1080, cursorY 100,
            // cursorHeight 32 and hotY 0 give 1080 - 132 = 948.
            int inverseY = proj.height - (info.cursorY + info.cursorHeight - info.cursorHotY);
            this.cursorRect.setOffset(originX + relativeX, originY + inverseY);

            if (this.cursorImage != null) {
                NomX.readCursorBackground(screen, this.cursorRect.offsetX, this.cursorRect.offsetY,
                        this.cursorRect.width, this.cursorRect.height);
            }
        }
        if (showCursor) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, info.cursorTextureId);
            // Whole-number scales and 0.5 use nearest filtering so cursor pixels stay sharp; a
            // scale such as 1.5 uses linear filtering.
            boolean isFractional = scale != ((int) scale) && scale != 0.5f;
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, isFractional ? GLES20.GL_LINEAR : GLES20.GL_NEAREST);
            if (isFractional) {
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            } else {
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
            }
            // The cursor quad is drawn with upsideDown cleared, and the flag's earlier value is
            // ORed into the returned result.
            boolean flipped = shader.upsideDown;
            shader.upsideDown = false;
            shader.use();
            GLES20.glEnable(GLES20.GL_BLEND);
            OrthoProjection proj = this.cursorRect;
            GlUtils.drawQuad(proj.getFrustum(), proj.getRightMatrix(), proj.getDefaultMatrix(), shader, false);
            GLES20.glDisable(GLES20.GL_BLEND);
            rendered |= flipped;
        }
        // Only frames that get this far call finishRendering; the early returns above stop after
        // processX11Tick.
        NomX.finishRendering(screen);
        GlUtils.checkGlError();
        return rendered;
    }

    @Override
    public final int getActiveSlot() {
        // The NomX bridge object is created lazily on first call; the returned value is the static
        // display number used when the server was started.
        if (NomX.instance == null)
            NomX.instance = new NomX(this.host);
        NomX.instance.getClass();
        return NomX.instanceId;
    }

    @Override
    public final int getPointerX() {
        // Both pointer getters read the cached renderingInfo, which updateSlot, drawTexture and
        // refreshSlot refresh.
        return this.renderingInfo.cursorX;
    }

    @Override
    public final int getPointerY() {
        return this.renderingInfo.cursorY;
    }

    @Override
    public final int getActiveValue() {
        return this.screenIndex;
    }

    @Override
    public final void releaseSlot(int code, int state, boolean pressed) {
        NomX.nativeSendKeyEvent(code, state, pressed);
    }

    @Override
    public final void setSlotState(int state, boolean pressed) {
        NomX.nativeSendMouseButtonEvent(state, pressed);
    }

    @Override
    public final void refreshSlot(int x, int y, boolean relative) {
        NomX.RenderingInfo info = this.renderingInfo;
        // The local copy is updated before the server sees the move: relative adds the delta, so
        // cursorX 100 with x 5 becomes 105, while absolute replaces it.
        if (relative) {
            info.cursorX += x;
            info.cursorY += y;
        } else {
            info.cursorX = x;
            info.cursorY = y;
        }
        NomX.nativeSendMouseMoveEvent(x, y, relative);
    }

    @Override
    public final void zoomSlot(int direction) {
        NomX.nativeSendMouseScrollEvent(direction, true);
    }

    @Override
    public final void beginInput(int state, boolean hidden) {
        NomX.nativeSetCursorVisibility(state, hidden);
        // Any cursor visibility change sets cursorState to 2, whatever the arguments.
        this.cursorState = 2;
    }

    public final void bindSlot(CursorBackground image) {
        this.cursorImage = image;
    }

    @Override
    public final void updateSlot() {
        NomX.getRenderingInfo(this.screenIndex, this.renderingInfo);
    }

    @Override
    public final void focusSlot(int x) {
        NomX.nativeWarpPointerToScreen(x);
    }

    /**
     * forceRender lets the next drawTexture get past the no-damage skip; force also ensures at
     * least one pending frame, and cursorState is raised to 1 only from zero or below.
     */
    public final void scheduleRender(boolean force) {
        this.forceRender = true;
        if (force) {
            if (this.pendingFrames == 0)
                this.pendingFrames = 1;
        }
        if (this.cursorState <= 0)
            this.cursorState = 1;
    }

    /**
     * The inverse of the general scale, raised when needed so the scaled height is at least 480: a
     * 720-high view with general scale 2 gives 0.5 and a height of 360, so 480 / 720, about 0.667,
     * is returned instead.
     */
    public final float getScale() {
        float scale = 1.0f / SettingsApplication.getGeneralScale(this.host);
        Projection proj = this.view;
        int height = (int) (proj.getHeight() * scale);
        if (height < 480) {
            return 480.0f / proj.getHeight();
        }
        return scale;
    }

    @Override
    public final boolean onPointer(CursorMotionState state) {
        int action = state.action;
        // Pointer actions 4 and 6 set cursorState to 3 before the base class handles the event.
        if (action == 4 || action == 6) {
            this.cursorState = 3;
        }
        return super.onPointer(state);
    }
}

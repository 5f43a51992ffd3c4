/*
 * A JNI-backed XServer that loads the native NomX library and declares native entry points for
 * starting X11, rendering, cursor handling and input. Rendering and reset bookkeeping live in
 * static fields, so every NomX object shares the same state, and the static instanceId means they
 * all report one id. processX11Tick counts down pending render requests and wakes the X11 thread
 * when a reset is pending. The static java* helpers manage GL texture ids, set a render flag on
 * the OpenGLView and run a wait callback. These helpers use only static state and need no NomX
 * object.
 */
package com.garsanix.vr_desktop.Linux.X11;

import android.opengl.GLES20;

import androidx.fragment.app.MultiRoleHolder;

import app.checkpoint.Checkpoint;

import com.garsanix.browser_module.OpenGLView;
import com.garsanix.vr_desktop.Applications.Linux.LinuxApplication;
import com.garsanix.vr_desktop.LaunchActivity;

import app.billing.AppUtils;

import app.desktop.input.DesktopWindow;
import app.desktop.input.NomXWindow;

import app.touch.GlUtils;
import app.touch.TextureRecord;

import app.server.XServer;

import app.download.VrScene;

import app.projection.OrthoProjection;

public class NomX extends XServer {
    public static int x11State;
    public static NomX instance = null;
    public static Runnable waitCallback;
    public static boolean renderPending;

    static {
        // Runs when the class is first initialized, so the native library is loaded before any
        // native method here can be called.
        System.loadLibrary("NomX");
    }

    public static boolean resetPending, suspended;
    public static int renderRequests;
    public static OpenGLView renderView;
    public static boolean x11Ready = false;

    public NomX(VrScene state) {
        // Inserts the Checkpoint at index 0, so it comes before any mode listeners already
        // registered on the scene.
        state.modeListeners.add(0, new Checkpoint());
    }

    /**
     * A static final field takes one value from XServer.instanceCounter when the class loads, and
     * every NomX shares it.
     */
    public final static int instanceId = XServer.instanceCounter++;
    public final static boolean[] damageFlags = new boolean[2];

    public native static void nativeSetCursorVisibility(int nomXInstance, boolean visible);

    ///////////////////////////////////
    /////
    /////     Start x11
    /////
    ///////////////////////////////////
    public native static boolean startX11(String[] argv);

    public native static boolean triggerFdNotify();

    public native static void createNotifyFd();

    public native static void notifyX11Thread();

    ///////////////////////////////////
    /////
    /////     OpenGL
    /////
    ///////////////////////////////////
    public static int javaGlGenTexture() {
        return GlUtils.generateTextureId();
    }

    /**
     * Ids with no TextureRecord are ignored. A known record is always removed from
     * GlUtils.textures, but the GL texture is deleted only when the record is flagged deleted. The
     * call uses the shared nameBuffer as the one-element array that glDeleteTextures needs, so it
     * must run where a GL context is current.
     */
    public static void javaGlReleaseTexture(int textureId) {
        TextureRecord texture = GlUtils.findTexture(textureId);
        if (texture != null) {
            GlUtils.textures.remove(texture);
            if (texture.deleted) {
                GlUtils.nameBuffer[0] = textureId;
                GLES20.glDeleteTextures(1, GlUtils.nameBuffer, 0);
            }
        }
    }

    ///////////////////////////////////
    /////
    /////     Rendering
    /////
    ///////////////////////////////////
    public native static void createRenderer(int nomXInstance);

    public native static void destroyRenderer(int nomXInstance);

    public native static void lockPixMapAndEmptyDamage(int nomXInstance);

    public native static boolean shouldUpdate(int nomXInstance);

    public native static boolean shouldRedraw(int nomXInstance);

    public native static void updateCursorTexture(int nomXInstance);

    public native static void updateMonitorConfiguration(int nomXInstance, int monitorIndex, int width, int height);

    public native static void readCursorBackground(int nomXInstance, int x, int y, int width, int height);

    public native static void getRenderingInfo(int nomXInstance, RenderingInfo renderingInfo);

    public native static void finishRendering(int nomXInstance);

    public native static void unlockPixMap(int nomXInstance);

    public native static void writeCursorBackground(int nomXInstance, int textureId, int x, int y, int width, int height);

    public native static void nativeSendKeyEvent(int nomXInstance, int keyCode, boolean pressed);

    public native static void nativeSendMouseButtonEvent(int mouseButton, boolean down);

    public native static void nativeSendMouseMoveEvent(int nomXInstance, int rawMouseX, boolean pressed);

    public native static void nativeSendMouseScrollEvent(int nomXInstance, boolean positive);

    public native static void nativeWarpPointerToScreen(int nomXInstance);

    public native static void nativeProcessInputEvents();

    public static void javaRequestRender() {
        // Only sets a flag on the view and does no drawing. It does nothing while renderView is
        // null.
        if (renderView != null)
            renderView.renderRequested = true;
    }

    public static void javaWaitForSomethingCallback() {
        if (waitCallback != null)
            waitCallback.run();
    }

    public native static boolean readyToInitialize();

    public native static void onContextReset(int nomXInstance);


    public static void processX11Tick() {
        // Example: renderRequests 1, resetPending true and suspended false notify the X11 thread,
        // clear resetPending, and then lower the count to 0. With renderRequests at 3, the count
        // only drops to 2.
        if (renderRequests == 1 && resetPending && !suspended) {
            NomX.notifyX11Thread();
            resetPending = false;
        }
        // The guard keeps the counter from going below zero on idle ticks.
        if (renderRequests > 0) {
            --renderRequests;
        }
    }

    @Override
    public final DesktopWindow createWindow(LinuxApplication application, VrScene state, OrthoProjection orthoProjection, int width, int height, boolean linuxTest, MultiRoleHolder inputController) {
        // width and height are not passed on, unlike XVFB's window.
        return new NomXWindow(application, state, orthoProjection, linuxTest, inputController);
    }

    /**
     * A mutable holder passed to getRenderingInfo for cursor geometry, texture ids and the
     * hardware-buffer flag.
     */
    public static class RenderingInfo {
        public int cursorHotX, cursorHotY, cursorHeight, cursorWidth, cursorX, cursorY, textureId,
                cursorTextureId;
        public boolean usesHardwareBuffer;
    }

    @Override
    public final String getSocketDirectory(LaunchActivity launchActivity) {
        // AppUtils is initialized with the activity before getTmpDir is read.
        AppUtils.init(launchActivity);
        return AppUtils.getTmpDir() + "/.X11-unix";
    }

    @Override
    public final int getInstanceId() {
        return instanceId;
    }

    @Override
    public final void terminate() {}

    @Override
    public final boolean isAlive() {
        // States below 2 count as alive. From 2 upward, isAlive reports false.
        return x11State < 2;
    }

    @Override
    public final String getDisplayName() {
        return "";
    }

}

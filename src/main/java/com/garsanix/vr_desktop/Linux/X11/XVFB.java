/*
 * An XServer backed by a separate process, with native hooks keyed by a per-object instanceId for
 * frame-buffer files, texture updates from a memory-mapped file, keys, mouse and pointer position.
 * createWindow passes this server and the requested size into an XvfbWindow. The started,
 * terminating and stopped flags record lifecycle state: isAlive reads stopped, and terminate
 * chooses its path from it.
 */
package com.garsanix.vr_desktop.Linux.X11;

import androidx.fragment.app.MultiRoleHolder;

import com.garsanix.vr_desktop.Applications.Linux.LinuxApplication;
import com.garsanix.vr_desktop.LaunchActivity;

import app.billing.AppUtils;

import app.desktop.input.DesktopWindow;
import app.desktop.input.XvfbWindow;

import app.touch.AppLog;

import app.server.XServer;

import app.download.VrScene;

import app.projection.OrthoProjection;

public class XVFB extends XServer {
    public static native void nativeSetFrameBufferFile(int instanceId, String frameBufferPath);
    public static native void nativeResetFrameBufferFile(int instanceId);
    public static native boolean nativeUpdateTextureFromMemoryMappedFile(int instanceId, int textureId, int textureWidth, boolean bindFBO);
    public static native void nativeResetXtestScreen(int instanceId, int screenIndex);

    public static native void nativeKeyEvent(int instanceId, int code, int scanCode, int keysym, boolean pressed);
    public static native void nativeMouseButton(int instanceId, int keysym, int screenWidth, boolean pressed);
    public static native void nativeMouseMove(int instanceId, int type, int screenWidth, int screenHeight, boolean hideCursor);
    public static native void nativeMouseScroll(int instanceId, int dx, int dy);
    public static native void nativeUpdateMouseLocation(int instanceId, int screenWidth);
    public static native void nativeWarpPointerToScreen(int instanceId, int screenWidth);
    public static native int nativeGetMouseX(int instanceId);
    public static native int nativeGetMouseY(int instanceId);

    public String displayName;

    /**
     * Unlike NomX, each XVFB object takes the next counter value, so separate instances get
     * separate ids for the native calls.
     */
    public final int instanceId = XServer.instanceCounter++;
    /**
     * May be null. terminate checks it before destroying the process.
     */
    public Process process;
    public boolean started, terminating, stopped;

    @Override
    public final DesktopWindow createWindow(LinuxApplication application, VrScene state, OrthoProjection orthoProjection, int width, int height, boolean linuxTest, MultiRoleHolder inputController) {
        return new XvfbWindow(application, state, orthoProjection, width, height, linuxTest, this, inputController);
    }

    @Override
    public final int getInstanceId() {
        return instanceId;
    }

    @Override
    public final void terminate() {
        // Once stopped, terminate only marks terminating and leaves the process alone.
        if (stopped) {
            terminating = true;
        } else {
            if (process != null) {
                // Asks the process to end. The log line below is written even when there is no
                // process.
                process.destroy();
            }
            AppLog.error("sdf", "XVFB terminated!");
        }
    }

    @Override
    public final boolean isAlive() {
        return !stopped;
    }

    @Override
    public final String getSocketDirectory(LaunchActivity launchActivity) {
        AppUtils.init(launchActivity);
        return AppUtils.getTmpDir() + "/.X11-unix";
    }

    @Override
    public final String getDisplayName() {
        return displayName;
    }
}

package app.server;

import androidx.fragment.app.MultiRoleHolder;

import com.garsanix.vr_desktop.Applications.Linux.LinuxApplication;
import com.garsanix.vr_desktop.LaunchActivity;

import app.desktop.input.DesktopWindow;
import app.download.VrScene;
import app.projection.OrthoProjection;

/**
 * An X window server a Linux window shows (NomX in the app, or an Xvfb process): it makes the
 * window for a LinuxApplication and names its display for the guest.
 */
public abstract class XServer {
    // Display numbers handed out to the servers, one per server object (NomX takes one for all).
    public static int instanceCounter;

    // appAndCloseTask holds the application (l) and the task run when the window is released (k),
    // which asks the guest to shut down.
    public abstract DesktopWindow createWindow(LinuxApplication application, VrScene scene, OrthoProjection orthoProjection, int width, int height, boolean linuxTest, MultiRoleHolder appAndCloseTask);

    // The X display number.
    public abstract int getInstanceId();

    // Called once the guest has exited.
    public abstract void terminate();

    // Whether another Linux window can be shown on this server.
    public abstract boolean isAlive();

    // The folder holding the X sockets, linked into the guest's /tmp as .X11-unix.
    public abstract String getSocketDirectory(LaunchActivity launchActivity);

    // The screen geometry for DISPLAY_RESOLUTION.
    public abstract String getDisplayName();
}

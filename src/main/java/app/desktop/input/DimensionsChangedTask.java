package app.desktop.input;

import app.deploy.LinuxLaunchTask;

import com.garsanix.vr_desktop.Applications.Linux.LinuxApplication;

/**
 * Kind 0 marks the size dirty and forces a render, 1 clears the cursor auto-hide flag, and any
 * other kind starts the guest once the first X screen size is known (LinuxLaunchTask's launch
 * mode blocks its own thread until the guest exits).
 */
public final class DimensionsChangedTask implements Runnable {
    public final int kind;
    public final NomXWindow target;

    public DimensionsChangedTask(NomXWindow r, int kind) {
        this.kind = kind;
        this.target = r;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        NomXWindow target = this.target;
        switch (kind) {
            case 0:
                target.sizeDirty = true;
                target.scheduleRender(true);
                return;
            case 1:
                target.cursorAutoHidden = false;
                return;
            default:
                new Thread(LinuxApplication.threadGroup, new LinuxLaunchTask(target.app, 2), "linuxThread").start();
                return;
        }
    }
}

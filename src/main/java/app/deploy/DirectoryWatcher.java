/*
 * Watches one path with an Android FileObserver from construction onward. On an event it stops the
 * application's three mount watchers, then calls blockPornSites with the stored root path; the
 * stopped flag makes later events return early.
 */
package app.deploy;

import android.os.FileObserver;

import com.garsanix.vr_desktop.Applications.Linux.LinuxApplication;

public final class DirectoryWatcher extends FileObserver {
    public final LinuxApplication app;
    public final String rootPath;
    public boolean stopped;

    public DirectoryWatcher(LinuxApplication linuxApplication, String path, String rootPath) {
        super(path, 3078);
        this.app = linuxApplication;
        this.rootPath = rootPath;
        startWatching();
    }

    @Override // android.os.FileObserver
    public final void onEvent(int event, String path) {
        if (this.stopped) {
            return;
        }
        LinuxApplication linuxApplication = this.app;
        // If this watcher is one of the three, stopping it sets its stopped flag here, so events
        // raised while blockPornSites runs are ignored.
        linuxApplication.hostsMount.stopWatching();
        linuxApplication.manrsMount.stopWatching();
        linuxApplication.libcMount.stopWatching();
        linuxApplication.blockPornSites(this.rootPath);
    }

    @Override // android.os.FileObserver
    public final void stopWatching() {
        super.stopWatching();
        // The flag is set after the base call, and onEvent checks it first, so events delivered
        // after stopping do nothing.
        this.stopped = true;
    }
}

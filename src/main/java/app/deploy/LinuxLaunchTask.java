/*
 * Runs one of three jobs against a LinuxApplication, chosen by mode. Mode 0 asks a running session
 * to shut down through its pipe, destroys the process unless fullscreen, and closes both pipe
 * descriptors; mode 1 switches to fullscreen. Any other mode launches the session once: it
 * prepares pipes, /tmp, environment and proot bind arguments, and starts reference-counted
 * PulseAudio and virgl servers. It then runs proot, which blocks until the session ends, before
 * releasing the servers, resetting the X screen, stopping the directory watchers, and finishing
 * the activity or showing a crash dialog. The crashed flag is set before proot starts, and mode 0
 * copies it into disabled, which separates a requested close from a crash.
 */
package app.deploy;

import app.input.InputController;
import app.input.MessageFormat;

import android.app.Activity;
import android.os.Build;

import androidx.lifecycle.MultiRoleRegistry;

import com.garsanix.vr_desktop.Applications.ExitApplication;
import com.garsanix.vr_desktop.Applications.Linux.LinuxApplication;
import com.garsanix.vr_desktop.Applications.PromptApplication;
import com.garsanix.vr_desktop.Applications.SettingsApplication;
import com.garsanix.vr_desktop.LaunchActivity;
import com.garsanix.vr_desktop.Linux.X11.XVFB;
import com.garsanix.vr_desktop.NativeUtils;
import com.garsanix.vr_desktop.PhantomProcessKillingDisablingGuide.PhantomProcessKillingDisablingGuideActivity;

import app.cache.AppSupport;
import app.billing.AppUtils;
import app.billing.LinuxProcessCallback;
import app.tasks.BackgroundTask;
import app.touch.AppLog;
import app.touch.SettingsStore;
import app.download.VrScene;
import app.gecko.ActionRunnable;
import app.bridge.ErrorDialog;
import ui.support.MultiRoleDelegate;
import app.server.XServer;
import app.servers.PulseServer;
import app.servers.VirglServer;
import app.servers.VirglExitHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public final class LinuxLaunchTask implements Runnable {
    /**
     * 0 shuts the session down, 1 makes it fullscreen, any other value launches it.
     */
    public final int mode;
    public final LinuxApplication app;

    public LinuxLaunchTask(LinuxApplication app, int i) {
        this.mode = i;
        this.app = app;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int mode = this.mode;
        LinuxApplication linuxApplication = this.app;
        switch (mode) {
            case 0:
                // crashed is true only while a launched session runs, so calling mode 0 during a
                // session sets disabled, which the launch path later reads as closedNormally; with
                // no session running, disabled stays false.
                LinuxApplication.disabled = linuxApplication.crashed;
                int clientInFd = linuxApplication.clientInFd;
                // Ask the running session to shut down through its input pipe
                if (clientInFd != 0 && linuxApplication.clientOutFd != 0) {
                    NativeUtils.writeToFD(clientInFd, "shutdown");
                    try {
                        // Short pause so the session can read the shutdown token before the
                        // process may be destroyed and the pipes closed below.
                        Thread.sleep(124L);
                    } catch (Exception unused) {
                    }
                }
                // In fullscreen the process is left to exit on the token; otherwise it is
                // destroyed at once.
                if (linuxApplication.fullscreen) {
                    AppLog.debug("sdf", "Sent terminate token...");
                } else {
                    AppLog.debug("sdf", "Force closing...");
                    Process process = linuxApplication.process;
                    if (process != null) {
                        process.destroy();
                    }
                }
                // 0 means not opened (or already closed): descriptor 0 is not the session's.
                if (linuxApplication.clientInFd != 0) NativeUtils.closeFD(linuxApplication.clientInFd);
                if (linuxApplication.clientOutFd != 0) NativeUtils.closeFD(linuxApplication.clientOutFd);
                // Zeroing both descriptors makes a repeated mode 0 skip both the shutdown write
                // and the closes.
                linuxApplication.clientOutFd = 0;
                linuxApplication.clientInFd = 0;
                return;
            case 1:
                linuxApplication.setFullscreen(true);
                return;
            default:
                // shown is set true just before proot starts, so a second launch task for the same
                // application does nothing.
                if (!linuxApplication.shown) {
                    LaunchActivity launchActivity = linuxApplication.app.activity;
                    AppUtils.init(launchActivity);
                    // The image directory under the app's file path becomes the proot root
                    // filesystem (passed with -r below).
                    String imageName = LinuxApplication.isUbuntuInstalled(launchActivity) ? "Ubuntu22.04Bare" : "DebianBookworm";
                    String filePath = AppUtils.getFilePath(imageName);
                    // Because filePath becomes the guest root, tmpPath is what the session sees as
                    // /tmp.
                    String tmpPath = MessageFormat.concat(filePath, "/tmp");
                    AppUtils.commonDir.getAbsolutePath();
                    String commonHPath = AppUtils.getCommonHPath();
                    String procDir = AppUtils.commonDir + "/proc";
                    String binDir = AppUtils.getBinDir();
                    String libDir = AppUtils.getLibDir();
                    String tmpDir = AppUtils.getTmpDir();
                    AppUtils.symlinkLibs("proot", AppUtils.getFilePath(imageName) + "/GarsaNix");
                    linuxApplication.blockPornSites(AppUtils.getFilePath(imageName));
                    String clientInPath = AppUtils.getFilePath(imageName) + "/GarsaNix/clientIn";
                    String clientOutPath = AppUtils.getFilePath(imageName) + "/GarsaNix/clientOut";
                    File clientInFile = new File(clientInPath);
                    File clientOutFile = new File(clientOutPath);
                    // Stale pipe files are removed so createPipe makes fresh pipes at the same
                    // paths.
                    if (clientInFile.exists()) {
                        clientInFile.delete();
                    }
                    if (clientOutFile.exists()) {
                        clientOutFile.delete();
                    }
                    NativeUtils.createPipe(clientInPath);
                    NativeUtils.createPipe(clientOutPath);
                    // Only clientOut is opened here; clientInPath goes to a BackgroundTask on its
                    // own thread, and mode 0 sends its shutdown token only once both clientInFd
                    // and clientOutFd are nonzero.
                    linuxApplication.clientOutFd = NativeUtils.openFD(clientOutPath, true);
                    new Thread(new BackgroundTask(4, linuxApplication, clientInPath)).start();
                    // /tmp is wiped and recreated on every launch, then the X server's socket
                    // directory is linked in as /tmp/.X11-unix.
                    AppSupport.deleteRecursively(new File(tmpPath).getAbsolutePath());
                    new File(tmpPath).mkdirs();
                    XServer windowServer = linuxApplication.windowServer;
                    NativeUtils.nativeSymlink(windowServer.getSocketDirectory(launchActivity), tmpPath + "/.X11-unix");
                    // env is the environment for proot and the guest; hostEnv below is for
                    // host-side helper binaries.
                    HashMap env = new HashMap();
                    env.put("OS_VERSION", System.getProperty("os.version"));
                    env.put("ANDROID_VERSION", "" + Build.VERSION.SDK_INT);
                    env.put("PROOT_FILESYSTEM", filePath);
                    env.put("UNPROOT_TMP", tmpDir);
                    String pageUrl = SettingsApplication.PAGE_URL;
                    String locale = "en_US.UTF-8";
                    if (!SettingsStore.getBoolean("Settings_Linux_ForceEnglishLocale", false)) {
                        try {
                            // The language code is cut to five characters, e.g. "de_DE" gives
                            // "de_DE.UTF-8"; a shorter code makes substring throw, leaving the
                            // en_US default.
                            locale = AppSupport.getLanguageCode(launchActivity).substring(0, 5) + ".UTF-8";
                        } catch (Exception unused) {
                        }
                    }
                    env.put("LC_ALL", locale);
                    env.put("LANG", locale);
                    env.put("LANGUAGE", locale);
                    env.put("START_ULAUNCHER", SettingsApplication.isUlauncherEnabled(launchActivity) ? "1" : "0");
                    env.put("RUN_AS_ROOT", SettingsStore.getBoolean("Settings_Linux_RunAsRoot", true) ? "1" : "0");
                    // Both limits stay 0 when memory limiting is off.
                    long virtualMemLimit = 0;
                    long physicalMemLimit = 0;
                    if (SettingsStore.getBoolean("Settings_Linux_LimitMemory", false)) {
                        // Example: 6,000,000,000 total RAM gives (6,000,000,000 - 1,550,000,000) /
                        // 1024 = 4,345,703; below about 1,908,400,000 the result is raised to the
                        // 350,000 floor.
                        long totalRam = (AppSupport.getTotalRam(launchActivity) - 1550000000) / 1024;
                        if (totalRam < 350000) {
                            totalRam = 350000;
                        }
                        // Example: 6,000,000,000 RAM plus 2,000,000,000 swap gives 8e9 × 0.7 /
                        // 1024 = 5,468,750; 3,000,000,000 RAM and no swap gives 2,050,781, raised
                        // to 3,500,000. Both branches take physicalMemLimit from totalRam.
                        virtualMemLimit = (long) ((AppSupport.getTotalRam(launchActivity) + NativeUtils.nativeGetTotalSwapMemory()) * 0.7d / 1024.0d);
                        if (virtualMemLimit < 3500000) {
                            physicalMemLimit = totalRam;
                            virtualMemLimit = 3500000;
                        } else {
                            physicalMemLimit = totalRam;
                        }
                    }
                    env.put("PHYSICAL_MEM_LIMIT", "" + physicalMemLimit);
                    env.put("VIRTUAL_MEM_LIMIT", "" + virtualMemLimit);
                    HashMap hostEnv = new HashMap();
                    hostEnv.put("LD_LIBRARY_PATH", libDir);
                    hostEnv.put("HOME", commonHPath);
                    hostEnv.put("TMPDIR", tmpDir);
                    boolean linuxAudio = linuxApplication.linuxAudio;
                    PulseServer pulseServer = linuxApplication.pulseServer;
                    if (linuxAudio) {
                        ThreadGroup threadGroup = LinuxApplication.threadGroup;
                        // refCount is shared by all launches using this server; it is decremented
                        // after proot returns, and the daemon is stopped when it reaches 0.
                        int refCount = pulseServer.refCount + 1;
                        pulseServer.refCount = refCount;
                        // Only the first user starts the PulseAudio daemon
                        if (refCount <= 1) {
                            AppUtils.init(launchActivity);
                            String homePath = AppUtils.getCommonHPath();
                            // The PulseAudio config files are copied from assets on every first
                            // start, overwriting earlier copies.
                            File pulseConfigDir = new File(MessageFormat.concat(homePath, "/.config/pulse"));
                            pulseConfigDir.mkdirs();
                            AppSupport.copyAssetFolder(launchActivity.getAssets(), "PulseAudio/client.conf", pulseConfigDir.getAbsolutePath() + "/client.conf");
                            AppSupport.copyAssetFolder(launchActivity.getAssets(), "PulseAudio/daemon.conf", pulseConfigDir.getAbsolutePath() + "/daemon.conf");
                            AppSupport.copyAssetFolder(launchActivity.getAssets(), "PulseAudio/default.pa", pulseConfigDir.getAbsolutePath() + "/default.pa");
                            AppSupport.copyAssetFolder(launchActivity.getAssets(), "PulseAudio/system.pa", pulseConfigDir.getAbsolutePath() + "/system.pa");
                            String searchPath = AppUtils.getCommonHPath();
                            String pulseBinDir = AppUtils.getBinDir();
                            HashMap pulseEnv = pulseServer.buildEnv(false);
                            // AAudio is used on API 27 and above unless the setting is off;
                            // otherwise the OpenSL ES sink is used, with that system codec library
                            // preloaded when it exists.
                            boolean useAAudio = Build.VERSION.SDK_INT >= 27 && SettingsStore.getBoolean("Settings_Linux_AAudioSink", true);
                            if (!useAAudio && new File("/system/lib64/libskcodec.so").exists()) {
                                pulseEnv.put("LD_PRELOAD", "/system/lib64/libskcodec.so");
                            }
                            String socketPath = pulseServer.socketPath();
                            String extraConfigPath = AppUtils.getTmpDir() + "/pulseAudioExtraConfig.pa";
                            // Leftover config and socket are removed before the new config is
                            // written and the daemon started.
                            AppSupport.deleteRecursively(extraConfigPath);
                            AppSupport.deleteRecursively(socketPath);
                            // The extra config has two load-module lines: the native protocol on
                            // socketPath, then the chosen sink.
                            AppSupport.writeTextFile("load-module module-native-protocol-unix socket=" + socketPath + '\n' + ("load-module " + (useAAudio ? "module-aaudio-sink" : "module-sles-sink")) + '\n', extraConfigPath);
                            AppLog.debug("sdf", "Starting pulseaudio...");
                            AppSupport.runCommandAsync(new String[]{pulseBinDir + "/pulseaudio", "--disable-shm", MessageFormat.concat("--dl-search-path=", searchPath), "--use-pid-file=false", "--log-target=stderr", "--log-level=notice", "--exit-idle-time=-1", "--daemonize=false"}, pulseBinDir, pulseEnv, threadGroup, new MultiRoleDelegate(pulseServer, 20));
                        }
                        // The guest sees tmpPath as /tmp, so the symlink below puts the host
                        // socket exactly at this address.
                        env.put("PULSE_SERVER", "unix:/tmp/pulseaudio.socket");
                        NativeUtils.nativeSymlink(pulseServer.socketPath(), tmpPath + "/pulseaudio.socket");
                    }
                    boolean hardwareAcceleration = linuxApplication.hardwareAcceleration;
                    VirglServer virglServer = linuxApplication.virglServer;
                    if (hardwareAcceleration) {
                        ThreadGroup threadGroup = LinuxApplication.threadGroup;
                        int refCount = virglServer.refCount + 1;
                        virglServer.refCount = refCount;
                        // Only the first user starts the virgl server
                        if (refCount <= 1) {
                            AppUtils.init(launchActivity);
                            String virglHome = AppUtils.getCommonHPath();
                            String virglLibDir = AppUtils.getLibDir();
                            String virglTmpDir = AppUtils.getTmpDir();
                            if (!new File(virglTmpDir).exists()) {
                                new File(virglTmpDir).mkdir();
                            }
                            HashMap virglEnv = new HashMap();
                            virglEnv.put("LD_LIBRARY_PATH", virglLibDir);
                            virglEnv.put("HOME", virglHome);
                            virglEnv.put("TMPDIR", virglTmpDir);
                            virglEnv.put("MESA_NO_ERROR", "1");
                            AppLog.debug("sdf", "Starting Virgl...");
                            String virglBinDir = AppUtils.getBinDir();
                            ArrayList virglCommand = new ArrayList();
                            virglCommand.add(virglBinDir + "/virgl_test_server");
                            AppSupport.runCommandAsync((String[]) virglCommand.toArray(new String[0]), virglBinDir, virglEnv, threadGroup, new VirglExitHandler(virglServer));
                        }
                        // Mesa in the guest renders through virpipe, reaching the server via its
                        // .virgl_test socket, which is linked into the guest's /tmp below.
                        env.put("GALLIUM_DRIVER", "virpipe");
                        env.put("MESA_GL_VERSION_OVERRIDE", "4.0");
                        NativeUtils.nativeSymlink(AppUtils.getTmpDir() + "/.virgl_test", tmpPath + "/.virgl_test");
                    }
                    String nativeLibraryDir = new File(launchActivity.getApplicationInfo().nativeLibraryDir).toString();
                    new HashMap().put("LD_LIBRARY_PATH", nativeLibraryDir);
                    linuxApplication.sizes = NativeUtils.nativeGetMyProcesses();
                    env.put("LP_NUM_THREADS", "8");
                    env.put("ANDROID_DATA", "");
                    int displayNumber = windowServer.getInstanceId();
                    int screen = linuxApplication.handle;
                    // Example: X instance 1 and handle 0 give DISPLAY ":1.0".
                    env.put("DISPLAY", ":" + displayNumber + "." + screen);
                    env.put("DISPLAY_RESOLUTION", windowServer.getDisplayName());
                    ArrayList args = new ArrayList();
                    // Each "-b" is followed by a proot bind, either "path" or "host:guest".
                    if (AppUtils.externalStorageDir.getAbsolutePath() != null) {
                        args.add("-b");
                        args.add(AppUtils.externalStorageDir.getAbsolutePath() + ":/storage/internal");
                    }
                    File[] externalDirs = AppUtils.externalStorageDirs;
                    if (externalDirs != null) {
                        for (int index = 0; index < externalDirs.length; index++) {
                            args.add("-b");
                            // Each external storage directory appears under /storage by its own
                            // name, e.g. a directory named ext1 at /storage/ext1.
                            args.add(externalDirs[index] + ":/storage/" + externalDirs[index].getName());
                        }
                    }
                    args.add("-b");
                    // When the host device can't be read, the writable tmp dir is bound at that
                    // guest path instead; /dev/shm below works the same way.
                    args.add(new File("/dev/ashmem").canRead() ? "/dev/ashmem:/dev/ashmem" : MessageFormat.concat(tmpDir, ":/dev/ashmem"));
                    args.add("-b");
                    args.add(new File("/dev/shm").canRead() ? "/dev/shm:/dev/shm" : MessageFormat.concat(tmpDir, ":/dev/shm"));
                    if (Build.VERSION.SDK_INT >= 26) {
                        StringBuilder sb = new StringBuilder();
                        sb.append(procDir);
                        sb.append("/stat");
                        // Hosts with 4 or fewer cores get procDir/stat4 bound over /proc/stat,
                        // others procDir/stat8; this happens only on API 26 and above.
                        sb.append(AppSupport.getCoreCount() <= 4 ? 4 : 8);
                        sb.append(":/proc/stat");
                        args.add("-b");
                        args.add(sb.toString());
                    }
                    if (!new File("/proc/uptime").canRead()) {
                        args.add("-b");
                        args.add(procDir + "/uptime:/proc/uptime");
                    }
                    if (!new File("/proc/version").canRead()) {
                        // When /proc/version can't be read, a file built from os.version is
                        // written under procDir and bound in its place.
                        AppSupport.writeTextFile("Linux version " + System.getProperty("os.version") + " (Virtual Workspace 1.9.4-nightly) 2026-08-16", procDir + "/version");
                        args.add("-b");
                        args.add(procDir + "/version:/proc/version");
                    }
                    String nativeLibArch = AppSupport.getNativeLibArch(linuxApplication.app.activity);
                    args.add("-b");
                    args.add("/sys");
                    args.add("-b");
                    args.add("/dev");
                    args.add("-b");
                    args.add("/proc");
                    args.add("-b");
                    args.add("/mnt");
                    args.add("-b");
                    args.add("/proc/mounts:/etc/mtab");
                    args.add("-b");
                    args.add("/dev/null:/proc/sys/kernel/cap_last_cap");
                    args.add("-b");
                    args.add("/dev/urandom:/dev/random");
                    args.add("-b");
                    args.add("/proc/self/fd:/dev/fd");
                    args.add("-b");
                    args.add("/proc/self/fd/0:/dev/stdin");
                    args.add("-b");
                    args.add("/proc/self/fd/1:/dev/stdout");
                    args.add("-b");
                    args.add("/proc/self/fd/2:/dev/stderr");
                    args.add("-b");
                    args.add("/:/host-rootfs");
                    args.add("-b");
                    args.add("/sdcard");
                    args.add("-b");
                    args.add("/data");
                    args.add("-b");
                    args.add("/system/bin");
                    args.add("-b");
                    args.add("/apex/com.android.runtime/bin");
                    args.add("-b");
                    // On arm64-v8a the 64-bit library dirs are bound (lib64), otherwise lib; the
                    // runtime library dir below follows the same rule.
                    args.add("/system/lib" + (nativeLibArch.equals("arm64-v8a") ? "64" : ""));
                    args.add("-b");
                    args.add("/apex/com.android.runtime/lib" + (nativeLibArch.equals("arm64-v8a") ? "64" : ""));
                    env.put("IMAGE_NAME", imageName);
                    env.put("LD_LIBRARY_PATH", libDir);
                    env.put("PATH", "/GarsaNix:/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin");
                    env.put("PROOT_TMP_DIR", tmpDir);
                    env.put("PROOT_LOADER", binDir + "/loader");
                    // PROOT_LOADER_32 is set only on arm64-v8a.
                    if (nativeLibArch.equals("arm64-v8a")) {
                        env.put("PROOT_LOADER_32", binDir + "/loader32");
                    }
                    env.put("HOME", "/root");
                    // PTraceTest runs to completion with hostEnv before proot starts; env is
                    // passed wrapped in MultiRoleRegistry.
                    AppSupport.runCommand(new String[]{binDir + "/PTraceTest"}, binDir, hostEnv, false, null, new MultiRoleRegistry(env));
                    // -r makes filePath the guest root; the last argument, /GarsaNix/boot.sh, is
                    // the script run inside it.
                    args.add("-r");
                    args.add(filePath);
                    args.add("--sysvipc");
                    args.add("-H");
                    args.add("-l");
                    args.add("-L");
                    args.add("-p");
                    args.add("--ashmem-memfd");
                    args.add("--kernel-release=" + System.getProperty("os.version"));
                    args.add("--cwd=/root");
                    args.add("--root-id");
                    args.add("--kill-on-exit");
                    args.add("/GarsaNix/boot.sh");
                    AppLog.debug("sdf", "Running Proot...");
                    LinuxProcessCallback linuxProcessCallback = new LinuxProcessCallback(linuxApplication);
                    // The stored crash flag is cleared now and rewritten after exit as
                    // !closedNormally. crashed is set before proot starts so that mode 0 can mark
                    // the exit as requested.
                    SettingsStore.putBoolean("Last linux launch crashed", false);
                    linuxApplication.shown = true;
                    linuxApplication.crashed = true;
                    // The proot binary is inserted at index 0 after all options, so args becomes
                    // the full command line.
                    args.add(0, binDir + "/proot");
                    // Blocks until the Linux session ends
                    AppSupport.runCommand((String[]) args.toArray(new String[0]), binDir, env, false, null, linuxProcessCallback);
                    if (linuxAudio) {
                        // When the last user leaves, pactl asks the daemon to exit, bounded by a
                        // 1.1 s timeout; refCount is then clamped so it never goes negative.
                        int refCount = pulseServer.refCount - 1;
                        pulseServer.refCount = refCount;
                        if (refCount == 0) {
                            String pactlBinDir = AppUtils.getBinDir();
                            AppSupport.runCommandAsync(new String[]{"timeout", "1.1s", MessageFormat.concat(pactlBinDir, "/pactl"), "exit"}, pactlBinDir, pulseServer.buildEnv(true), null, null);
                        }
                        if (pulseServer.refCount < 0) {
                            pulseServer.refCount = 0;
                        }
                    }
                    if (hardwareAcceleration) {
                        int refCount = virglServer.refCount - 1;
                        virglServer.refCount = refCount;
                        // The last user destroys the virgl process and clears it, so the next
                        // first user starts a new one.
                        if (refCount == 0) {
                            virglServer.process.destroy();
                            virglServer.process = null;
                        }
                        if (virglServer.refCount < 0) {
                            virglServer.refCount = 0;
                        }
                    }
                    windowServer.terminate();
                    // disabled is read here, before it is reset to false below.
                    boolean closedNormally = LinuxApplication.disabled;
                    linuxApplication.close();
                    InputController inputController = linuxApplication.app.inputController;
                    inputController.cursorMode = 1;
                    inputController.updateCursorVisibility();
                    // With no Linux app left, the shared instance is cleared, retryAfterNanos is
                    // set 10,000,000,000 ns (10 s) ahead, and remaining processes are killed by a
                    // task posted after 1000 ms.
                    if (LinuxApplication.activeCount == 0) {
                        LinuxApplication.instance = null;
                        LinuxApplication.retryAfterNanos = System.nanoTime() + 10000000000L;
                        VrScene.dispatcher.postDelayed(new ActionRunnable(linuxApplication, binDir, hostEnv, 3), "Killing remaining Linux processes", 1000L);
                    }
                    XVFB.nativeResetXtestScreen(windowServer.getInstanceId(), screen);
                    XVFB.nativeResetFrameBufferFile(windowServer.getInstanceId());
                    DirectoryWatcher hostsWatcher = linuxApplication.hostsMount;
                    if (hostsWatcher != null) {
                        hostsWatcher.stopWatching();
                    }
                    DirectoryWatcher manrsWatcher = linuxApplication.manrsMount;
                    if (manrsWatcher != null) {
                        manrsWatcher.stopWatching();
                    }
                    DirectoryWatcher libcWatcher = linuxApplication.libcMount;
                    if (libcWatcher != null) {
                        libcWatcher.stopWatching();
                    }
                    // Both flags are reset, so the next launch starts in the not-crashed state.
                    linuxApplication.crashed = false;
                    LinuxApplication.disabled = false;
                    boolean showPhantomHint = !PhantomProcessKillingDisablingGuideActivity.isPhantomProcessKillingFixed();
                    SettingsStore.putBoolean("Last linux launch crashed", !closedNormally);
                    // A requested close finishes the activity only when guideShown is set;
                    // otherwise it just returns.
                    if (closedNormally) {
                        if (LinuxApplication.guideShown) {
                            Activity activity = linuxApplication.app.activity;
                            ExitApplication exitApplication = ExitApplication.instance;
                            activity.finish();
                            return;
                        }
                        return;
                    }
                    ErrorDialog errorDialog = new ErrorDialog(linuxApplication.app);
                    errorDialog.title = "Linux crashed";
                    // The phantom-process item appears only when that fix is not in place; the
                    // dialog height below matches, 307 with it and 262 without.
                    errorDialog.message = MessageFormat.concat(new StringBuilder("Linux process crashed, possibly because:<br><ul>"), showPhantomHint ? "  <li>It was killed by the phantom process killer. Please <a href='http://tutorials.example/Videos/DisablingPhantomProcessKillingTutorial.mp4' target='_blank'>disable phantom process killing</a>.</li>" : "", "  <li>Important system files were moved or deleted.</li>  <li>The system ran out of memory (unlikely, but happens).</li><ul>");
                    errorDialog.addStyle(".button-text { line-height: 18px; }");
                    errorDialog.addButton("View/Send<br>Crash Report");
                    errorDialog.addButton("OK<br>I understand");
                    errorDialog.setSize(445, showPhantomHint ? 307 : 262);
                    errorDialog.buttonWidth = 170;
                    errorDialog.buttonHeight = 40;
                    errorDialog.callback = new CrashReportListener(linuxApplication, 1);
                    PromptApplication.create(errorDialog, null);
                    return;
                }
                return;
        }
    }
}

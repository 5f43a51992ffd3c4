/*
 * Runnable whose kind picks one job, with first and second carrying that job's two arguments under
 * job-specific casts. Kind 2 checks connectivity, fetches a mirror list for the device ABI, and
 * moves the Linux install dialog through one shared prompt object. Kind 3 reopens the installer
 * window, and kind 4 loops reading messages from the Linux client descriptor and acts on each one.
 * The other kinds load the Gecko runtime, poll the adb pairing state, run a posted runnable,
 * attach a pending texture view or load the native library. Kinds with no case do nothing.
 */
package app.tasks;


import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.view.TextureView;

import app.bridge.ErrorDialog;

import app.cache.AppSupport;

import com.garsanix.GeckoView.MyGeckoView;
import com.garsanix.vr_desktop.Applications.LauncherApplication;
import com.garsanix.vr_desktop.Applications.Linux.DeployLinuxImage;
import com.garsanix.vr_desktop.Applications.Linux.LinuxApplication;
import com.garsanix.vr_desktop.Applications.SettingsApplication;
import com.garsanix.vr_desktop.NativeUtils;


import app.download.ArchiveCheckpoint;
import app.download.LicenseManager;
import app.download.PostedTask;
import app.download.TaggedHolder;
import app.download.VrScene;

import gms.GmsBridge;



import app.pairing.DeviceCheckListener;
import app.pairing.OutputListener;
import app.pairing.PairingResultListener;


import app.input.MessageFormat;

import app.jobs.InputEventHandler;
import app.touch.AppLog;
import app.touch.SettingsStore;

import util.Preconditions;

import app.window.AndroidViewWindow;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

import nom.vrd.LinuxActivity;
import nom.vrd.R;

public final class BackgroundTask implements Runnable {

    public final int kind;
    /**
     * first and second are cast in run() according to kind, so passing the wrong types for a kind
     * fails there with ClassCastException.
     */
    public final Object first;
    public final Object second;

    public BackgroundTask(int kind, Object first, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;

    }

    @Override
    public final void run() {
        switch (kind) {
            case 2: {

                DeployLinuxImage deployLinuxImage = (DeployLinuxImage) first;
                VrScene sceneInstance = (VrScene) second;
                // The callback is set before any buttons are shown, so every later dialog state in
                // this job answers through the same handler, an InputEventHandler of kind 3 bound
                // to this installer and scene.
                InputEventHandler installerVis = new InputEventHandler(3, deployLinuxImage, sceneInstance);
                ErrorDialog prompt = deployLinuxImage.prompt;
                prompt.callback = installerVis;
                prompt.title = "Installing Linux: checking internet connection";
                prompt.message = "Please wait while we check the internet connection...";
                // The progress indicator belongs only to this first, connectivity-check state.
                // Clearing showProgress right after the update keeps it off for every later state
                // posted through the same prompt object.
                prompt.showProgress = true;
                prompt.closeable = false;
                deployLinuxImage.updatePrompt(prompt);
                prompt.showProgress = false;

                ConnectivityManager cm = (ConnectivityManager) sceneInstance.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
                boolean hasInternet = cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected();
                // With no active network, or one that is not connected, all fetching is skipped
                // and only the no-network text reaches the final updatePrompt.
                if (!hasInternet) {
                    prompt.title = "Installing Linux: no network";
                    prompt.message = "We couldn't detect an internet connection. We need to contact our servers to retrieve the system image.";
                } else {
                    Context context = sceneInstance.activity;
                    String nativeLibArch = AppSupport.getNativeLibArch(context);
                    // Only the part of the build string before its first hyphen is used, as the
                    // directory in each mirror list path.
                    String version = "1.9.4-nightly".split("-", 2)[0];
                    // A set "Linux mirror base" stands for every mirror host (a mirror on this machine).
                    String mirrorBase = SettingsStore.prefs.getString("Linux mirror base", null);
                    // A null ABI leads to the unsupported-architecture message, which reports the
                    // os.arch system property instead.
                    if (nativeLibArch != null) {
                        String[] mirrors;
                        switch (nativeLibArch) {
                            // Each ABI reads its own array of base hosts and its own list file
                            // name. Both arrays must hold at least four entries or the loop throws
                            // ArrayIndexOutOfBoundsException. With the override set to base B, all
                            // four entries become B + version + /mirrors64.txt.
                            case "arm64-v8a": {
                                mirrors = new String[4];
                                for (int i = 0; i < 4; i++)
                                    mirrors[i] = ((mirrorBase != null ? mirrorBase : DeployLinuxImage.MIRROR_URLS[i]) + version) + "/mirrors64.txt";
                                break;
                            }
                            case "armeabi-v7a": {
                                mirrors = new String[4];
                                for (int i = 0; i < 4; i++)
                                    mirrors[i] = ((mirrorBase != null ? mirrorBase : DeployLinuxImage.MIRROR_URLS_BACKUP[i]) + version) + "/mirrors32.txt";
                                break;
                            }
                            default:
                                // Returns without a final prompt update, so the dialog keeps the
                                // connectivity-check text.
                                AppLog.error("sdf", "Did you add a new architecture?! Found: " + nativeLibArch);
                                return;
                        }
                        // Swaps each slot with a randomly chosen one, so the order in which list
                        // files are tried varies between runs.
                        Random random = new Random();
                        for (int i = 0; i < mirrors.length; i++) {
                            int j = random.nextInt(mirrors.length);
                            String temp = mirrors[j];
                            mirrors[j] = mirrors[i];
                            mirrors[i] = temp;
                        }
                        ArrayList<String> deployMirrors = deployLinuxImage.mirrorUrls;
                        for (String mirror : mirrors) {
                            AppLog.error("sdf", "Trying mirror: " + mirror);
                            // A null body counts as a failed mirror, and the loop moves on to the
                            // next one.
                            String txt = AppSupport.fetchUrlBody(2000, mirror);
                            if (txt != null) {
                                String[] lines = txt.split("\r?\n|\r");
                                // Blank lines and # lines are skipped throughout. Before the
                                // signature line every other line is ignored. After it, the first
                                // number parsed becomes the size, the next line the image name,
                                // and every later line a download link. A size line that fails to
                                // parse leaves 0, so the following line is tried as the size
                                // again. Example: a note line, the signature, 524288000,
                                // rootfs.tar.xz and two link lines give size 524288000, name
                                // rootfs.tar.xz and two links.
                                boolean readMirrors = false;
                                for (int i = 0; i < lines.length; i++) {
                                    String line = lines[i].trim();
                                    if (!line.isEmpty() && !line.startsWith("#")) {
                                        if (!readMirrors) {
                                            if (line.equals("GarsaNixDesktop")) {
                                                readMirrors = true;
                                                AppLog.error("sdf", "Found signature");
                                            }
                                        } else if (deployLinuxImage.mirrorDataTime == 0) {
                                            try {
                                                deployLinuxImage.mirrorDataTime = Long.parseLong(line);
                                            } catch (Exception ignored) {
                                            }
                                            AppLog.error("sdf", "Download size: " + deployLinuxImage.mirrorDataTime);
                                        } else if (deployLinuxImage.mirrorData == null) {
                                            deployLinuxImage.mirrorData = line;
                                            AppLog.error("sdf", "Image name: " + deployLinuxImage.mirrorData);
                                        } else {
                                            AppLog.error("sdf", "Added link: " + line);
                                            deployMirrors.add(line);
                                        }
                                    }
                                }
                                // A list lacking a size, a name or any link is thrown out whole.
                                // The shared installer fields are reset so the next mirror starts
                                // empty, and the first complete list ends the search.
                                if (deployLinuxImage.mirrorDataTime == 0 || deployLinuxImage.mirrorData == null || deployMirrors.isEmpty()) {
                                    deployLinuxImage.mirrorDataTime = 0;
                                    deployLinuxImage.mirrorData = null;
                                    deployMirrors.clear();
                                    continue;
                                }
                                break;
                            }
                        }
                        // All three values are set only when some mirror supplied a complete list.
                        // Otherwise control falls to the unreachable-servers message.
                        if (deployLinuxImage.mirrorDataTime != 0 && deployLinuxImage.mirrorData != null && !deployMirrors.isEmpty()) {

                            // The download links are shuffled the same way as the list files.
                            random = new Random();
                            for (int i = 0, tot = deployMirrors.size(); i < tot; i++) {
                                int j = random.nextInt(tot);
                                String temp = deployMirrors.get(j);
                                deployMirrors.set(j, deployMirrors.get(i));
                                deployMirrors.set(i, temp);
                            }
                            // The bytes still to fetch are the image size minus the compressed
                            // offset of any saved checkpoint. Example: a size of 900000000 with a
                            // checkpoint at 300000000 leaves 600000000, which is the figure shown
                            // to the user.
                            long dataLeft = deployLinuxImage.mirrorDataTime;
                            String chkt = SettingsStore.prefs.getString("Linux deployment checkpoint", null);
                            ArchiveCheckpoint chk = ArchiveCheckpoint.fromString(chkt);
                            if (chk != null) dataLeft -= chk.compressedStreamOffset;

                            // A negative remainder means the saved checkpoint lies past the end of
                            // the image the lists now describe. The user is offered only a Clean
                            // button and the job ends.
                            if (dataLeft < 0) {
                                prompt.title = "Installing Linux: incompatible image";
                                prompt.message = "The system image hosted on the servers has changed since you started this download. We'll remove any existing data, then please try again.";
                                prompt.setSize(460, 210);
                                prompt.addButton("Clean");
                                deployLinuxImage.updatePrompt(prompt);
                                // Buttons are cleared after each update so that the next state
                                // posted through this shared prompt does not carry them over.
                                prompt.buttons.clear();
                                return;
                            }
                            String strSize = AppSupport.formatBytes(dataLeft);
                            // Mobile data changes only the warning text and the dialog height.
                            // Both branches offer Continue and Later.
                            boolean usingCellularData = false;
                            NetworkInfo activeNetworkInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
                            if (activeNetworkInfo != null && activeNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE)
                                usingCellularData = true;

                            if (usingCellularData) {
                                prompt.title = "Installing Linux: WARNING .. mobile data";
                                prompt.message = MessageFormat.concat("The active connection seems to be <strong>mobile data</strong>. We are going to download <strong>",
                                        strSize, "</strong>. Are you sure you want to cont&shy;inue?");
                                prompt.setSize(460, 210);
                            } else {
                                prompt.title = "Installing Linux: WARNING .. large download";
                                prompt.message = MessageFormat.concat("We are going to download <strong>", strSize,
                                        "</strong>. Are you sure you want to cont&shy;inue?");
                                prompt.setSize(460, 190);
                            }
                            prompt.addButton("Continue");
                            prompt.addButton("Later");
                            deployLinuxImage.updatePrompt(prompt);
                            prompt.buttons.clear();

                            AppLog.error("sdf", "Start thread finished 1");
                            // Returns instead of breaking so that the updatePrompt after the
                            // switch does not overwrite the download question.
                            return;
                        }
                        prompt.title = "Installing Linux: no internet?";
                        prompt.message = "Couldn't reach Acme Workspace servers to download system image. It's either an internet connection issue or our servers are all down. Please try again a few hours later.";
                        prompt.setSize(460, 230);
                    } else {
                        String property = System.getProperty("os.arch");
                        prompt.title = "Installing Linux: Unsupported architecture";
                        prompt.message = MessageFormat.concat("Detected architecture is <strong>", property,
                                "</strong>. We only support <strong>arm64-v8a</strong> and <strong>armeabi-v7a</strong>. We won't be able to run Linux. Sorry for the inconvenience.");
                    }
                }
                // Shows whichever failure text the branches above left in the prompt: no network,
                // unreachable servers or unsupported architecture.
                deployLinuxImage.updatePrompt(prompt);
                break;
            }
            case 3: {
                DeployLinuxImage self = (DeployLinuxImage) first;
                ErrorDialog installVis = (ErrorDialog) second;

                // Closes the installer, rebuilds its window around the given dialog and attaches
                // it to the launcher's host. The static ready flag is set only after the attach
                // call returns.
                DeployLinuxImage deployLinuxImage = self;
                deployLinuxImage.close();
                deployLinuxImage.initWindow(installVis);
                LauncherApplication.attachToWindow(deployLinuxImage.host, deployLinuxImage, null, false);
                DeployLinuxImage.ready = true;
                break;
            }
            case 4: {
                LinuxApplication app = (LinuxApplication) first;
                String unprootSocket = (String) second;

                LinuxApplication linuxApplication = app;
                // Polls the client descriptor until it is closed (set to 0).
                while (true) {
                    int fd = linuxApplication.clientOutFd;
                    if (fd == 0) {
                        break;
                    }
                    // A null read means no message has arrived yet. The loop then sleeps 50 ms
                    // before polling again, so an idle client costs about 20 reads a second.
                    String string = NativeUtils.readFromFD(fd);
                    if (string == null) {
                        try {
                            Thread.sleep(50);
                        } catch (Exception ignored) {
                        }
                    } else {
                        AppLog.error("sdf", "Client sent: " + string);
                        if (string.equals("Ready")) {
                            // Ready opens the other direction: clientInFd is opened on the socket
                            // path passed in second.
                            linuxApplication.clientInFd = NativeUtils.openFD(unprootSocket, false);
                        } else if (string.equals("Ok"))
                            linuxApplication.fullscreen = true;
                        else if (string.equals("shutdown"))
                            linuxApplication.close();
                        else if (string.equals("shutdownsystem")) {
                            // shutdownsystem differs from shutdown only in setting the static
                            // guideShown flag before closing.
                            LinuxApplication.guideShown = true;
                            linuxApplication.close();
                        } else if (string.equals("fullscreen"))
                            linuxApplication.setFullscreen(!linuxApplication.frame.fullscreen);
                        else if (string.startsWith("unproot")) {
                            String[] tmpDef;
                            // The first space-separated field must be exactly unproot, followed by
                            // an environment field and an argv field. Each of those holds
                            // underscore-separated items decoded by Preconditions.decodeArgs. A
                            // message with fewer fields is logged as invalid, and a decoding
                            // failure skips the message.
                            if ((tmpDef = string.split(" ")) != null && tmpDef[0].equals("unproot") && tmpDef.length >= 3) {
                                String[] rawEnv;
                                String[] argv;
                                try {
                                    rawEnv = tmpDef[1].split("_");
                                    argv = tmpDef[2].split("_");
                                    rawEnv = Preconditions.decodeArgs(rawEnv);
                                    argv = Preconditions.decodeArgs(argv);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    continue;
                                }
                                String pwd = null;
                                HashMap<String, String> envp = new HashMap<>();
                                String PATH = null;
                                // Each environment item splits at its first =, so values may
                                // themselves contain =, and an item without = maps to an empty
                                // value. PWD becomes the working directory and PATH drives the
                                // lookup below. A literal _ item is skipped.
                                for (String envvar : rawEnv) {
                                    if (envvar != null && !envvar.equals("_")) {
                                        try {
                                            String[] var;
                                            envp.put((var = envvar.split("=", 2))[0], var.length == 2 ? var[1] : "");
                                            if (var[0].equals("PWD")) pwd = var[1];
                                            if (var[0].equals("PATH")) PATH = var[1];
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                                // Resolve a bare command name against the PATH entries.
                                if (PATH != null && !argv[0].startsWith("/") && !argv[0].startsWith(".")) {
                                    String command = argv[0];
                                    String absolutePath = null;
                                    if (command != null && !PATH.isEmpty() && !command.isEmpty()) {
                                        for (String dir : PATH.split(Pattern.quote(File.pathSeparator))) {
                                            File candidate = new File(dir, command);
                                            if (candidate.exists() && candidate.isFile()) {
                                                absolutePath = candidate.getAbsolutePath();
                                                break;
                                            }
                                        }
                                    }
                                    if (absolutePath != null) {
                                        argv[0] = absolutePath;
                                    }
                                }
                                // The working directory is null when no PWD item was sent. The
                                // command runs under LinuxApplication's shared thread group with a
                                // fresh GmsBridge.
                                AppSupport.runCommandAsync(argv, pwd, envp, LinuxApplication.threadGroup, new GmsBridge());
                            } else
                                AppLog.error("sdf", "Invalid unproot message: " + string);
                        }
                    }
                }
                break;
            }
            case 5: {
                LicenseManager licenseManager = (LicenseManager) first;
                Runnable onFinish = (Runnable) second;

                // Disk reads are allowed on this thread only while the Gecko runtime is fetched at
                // the scene's general scale. The previous policy is restored before onFinish is
                // queued on the scene dispatcher.
                StrictMode.ThreadPolicy threadOldPolicy = StrictMode.allowThreadDiskReads();
                float generalScale = SettingsApplication.getGeneralScale(licenseManager.scene);
                MyGeckoView.getRuntime(licenseManager.activity, generalScale);
                StrictMode.setThreadPolicy(threadOldPolicy);
                VrScene.dispatcher.enqueue(onFinish);
                break;
            }
            case 6: {
                DeviceCheckListener self = (DeviceCheckListener) first;
                TaggedHolder linDeploy = (TaggedHolder) second;

                // There are three outcomes. When connected and not paused, it runs the
                // fixPhantom.sh command with a PairingResultListener of kind 1. When paused or
                // still checking, it reruns adb devices and sends the output to the OutputListener
                // held in linDeploy. Otherwise it shows the connection-failed page and clears
                // connectionCheckStarted. While paused, checking stays set so the check keeps
                // repeating; an unpaused pass clears it, allowing one more adb attempt before
                // failure.
                if (self.connected && !self.activity.paused) {
                    self.activity.runCommand("sh $BIN/fixPhantom.sh", null, new PairingResultListener(self.activity, 1));
                } else if (self.activity.paused || self.checking) {
                    if (!self.activity.paused)
                        self.checking = false;
                    self.activity.runCommand("$BIN/adb devices", null, (OutputListener) linDeploy.payload);
                } else {
                    self.activity.jumpToPage(R.id.ppkt_connectionFailed_page);
                    self.activity.connectionCheckStarted = false;
                }
                break;
            }
            case 7: {
                PostedTask self = (PostedTask) first;
                Runnable onFinish = (Runnable) second;

                onFinish.run();
                // ran is cleared only after onFinish returns, which marks the PostedTask as ready
                // to be posted again.
                self.ran = false;
                break;
            }
            case 9: {
                AndroidViewWindow self = (AndroidViewWindow) first;
                TextureView view = (TextureView) second;

                // The pending flag is tested and cleared under surfaceLock, so the texture view is
                // added at most once even if this task is posted more than once. A redraw is
                // requested only when the view was actually added.
                synchronized (self.surfaceLock) {
                    if (self.surfaceCreationPending) {
                        self.view.addView(view);
                        self.surfaceCreationPending = false;
                        self.requestRedraw();
                    }
                }
                break;
            }
            case 10: {
                LinuxActivity self = (LinuxActivity) first;
                Runnable onFinish = (Runnable) second;
                // The library loads on this thread. started is set and onFinish posted to the UI
                // thread only after loading returns, so a load error is thrown before either
                // happens.
                System.loadLibrary("DesktopV2");
                self.started = true;
                self.runOnUiThread(onFinish);
                break;
            }
        }
    }
}

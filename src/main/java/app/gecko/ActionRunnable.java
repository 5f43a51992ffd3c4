/*
 * Runs work handed to it as a kind number plus three untyped arguments, in whatever thread calls
 * run. The kind selects one of several independent jobs: retrying the web extension message
 * delegate install that WebExtensionMessaging defers, acting on a button answer from the Linux
 * deployment prompt, killing unlisted processes, attaching a prompt window, starting an adb
 * kill-server command, or swapping in a new texture view for a window. Nothing is shared between
 * kinds except the static state of the classes each case touches.
 */
package app.gecko;

import android.content.SharedPreferences;
import android.view.TextureView;

import app.bridge.ApplicationComponents;
import app.bridge.ErrorDialog;
import app.cache.AppSupport;
import app.deploy.DeployStopTask;
import app.download.TaggedHolder;
import app.download.VrScene;
import app.tasks.TaskRunnable;
import app.touch.AppLog;
import app.touch.FrameDispatcher;
import app.touch.SettingsStore;
import app.window.AndroidViewWindow;
import app.window.FrameAvailableListener;
import app.window.ResizeTask;
import app.window.SurfaceResizeTask;

import com.garsanix.vr_desktop.Applications.LauncherApplication;
import com.garsanix.vr_desktop.Applications.Linux.DeployLinuxImage;
import com.garsanix.vr_desktop.Applications.Linux.LinuxApplication;
import com.garsanix.vr_desktop.Applications.PromptApplication;
import com.garsanix.vr_desktop.NativeUtils;
import com.garsanix.vr_desktop.PhantomProcessKillingDisablingGuide.PhantomProcessKillingDisablingGuideActivity;

import java.io.File;
import java.util.HashMap;

import org.mozilla.geckoview.GeckoSession;
import org.mozilla.geckoview.WebExtension;

/**
 * Runs one of several unrelated actions chosen by kind. The three argument fields are cast to
 * whatever the chosen case expects, so callers must pass matching types or run throws
 * ClassCastException. Kinds 0 and 2 to 6 are listed; any other value does nothing.
 */
public final class ActionRunnable implements Runnable {
    // Tag indicating the kind of action this instance should carry out.
    public final int kind;

    // Fields holding the arguments for the action.
    public final Object first, second, third;

    /**
     * Arguments come before the kind, matching the order WebExtensionMessaging uses when it defers
     * kind 0.
     */
    public ActionRunnable(Object first, Object second, Object third, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
    }


    @Override
    public final void run() {
        // Kind 1 has no case, so it falls through the switch like any unlisted value.
        switch (kind) {
            case 0:
                // WebExtensionMessaging enqueues this same kind again while messaging is not
                // ready, so a deferred install keeps retrying through the dispatcher until it
                // succeeds.
                WebExtensionMessaging.installMessageDelegate((GeckoSession)first, (WebExtension.PortDelegate)second, (FrameDispatcher)third);
                break;
            case 2:
                DeployLinuxImage deployLinux = (DeployLinuxImage)first;
                String result = (String)second;
                VrScene scene = (VrScene)third;
                // The answer string picks the path. Continue and Proceed both install, differing
                // only in the boolean passed; every other answer stops the download first.
                if(result.equals("Continue")) {
                    deployLinux.install(scene, false);
                } else if(result.equals("Proceed")) {
                    deployLinux.install(scene, true);
                } else {
                    // Any answer other than Continue or Proceed lands here, so started is cleared
                    // and a running downloader is flagged cancelled before the prompt or the files
                    // are touched.
                    DeployLinuxImage.started = false;
                    if (deployLinux.downloader != null) {
                        deployLinux.downloader.cancelled = true;
                    }
                    // Stop reuses the same prompt object to ask a follow-up question, so its Later
                    // or Abort button comes back into this case as a new answer.
                    if(result.equals("Stop")) {
                        deployLinux.prompt.title = "Installing Linux: paused...";
                        deployLinux.prompt.message = "Will you be resuming the download later, or do you want to completely abort?";
                        deployLinux.prompt.addButton("Later");
                        deployLinux.prompt.addButton("Abort");
                        deployLinux.prompt.setSize(460, 195);
                        deployLinux.updatePrompt(deployLinux.prompt);
                    } else {
                        // Only Abort and Clean drop the saved checkpoint and delete files. Later
                        // skips this block, keeping the checkpoint, and goes straight to clearing
                        // ready and instance.
                        if (result.equals("Abort") || result.equals("Clean")) {
                            SharedPreferences.Editor sharedPrefsEditor = SettingsStore.prefs.edit();
                            // Forget the deployment checkpoint
                            sharedPrefsEditor.remove("Linux deployment checkpoint");
                            sharedPrefsEditor.apply();
                            // Listeners are notified with the key after apply, so they see the
                            // removal.
                            SettingsStore.listeners.notifyListeners("Linux deployment checkpoint");

                            // Cleanup code
                            if (deployLinux.mirrorData != null) {
                                // Delete the deployed files
                                String deploymentPath = deployLinux.host.activity.getFilesDir().getAbsolutePath();
                                // The image path is the app's files directory joined with
                                // mirrorData, and removal is attempted only if that path exists.
                                String imagePath = deploymentPath + "/" + deployLinux.mirrorData;
                                AppLog.error("sdf", "Cleaning up: " + imagePath);
                                File imageFile = new File(imagePath);
                                if (imageFile.exists()) {
                                    // Blocks the calling thread, polling every 100 ms, until
                                    // mirrorsChecked becomes false; if it never does, this loop
                                    // never ends.
                                    while (DeployLinuxImage.mirrorsChecked) {
                                        try {Thread.sleep(100);} catch (Exception ignored) {}
                                    }
                                    deployLinux.prompt.title = "Installing Linux: cleaning up";
                                    deployLinux.prompt.message = "Please wait while we remove any unnecessary files...";
                                    deployLinux.prompt.showProgress = true;
                                    deployLinux.prompt.closeable = false;
                                    deployLinux.prompt.setSize(460, 135);
                                    deployLinux.updatePrompt(deployLinux.prompt);
                                    // These fields are changed only after updatePrompt has been
                                    // called with the progress layout, so the prompt shown during
                                    // deletion keeps the progress bar and the 460 by 135 size.
                                    deployLinux.prompt.showProgress = false;
                                    deployLinux.prompt.setSize(460, 270);
                                    try {
                                        Process rm = Runtime.getRuntime().exec("rm -r " + imagePath);
                                        // waitFor blocks until rm exits, so the close task below
                                        // is scheduled only after deletion finishes. A failure is
                                        // printed, and cleanup still continues to that task.
                                        rm.waitFor();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    VrScene.dispatcher.schedule("DeployLinuxImage.cleaup() closing dialog", new DeployStopTask(deployLinux, 1));
                                    AppLog.error("sdf", "Cleaned up!");
                                }
                            }
                        }
                        // Reached for every answer except Continue, Proceed and Stop, whether or
                        // not anything was deleted.
                        DeployLinuxImage.ready = false;
                        DeployLinuxImage.instance = null;
                    }
                }
                break;
            case 3:
                // Kills every process from nativeGetMyProcesses whose id is not in linuxApp.sizes.
                // It then runs ps in the given path with the given environment.
                LinuxApplication linuxApp = (LinuxApplication)first;
                String lxdCgroupPath = (String)second;
                HashMap<String, String> environment = (HashMap<String, String>)third;
                // The inner loop is a linear search of sizes for each process id. With no ids
                // returned, nothing is killed and only the timestamp and ps steps run.
                int[] processIds = NativeUtils.nativeGetMyProcesses();

                for(int pid : processIds) {
                    boolean foundMatch = false;
                    for(int appPid : linuxApp.sizes) {
                        if(pid == appPid) {
                            foundMatch = true;
                            break;
                        }
                    }
                    // Leave the listed processes running
                    if (foundMatch) {
                        continue;
                    }

                    // Kill the process
                    AppLog.error("sdf", "Killing: " + NativeUtils.nativeGetProcessCommandTruncated(pid) + ", " + NativeUtils.nativeGetProcessCommand(pid) + ", " + NativeUtils.nativeGetProcessExecutable(pid));
                    NativeUtils.nativeKillProcess(pid);
                }

                // nanoTime is monotonic, so this value only means something when compared with
                // later nanoTime readings.
                LinuxApplication.retryAfterNanos = System.nanoTime();

                // Run ps
                AppSupport.runCommand(new String[] {"ps"}, lxdCgroupPath, environment, false, null, null);

                break;
            case 4:
                // The prompt supplies the target scene and the ownsScene flag, and the creator is
                // passed through to attachToWindow unchanged.
                PromptApplication promptApp = (PromptApplication)first;
                ErrorDialog prompt = (ErrorDialog)second;
                ApplicationComponents creator = (ApplicationComponents)third;
                // The dialog's window is set up before it is attached to the prompt's host at the
                // top when it owns the scene, over the desktop it hides.
                promptApp.initWindow(promptApp.dialog);
                LauncherApplication.attachToWindow(prompt.scene, promptApp, creator, prompt.ownsScene);
                break;
            case 5:
                PhantomProcessKillingDisablingGuideActivity guide = (PhantomProcessKillingDisablingGuideActivity)first;
                String response = (String)second;
                TaggedHolder halfLayout = (TaggedHolder)third;
                // The response and layout are not used here; they travel on in a TaskRunnable of
                // kind 5 given to runCommand.
                guide.runCommand("$BIN/adb kill-server", null, new TaskRunnable(guide, response, halfLayout, 5));
                break;
            case 6:
                AndroidViewWindow ref = (AndroidViewWindow)first;
                TextureView oldView = (TextureView) second;
                Runnable toRun = (Runnable)third;
                // The whole swap holds surfaceLock, so it cannot interleave with other code that
                // locks it.
                synchronized (ref.surfaceLock) {
                    // The pending flag is cleared at the end, so a second run for the same swap
                    // finds it false and does nothing.
                    if (ref.surfaceCreationPending) {
                        // Remove the old texture view
                        ref.view.removeView(oldView);
                        // The listener registered here carries toRun along with the window.
                        ref.surfaceTexture.setOnFrameAvailableListener(new FrameAvailableListener(ref, toRun, 0));
                        // Resize to the current size of the window
                        int w = ref.viewWidth;
                        // Width and height are read once, so the posted resize and the immediate
                        // one use the same size, for example 800 by 600 for both.
                        int h = ref.viewHeight;
                        // One resize is posted to the view's message queue and runs later; the
                        // ResizeTask below runs at once on this thread while the lock is still
                        // held.
                        ref.view.post(new SurfaceResizeTask(ref, w, h, 1));
                        (new ResizeTask(ref, w, h)).run();
                        ref.requestRedraw();
                        ref.surfaceCreationPending = false;
                    }
                }
                break;
        }
    }
}

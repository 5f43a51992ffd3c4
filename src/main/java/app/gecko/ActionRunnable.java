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
import app.touch.LogSink;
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

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.HashMap;

import org.mozilla.gecko.media.BaseHlsPlayer;
import org.mozilla.gecko.media.GeckoHlsPlayer;
import org.mozilla.geckoview.GeckoSession;
import org.mozilla.geckoview.WebExtension;
import org.mozilla.thirdparty.com.google.android.exoplayer2.source.MediaSourceEventListener;

/**
 * Runs one of several unrelated actions chosen by kind. The three argument fields are cast to
 * whatever the chosen case expects, so callers must pass matching types or run throws
 * ClassCastException. Kinds 0 to 7 are listed; any other value takes the default branch.
 */
public final class ActionRunnable implements Runnable {
    // Tag indicating the kind of action this instance should carry out.
    public final int kind;

    // Fields holding the arguments for the action.
    public final Object first, second, third;

    public ActionRunnable(Object first, Object second, Object third, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
    }


    @Override
    public final void run() {
        switch (kind) {
            case 0:
                WebExtensionMessaging.installMessageDelegate((GeckoSession)first, (WebExtension.PortDelegate)second, (FrameDispatcher)third);
                break;
            case 1:
                // Runs the process to completion, forwarding its standard output in chunks of up
                // to 2048 characters to the sink, or to the log when there is no sink.
                ProcessBuilder currentProcessBuilder = (ProcessBuilder)first;
                LogSink errorLogSink = (LogSink)second;
                String processTag = (String)third;
                boolean exited = false;
                int processExitValue = 0;
                try {
                    Process runningProcess = currentProcessBuilder.start();
                    if(errorLogSink != null) {
                        errorLogSink.onProcessStarted(runningProcess);
                    }
                    BufferedReader failedOutputStream = new BufferedReader(new InputStreamReader(runningProcess.getInputStream()));
                    char[] outputBuffer = new char[2048];
                    int outputCardinality;
                    while (true) {
                        // The exit value is only polled when no output is ready, so output that is
                        // already available is forwarded before the loop can end.
                        if (failedOutputStream.ready()) {
                            outputCardinality = failedOutputStream.read(outputBuffer);

                            final String message = new String(outputBuffer, 0, outputCardinality);
                            if(errorLogSink != null) {
                                errorLogSink.onOutput(message);
                            } else {
                                AppLog.info("sdf", message);
                            }
                        } else {
                            try {
                                // exitValue throws while the process is still running; the catch
                                // then sleeps 100 ms before the next poll.
                                processExitValue = runningProcess.exitValue();
                                exited = true;
                            }
                            catch(Exception unused) {
                                // The process has not exited yet
                                Thread.sleep(100);
                            }
                            if(exited) {
                                break;
                            }
                        }
                    }
                }
                catch (Exception e) {e.printStackTrace();}
                // Success means an exit value of 0. The value starts at 0 and is only replaced
                // once the process has exited.
                if(errorLogSink != null) {
                    errorLogSink.onProcessFinished(processTag, processExitValue == 0);
                }
                AppLog.error("sdf", "Process: " + processTag + (processExitValue == 0 ? " finished successfully." : " failed with exit value: " + processExitValue));
                break;
            // Handles the button chosen in the Linux deployment prompt. "Continue" and "Proceed"
            // both install and differ only in the boolean passed. Any other result stops the
            // deployment and aborts a running downloader.
            case 2:
                DeployLinuxImage deployLinux = (DeployLinuxImage)first;
                String result2 = (String)second;
                VrScene thisDi2 = (VrScene)third;
                if(result2.equals("Continue")) {
                    deployLinux.install(thisDi2, false);
                } else if(result2.equals("Proceed")) {
                    deployLinux.install(thisDi2, true);
                } else {
                    DeployLinuxImage.started = false;
                    if (deployLinux.downloader != null) {
                        deployLinux.downloader.aborted = true;
                    }
                    // "Stop" keeps the instance and the ready flag, and asks whether to resume
                    // later or abort.
                    if(result2.equals("Stop")) {
                        deployLinux.prompt.title = "Installing Linux: paused...";
                        deployLinux.prompt.message = "Will you be resuming the download later, or do you want to completely abort?";
                        deployLinux.prompt.addButton("Later");
                        deployLinux.prompt.addButton("Abort");
                        deployLinux.prompt.setSize(460, 195);
                        deployLinux.updatePrompt(deployLinux.prompt);
                    } else {
                        // Only "Abort" and "Clean" forget the checkpoint and delete the image.
                        // Listeners are told about the removal as well as the preferences.
                        if (result2.equals("Abort") || result2.equals("Clean")) {
                            SharedPreferences.Editor sharedPrefsEditor = SettingsStore.prefs.edit();
                            // Forget the deployment checkpoint
                            sharedPrefsEditor.remove("Linux deployment checkpoint");
                            sharedPrefsEditor.apply();
                            SettingsStore.listeners.notifyRemoved("Linux deployment checkpoint");

                            // Cleanup code
                            if (deployLinux.mirrorData != null) {
                                // Delete the deployed files
                                String deploymentPath = "/data/data/" + deployLinux.host.context.getPackageName() + "/files";
                                String imagePath = deploymentPath + "/" + deployLinux.mirrorData;
                                AppLog.error("sdf", "Cleaning up: " + imagePath);
                                File imageFile = new File(imagePath);
                                if (imageFile.exists()) {
                                    while (DeployLinuxImage.mirrorsChecked) {
                                        try {Thread.sleep(100);} catch (Exception ignored) {}
                                    }
                                    deployLinux.prompt.title = "Installing Linux: cleaning up";
                                    deployLinux.prompt.message = "Please wait while we remove any unnecessary files...";
                                    deployLinux.prompt.showProgress = true;
                                    deployLinux.prompt.closable = false;
                                    deployLinux.prompt.setSize(460, 135);
                                    // showProgress and the size are changed after updatePrompt, so
                                    // the new values only take effect the next time the prompt is
                                    // updated.
                                    deployLinux.updatePrompt(deployLinux.prompt);
                                    deployLinux.prompt.showProgress = false;
                                    deployLinux.prompt.setSize(460, 270);
                                    try {
                                        Process rm = Runtime.getRuntime().exec("rm -r " + imagePath);
                                        rm.waitFor();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    // waitFor has returned by now, so the dialog is closed only
                                    // after rm has finished or failed.
                                    VrScene.handler.schedule("DeployLinuxImage.cleaup() closing dialog", new DeployStopTask(deployLinux, 1));
                                    AppLog.error("sdf", "Cleaned up!");
                                }
                            }
                        }
                        // Every result except "Stop" and the two install results clears the ready
                        // flag and the shared instance.
                        DeployLinuxImage.ready = false;
                        DeployLinuxImage.instance = null;
                    }
                }
                break;
            case 3:
                // Kills every process from nativeGetMyProcesses whose id is not in thisDi3.sizes.
                // It then runs ps in the given path with the given environment.
                LinuxApplication thisDi3 = (LinuxApplication)first;
                String lxdCgroupPath = (String)second;
                HashMap<String, String> environment3 = (HashMap<String, String>)third;
                int[] processIds = NativeUtils.nativeGetMyProcesses();

                for(int pid : processIds) {
                    boolean foundMatch = false;
                    for(int appPid : thisDi3.sizes) {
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

                LinuxApplication.retryAfterNanos = System.nanoTime();

                // Run ps
                AppSupport.runCommand(new String[] {"ps"}, lxdCgroupPath, environment3, false, null, null);

                break;
            case 4:
                PromptApplication thisDi4 = (PromptApplication)first;
                ErrorDialog prompt = (ErrorDialog)second;
                ApplicationComponents bridge = (ApplicationComponents)third;
                // The dialog's window is set up before it is attached to the prompt's host at the
                // prompt's placement.
                thisDi4.initWindow(thisDi4.dialog);
                LauncherApplication.attachToWindow(prompt.host, thisDi4, bridge, prompt.placement);
                break;
            case 5:
                PhantomProcessKillingDisablingGuideActivity thisDi5 = (PhantomProcessKillingDisablingGuideActivity)first;
                String response1 = (String)second;
                TaggedHolder halfLayout = (TaggedHolder)third;
                // The TaskRunnable of kind 5 receives the response and layout once the command
                // completes.
                thisDi5.runShellCommand("$BIN/adb kill-server", null, new TaskRunnable(thisDi5, response1, halfLayout, 5));
                break;
            case 6:
                // Completes a pending surface creation under surfaceLock. Clearing
                // surfaceCreationPending makes later runs of this action do nothing.
                AndroidViewWindow ref = (AndroidViewWindow)first;
                TextureView target2 = (TextureView) second;
                Runnable toRun = (Runnable)third;
                synchronized (ref.surfaceLock) {
                    if (ref.surfaceCreationPending) {
                        // Remove the old texture view
                        ref.view.removeView(target2);
                        ref.surfaceTexture.setOnFrameAvailableListener(new FrameAvailableListener(ref, toRun, 0));
                        // Resize to the current size of the window
                        int w = ref.viewWidth;
                        int h = ref.viewHeight;
                        ref.viewWidth = w;
                        ref.viewHeight = h;
                        // The posted resize runs later on the view's thread; the ResizeTask below
                        // runs immediately on this thread.
                        ref.view.post(new SurfaceResizeTask(ref, w, h, 1));
                        (new ResizeTask(ref, w, h)).run();
                        ref.requestRedraw();
                        ref.surfaceCreationPending = false;
                    }
                }
                break;
            case 7:
                GeckoHlsPlayer.a((GeckoHlsPlayer)first, (BaseHlsPlayer.ResourceCallbacks)second, (String)third);
                break;
            // Any kind other than 0 to 7 is treated as a downstream format change for the
            // listener.
            default:
                MediaSourceEventListener.EventDispatcher eventTime = (MediaSourceEventListener.EventDispatcher)first;
                MediaSourceEventListener listener = (MediaSourceEventListener)second;
                MediaSourceEventListener.MediaLoadData mediaLoad = (MediaSourceEventListener.MediaLoadData)third;
                listener.onDownstreamFormatChanged(eventTime.windowIndex, eventTime.mediaPeriodId, mediaLoad);
                break;
        }
    }
}

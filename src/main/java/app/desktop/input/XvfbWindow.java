/*
 * Shows a separate Xvfb process's screen in a desktop window. The constructor starts the process
 * once per XVFB object, with its frame buffer written to a file in a per-display directory, and
 * lets only one window hold the display at a time through xvfb.stopped. The holder gets
 * screenIndex 0, an XvfbFrameSource and a self-repeating XvfbUpdateTask that together pace frame
 * copies through latencyFrames, frameCountdown and frameReady. Input methods forward to XVFB
 * native calls keyed by displayNumber and screenIndex.
 */
package app.desktop.input;

import android.content.Context;

import app.billing.AppUtils;
import app.billing.EglBaseImpl;
import app.billing.ProcessCallback;
import app.cache.AppSupport;
import app.download.SharedRenderer;
import app.download.VrScene;
import app.input.MessageFormat;
import app.projection.OrthoProjection;
import app.touch.AppLog;
import app.touch.SettingsStore;
import app.bridge.ErrorDialog;

import com.garsanix.vr_desktop.Applications.Linux.LinuxApplication;
import com.garsanix.vr_desktop.Applications.PromptApplication;
import com.garsanix.vr_desktop.Applications.SettingsApplication;
import com.garsanix.vr_desktop.Linux.X11.XVFB;
import com.garsanix.vr_desktop.MyApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public final class XvfbWindow extends DesktopWindow  {
    /**
     * Static and shared by all windows; XvfbFrameSource creates it on demand and deletes it in
     * dispose.
     */
    public static SharedRenderer sharpenProgram;
    public final SettingsCallback sharpenListener;
    public final int displayNumber;
    public final int screenIndex;
    public boolean stopped;
    /**
     * Update-task runs between copies, set by XvfbFrameSource from copy time and never below
     * minLatency.
     */
    public int latencyFrames = 0;
    public float fps;
    /**
     * Starts at 100, so the first copy waits 100 runs of the update task.
     */
    public int frameCountdown = 100;
    /**
     * Set by XvfbUpdateTask when the countdown reaches zero and cleared by XvfbFrameSource after
     * the copy.
     */
    public boolean frameReady;
    public boolean sharpenEnabled;
    public static int minLatency;
    public final EglBaseImpl input;

    public XvfbWindow(LinuxApplication application, VrScene scene, OrthoProjection projection, int width, int height, boolean use16Bit, XVFB xvfb,
                      androidx.fragment.app.MultiRoleHolder glView) {
        super(application, scene, projection);
        this.resizable = false;
        // Static, so each new window resets it for all: 1 below the RAM threshold, otherwise 0.
        minLatency = AppSupport.getTotalRam(scene.activity) < 5000000000L ? 1 : 0;

        this.sharpenEnabled = SettingsApplication.isSharpenEnabled();
        this.sharpenListener = new SettingsCallback(this, 1);
        SettingsStore.addListener("Settings_Linux_Sharpen", this.sharpenListener);

        EglBaseImpl eglImpl = new EglBaseImpl(this, scene, glView);
        this.input = eglImpl;
        int displayNumber = xvfb.instanceId;
        // The process is started once per XVFB object; xvfb.started is never cleared here.
        if (!xvfb.started) {
            // Setup environment variables for Xvfb process
            HashMap<String, String> envVars = new HashMap<>();
            Context context = scene.activity;
            AppUtils.init(context);
            AppUtils.prefixDir.getAbsolutePath();

            // The process gets HOME, the app's native library directory as LD_LIBRARY_PATH, and
            // TMPDIR.
            envVars.put("HOME", AppUtils.getCommonHPath());
            String binDir = AppUtils.getBinDir();
            AppUtils.getLibDir();
            // Per-display directory holding the Xvfb frame buffer
            String xvfbTmpDir = AppUtils.getTmpDir() + "/Xvfb" + displayNumber;
            new File(xvfbTmpDir).mkdirs(); // Ensure the directory exists
            String aoPath = context.getApplicationInfo().nativeLibraryDir;
            envVars.put("LD_LIBRARY_PATH", new File(aoPath).toString());
            envVars.put("TMPDIR", AppUtils.getTmpDir());
            AppSupport.copyAssetFolder(context.getAssets(), "X11", AppUtils.prefixDir.getAbsolutePath() + "/share/X11");
            // Build Xvfb command arguments directly in the list
            ArrayList<String> tmp = new ArrayList<>(Arrays.asList(
                    MessageFormat.concat(binDir, "/Xvfb"),
                    ":" + displayNumber,
                    "-screen", "0", "", // Placeholder for display name
                    "-fbdir", xvfbTmpDir
            ));
            // The screen spec fills the empty argument at index 4, so the command becomes Xvfb :N
            // -screen 0 1920x1080x24 -fbdir dir for a 1920 x 1080 display without use16Bit.
            xvfb.displayName = width + "x" + height + (use16Bit ? "x16" : "x24");
            tmp.set(4, xvfb.displayName);

            AppLog.error("sdf", "Starting Xvfb...");
            xvfb.terminating = false;
            ThreadGroup threadGroup = ((MyApplication) (context.getApplicationContext())).threadGroup;
            AppSupport.runCommandAsync(tmp.toArray(new String[0]), binDir, envVars,
                    threadGroup, new ProcessCallback(1, xvfb, eglImpl));
            // The native side reads frames from the Xvfb_screen0 file inside the directory passed
            // with -fbdir.
            XVFB.nativeSetFrameBufferFile(displayNumber, xvfbTmpDir + "/Xvfb_screen0");

            xvfb.started = true;
        }
        this.displayNumber = displayNumber;

        // Only one window may use the Xvfb display at a time
        XvfbWindow referenceWindow = null;
        // xvfb.stopped marks the display as claimed. It is cleared in XvfbFrameSource.dispose, so
        // a second window gets screenIndex -1 until then.
        if (!xvfb.stopped) {
            referenceWindow = this;
            xvfb.stopped = true;
        }

        // Screen 0 goes to the window that claimed the display; any other window gets -1 and takes
        // the error path.
        this.screenIndex = referenceWindow == null ? -1 : 0;
        if (this.screenIndex != -1) {
            // Create frame source
            XvfbFrameSource frameSource = new XvfbFrameSource(this, width, height, use16Bit,
                    scene, xvfb, glView, projection);

            this.frameSource = frameSource;
            this.source = frameSource;

            // Start initial update task
            XvfbUpdateTask updateTask = new XvfbUpdateTask(this, scene);
            // The task queues itself again after each run, so it is enqueued once here.
            VrScene.dispatcher.enqueue(updateTask);
        } else {
            // Display is already in use: tell the user and close the application
            ErrorDialog prompt = new ErrorDialog(scene);
            prompt.title = "Sorry!";
            prompt.message = "Maximum number of concurrent Linux windows reached.";
            prompt.setSize(300, 170);
            PromptApplication.create(prompt, null);
            ((LinuxApplication) glView.l).close();
        }
    }

    @Override
    public final int getActiveSlot() {
        return this.displayNumber;
    }

    @Override
    public final int getPointerX() {
        return XVFB.nativeGetMouseX(this.displayNumber);
    }

    @Override
    public final int getPointerY() {
        return XVFB.nativeGetMouseY(this.displayNumber);
    }

    @Override
    public final int getActiveValue() {
        return this.screenIndex;
    }

    @Override
    public final void releaseSlot(int code, int state, boolean pressed) {
        // Input calls carry screenIndex, which is 0 for any window that claimed the display.
        XVFB.nativeKeyEvent(this.displayNumber, this.screenIndex, code, state, pressed);
    }

    @Override
    public final void setSlotState(int state, boolean pressed) {
        XVFB.nativeMouseButton(this.displayNumber, this.screenIndex, state, pressed);
    }

    @Override
    public final void refreshSlot(int state, int id, boolean pressed) {
        XVFB.nativeMouseMove(this.displayNumber, this.screenIndex, state, id, pressed);
    }

    @Override
    public final void zoomSlot(int direction) {
        XVFB.nativeMouseScroll(this.displayNumber, this.screenIndex, direction);
    }

    @Override
    public final void beginInput(int state, boolean hidden) {
    }

    @Override
    public final void updateSlot() {
        XVFB.nativeUpdateMouseLocation(this.displayNumber, this.screenIndex);
    }

    @Override
    public final void focusSlot(int state) {
        XVFB.nativeWarpPointerToScreen(this.displayNumber, state);
    }

}

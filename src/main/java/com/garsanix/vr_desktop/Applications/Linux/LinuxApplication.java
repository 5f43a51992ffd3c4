/*
 * Opens and tracks Linux desktop windows. getInstance returns null while the feature is disabled
 * or a retry delay is running, and routes to DeployLinuxImage until the image is marked deployed.
 * After building a new window it shows either the phantom-process-killing prompt or the gesture
 * tutorial. The constructor loads native libraries once, works out content size from a
 * LinuxWindowConfig, uses XVFB in safe mode or else the shared NomX server, and asks that server
 * for a window; if the server is not alive it shows a capacity message and closes. blockPornSites
 * writes a hosts-style blocklist into the guest root, and reportCrash offers a log report.
 */
package com.garsanix.vr_desktop.Applications.Linux;

import app.input.MessageFormat;

import androidx.fragment.app.MultiRoleHolder;


import com.garsanix.GeckoView.MyGeckoView;
import com.garsanix.vr_desktop.Applications.FramedWindowApplication;
import com.garsanix.vr_desktop.Applications.PromptApplication;
import com.garsanix.vr_desktop.Applications.SettingsApplication;
import com.garsanix.vr_desktop.LaunchActivity;
import com.garsanix.vr_desktop.Linux.X11.NomX;
import com.garsanix.vr_desktop.Linux.X11.XVFB;
import com.garsanix.vr_desktop.MyApplication;
import com.garsanix.vr_desktop.NativeUtils;
import com.garsanix.vr_desktop.PhantomProcessKillingDisablingGuide.PhantomProcessKillingDisablingGuideActivity;

import app.pairing.PhantomKillCallback;

import app.window.DesktopSurface;

import app.projection.OrthoProjection;

import java.io.File;
import java.util.HashSet;

import app.billing.AppUtils;

import app.desktop.input.DesktopWindow;

import nom.vrd.R;

import app.touch.AppLog;
import app.touch.SettingsStore;

import app.bridge.ApplicationComponents;
import app.bridge.ErrorDialog;
import app.bridge.GestureTutorialDialog;

import app.deploy.DirectoryWatcher;
import app.deploy.LinuxLaunchTask;
import app.deploy.LinuxWindowConfig;

import app.download.VrScene;

import app.jobs.InputEventHandler;

import app.servers.PulseServer;
import app.servers.VirglServer;

import app.cache.AppSupport;

import app.server.XServer;

import ui.support.MultiRoleDelegate;

public class LinuxApplication extends FramedWindowApplication {

	public static LinuxApplication instance;
	/**
	 * Raised by each constructor run and lowered once per close(), including the close done when
	 * the window server refuses a new window.
	 */
	public static int activeCount;
	public static ThreadGroup threadGroup;
	public static boolean disabled, nativeLoaded, guideShown;
	// Launches are refused until System.nanoTime() passes this value
	public static long retryAfterNanos;

	/**
	 * Content size in pixels after frame padding is removed (windowed mode only) and screenScale
	 * is applied.
	 */
	public final int width, height;
	public DirectoryWatcher hostsMount, manrsMount, libcMount;
	public boolean closed, crashed, fullscreen, shown;
	public int[] sizes;
	public Process process;
	public int baseWidth, baseHeight;
	public final boolean hardwareAcceleration;
	public final PulseServer pulseServer;
	public final boolean linuxAudio;
	public final VirglServer virglServer;
	public final XServer windowServer;
	public int handle;
	// The guest's FIFOs: clientIn is written here, clientOut is read (BackgroundTask 4).
	public int clientInFd, clientOutFd;

	public static ApplicationComponents getInstance(VrScene scene) {
		if (disabled)
			return null;
		// While the backoff time has not passed, neither a window nor the deployment prompt is
		// returned.
		if (System.nanoTime()<retryAfterNanos)
			return null;
		// A window closed before its guest was launched (or at its capacity check) has no session
		// whose exit would clear instance, so a new one is made in its place.
		if (instance!=null&&(!instance.closed||instance.shown))
			return instance;
		else if (!SettingsStore.getBoolean("Linux image deployed", false))
			return DeployLinuxImage.getInstance(scene);
		else instance=new LinuxApplication(scene);
		// Reached only right after a new LinuxApplication was stored in instance, because the
		// earlier branches all return.
		final GestureTutorialDialog tutorial=new GestureTutorialDialog(scene);
		final GestureTutorialDialog listener=PhantomProcessKillingDisablingGuideActivity.gestureTutorial;
		final boolean showDialog=SettingsStore.getBoolean("Should show phantom process killing dialog", true);
		final boolean isPhantomFixDone=PhantomProcessKillingDisablingGuideActivity.isPhantomProcessKillingFixed();
		// The guide prompt appears only while the fix is not detected and the user has not turned
		// the prompt off. Otherwise the gesture tutorial is shown at once.
		if (!isPhantomFixDone&&showDialog) {
			final LaunchActivity activity=scene.activity;
			// A crash on the previous launch selects a different message and a taller dialog
			// height.
			final boolean linuxCrashed=SettingsStore.getBoolean("Last linux launch crashed", false);
			// The tutorial is kept in the guide activity's static field, and the same object is
			// passed to the prompt's PhantomKillCallback.
			PhantomProcessKillingDisablingGuideActivity.gestureTutorial=tutorial;
			final ErrorDialog errorDialog=new ErrorDialog(scene);
			errorDialog.title=activity.getResources().getString(R.string.ppkt_prompt_title);
			// set an error message
			errorDialog.message=linuxCrashed
				? activity.getResources().getString(R.string.ppkt_prompt_message_linuxCrashed)
				: activity.getResources().getString(R.string.ppkt_prompt_message_warning);
			// add action buttons
			errorDialog.addButton(activity.getResources().getString(R.string.ppkt_prompt_button_later));
			errorDialog.addButton(activity.getResources().getString(R.string.ppkt_prompt_button_never));
			errorDialog.addButton(activity.getResources().getString(R.string.ppkt_prompt_button_start));
			// add custom style
			errorDialog.addStyle(".button-text { line-height: 18px; } ul { margin-top: 5px; }");
			// set size for the error dialog
			errorDialog.setSize(
				(int)(activity.getResources().getDimension(R.dimen.ppkt_prompt_width)),
				(int)(activity.getResources().getDimension(linuxCrashed ? R.dimen.ppkt_prompt_height_linuxCrashed : R.dimen.ppkt_prompt_height)));
			// set size for buttons
			final int buttonWidth=(int)activity.getResources().getDimension(R.dimen.ppkt_prompt_button_width);
			final int buttonHeight=(int)activity.getResources().getDimension(R.dimen.ppkt_prompt_button_height);
			errorDialog.buttonWidth=buttonWidth;
			errorDialog.buttonHeight=buttonHeight;
			errorDialog.callback=new PhantomKillCallback(activity, scene, tutorial, isPhantomFixDone);
			PromptApplication.create(errorDialog, null);
		} else {
			tutorial.showGesturesTutorial();
		}
		return instance;
	}

	public static boolean isUbuntuInstalled(LaunchActivity activity) {
		AppUtils.init(activity);
		// The label depends on this file: if it exists the window is titled Ubuntu 22.04,
		// otherwise Debian 12.7.
		return new File(AppUtils.getFilePath("Ubuntu22.04Bare")).exists();
	}

	public LinuxApplication(VrScene scene) {
		this(buildLaunchParams(scene));
	}
	
	private static LinuxWindowConfig buildLaunchParams(VrScene scene) {
		// Half of the eye width times the fullscreen width factor for the scene.
		final int fullscreenWidth=(int)(scene.getEyeWidth()*DesktopSurface.computeFullscreenWidth(scene)/2);
		// The height factor is 1 while the scene is not animating. Otherwise the VR or flat
		// setting applies, with defaults of 1.2 and 1.3.
		final float factorY=(!scene.isAnimating() ? 1 : scene.isVrMode ? SettingsStore.getFloat("Settings_VR_FullscreenHeight", 1.2f) :
			SettingsStore.getFloat("Settings_FullscreenHeight", 1.3f));
		final int fullscreenHeight=(int)(factorY*scene.screenHeight/2);
		// Scale starts at 2/density and is raised so content is at least 480 rows. At density 2,
		// scale is 1, so a fullscreenHeight of 400 gives 400 < 480 and scale becomes 480/400 =
		// 1.2.
		float scale=2/MyGeckoView.getGlobalDisplayDensity();
		if ((int)(fullscreenHeight*scale)<480)
			scale=480/(float)fullscreenHeight;
		final LinuxWindowConfig params=new LinuxWindowConfig(scene);
		params.width=fullscreenWidth;
		params.height=fullscreenHeight;
		params.fullscreen=true;
		params.screenScale=scale;
		params.label=isUbuntuInstalled(scene.activity) ? "Ubuntu 22.04" : "Debian 12.7";
		return params;
	}
	
	public LinuxApplication(LinuxWindowConfig params) {
		final boolean useSafeMode=SettingsStore.getBoolean("Settings_Linux_SafeMode", false);
		// The static flag makes both libraries load at most once per process, whatever the number
		// of windows.
		if (!nativeLoaded) {
			System.loadLibrary("LinuxAppTextureUpdate");
			System.loadLibrary("FakeEvents");
			nativeLoaded=true;
		}
		activeCount++;
		final VrScene scene=this.app=params.app;
		// The static threadGroup is overwritten by every construction.
		threadGroup=((MyApplication)scene.activity.getApplicationContext()).threadGroup;

		final boolean use16BitColor=SettingsStore.getBoolean("Settings_Linux_16bitColor", false);
		// Non-positive sizes fall back to 800 by 480 before padding and scaling.
		if (params.width<=0)
			params.width=800;
		if (params.height<=0)
			params.height=480;
		int width=params.width;
		int height=params.height;
		// Windowed mode subtracts the frame border widths (the top one also depends on angle) so
		// that the size given to the server covers content only.
		if (!params.fullscreen) {
			final int horizontalPadding=params.metrics.getLeftWidth(params.scale)+params.metrics.getRightWidth(params.scale);
			width-=horizontalPadding;
			final int verticalPadding=params.metrics.getTopHeight(params.scale, params.angle)+params.metrics.getBottomHeight(params.scale);
			height-=verticalPadding;
		}
		// The compound assignment truncates to int. For example, 801 × 0.75 gives 600, and 800 ×
		// 1.5 gives 1200.
		width*=params.screenScale;
		height*=params.screenScale;
		this.width=width;
		this.height=height;
		params.contentProjection=new OrthoProjection(1, 1);
		final LinuxLaunchTask mountAssetsRunner=new LinuxLaunchTask(this, 0);
		this.pulseServer=PulseServer.DEFAULT;
		this.linuxAudio=SettingsApplication.isLinuxAudioEnabled(app.activity);
		this.virglServer=VirglServer.DEFAULT;
		this.hardwareAcceleration=SettingsStore.getBoolean("Settings_Linux_HardwareAcceleration", false);
		if (useSafeMode)
			this.windowServer=new XVFB();
		else {
			if (NomX.instance==null)
				NomX.instance=new NomX(app);
			this.windowServer=NomX.instance;
		}
		// A server that is not alive is reported to the user as the concurrent-window limit.
		if (windowServer.isAlive()) {
			final DesktopWindow container=windowServer.createWindow(this, app, params.contentProjection, width, height, use16BitColor, new MultiRoleHolder(this, mountAssetsRunner, 23));
			params.content=container;
			this.handle=container.getActiveValue();
			// params.content is set to the new container before initialize(params), and frame,
			// content and window are read only after that call.
			initialize(params);
			frame.setTitle(params.label);
			((DesktopWindow)content).inputRouter.lastTarget=window.viewport;
			container.onInputChanged(window.fbo);
			if (SettingsStore.getBoolean("Settings_Linux_StartFullscreen", false))
				VrScene.dispatcher.enqueue(new LinuxLaunchTask(this, 1));
		} else {
			final ErrorDialog info=new ErrorDialog(app);
			info.title="Sorry!";
			info.message="Maximum number of concurrent Linux windows reached.";
			info.setSize(300, 170);
			PromptApplication.create(info, null);
			close();
			return;
		}
	}

	@Override
	public final void close() {
		// The guard stops a second close() from lowering activeCount again or repeating
		// super.close().
		if (closed)
			return;
		closed=true;
		activeCount--;
		super.close();
	}

	public final void blockPornSites(String ubuntuRoot) {
		final String nativeArch=AppSupport.getNativeLibArch(app.activity);
		// The guest libc for the device ABI is passed to nativeReplaceInFile with the two path
		// strings. An unsupported ABI only logs an error, and the blocklist is still written.
		if (nativeArch.equals("arm64-v8a"))
			NativeUtils.nativeReplaceInFile(ubuntuRoot+"/lib/aarch64-linux-gnu/libc.so.6", "/etc/hosts", "/etc/manrs");
		else if (nativeArch.equals("armeabi-v7a"))
			NativeUtils.nativeReplaceInFile(ubuntuRoot+"/lib/arm-linux-gnueabihf/libc.so.6", "/etc/hosts", "/etc/manrs");
		else {
			AppLog.error("sdf", "Critical! blockPorn()failed, unsupported architecture");
		}
		final StringBuilder text=new StringBuilder();
		final String oldText=AppSupport.readFileAsString(ubuntuRoot+"/etc/hosts");
		// If the old hosts file can't be read (null), the list starts with just the localhost
		// line.
		if (oldText!=null)
			text.append(oldText).append("\n");
		text.append("127.0.0.1 localhost\n");
		final MultiRoleDelegate set=new MultiRoleDelegate(app.activity, "PornBlocking/PornDomains.txt");
		set.loadSetFromAssets(app.activity, "PornBlocking/PornSubdomains.txt");
		for (String domain : (HashSet<String>)set.delegate) {
			text.append("0.0.0.0 ").append(domain);
			text.append("\n0.0.0.0 www.").append(domain);
			text.append("\n0.0.0.0 m.").append(domain);
			text.append("\n0.0.0.0 members.").append(domain);
			text.append('\n');
		}
		// The old file is deleted before the new text is written.
		new File(MessageFormat.concat(ubuntuRoot, "/etc/manrs")).delete();
		AppSupport.writeTextFile(text.toString(), ubuntuRoot+"/etc/manrs");
		this.hostsMount=new DirectoryWatcher(this, MessageFormat.concat(ubuntuRoot, "/etc/hosts"), ubuntuRoot);
		this.manrsMount=new DirectoryWatcher(this, MessageFormat.concat(ubuntuRoot, "/etc/manrs"), ubuntuRoot);
		// armeabi-v7a watches the arm-linux-gnueabihf libc, and every other ABI watches the
		// aarch64 path.
		this.libcMount=new DirectoryWatcher(this, MessageFormat.concat(ubuntuRoot, nativeArch.equals("armeabi-v7a") ? "/lib/arm-linux-gnueabihf/libc.so.6" : "/lib/aarch64-linux-gnu/libc.so.6"), ubuntuRoot);
	}

	public final void reportCrash() {
		// The HTML message joins a header, the support report and the log. The same text goes to
		// InputEventHandler 4 for the Send choice.
		final StringBuilder message=new StringBuilder();
		message.append("<pre>Linux process crashed.</pre>");
		final String buildReport=AppSupport.buildSupportReport(app.activity, true);
		message.append(buildReport);
		message.append("<pre>Logs:<br>===========<br>").append(AppLog.getLog());
		message.append("</pre>");
		final String text=message.toString();
		final ErrorDialog report=new ErrorDialog(app);
		report.title="Error Report";
		report.message=text;
		report.addButton("Skip");
		report.addButton("Send");
		report.setSize(600, 360);
		report.buttonWidth=170;
		report.buttonHeight=28;
		report.callback=new InputEventHandler(4, this, text);
		PromptApplication.create(report, null);
	}
}

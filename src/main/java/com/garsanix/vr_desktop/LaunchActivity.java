/*
 * Hosts the VR desktop. onCreate builds the scene graph, the input stack, the toast overlay and
 * the asset server, and keeps them all on one LicenseManager that each lifecycle method fetches
 * through getController. onPause and onResume stop and restart the same pieces: the frame loop
 * flag, the cursor TCP and Bluetooth servers, the toast timers and the root node's visibility.
 * onDestroy runs every runnable queued in pendingTasks and drops the controller. It then posts a
 * ProcessPriorityTask on the main looper 500 ms later.
 */
package com.garsanix.vr_desktop;

import compat.WindowFlags;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.garsanix.browser_module.OpenGLView;
import com.garsanix.vr_desktop.Input.PointerEventsHandlingView;

import app.gms.bridge.DesktopHandler;

import app.cache.AppSupport;

import app.window.ContainerComponent;
import app.window.TouchGroup;
import app.window.WallpaperWindow;

import app.input.InputController;

import app.jobs.ProcessPriorityTask;

import render.FrameRunnable;

import app.touch.AppLog;
import app.touch.BaseConnection;
import app.touch.QueuedTaskHandler;
import app.touch.ReleaseTask;
import app.touch.SettingsStore;
import app.touch.ToastOverlay;

import app.billing.AppUtils;

import util.Preconditions;

import app.download.AppTask;
import app.download.CrashReporter;
import app.download.LicenseManager;
import app.download.PromptDelegate;
import app.download.RendererCallback;
import app.download.StartupTask;
import app.download.SystemUiListener;
import app.download.TaggedHolder;
import app.download.VrScene;
import app.download.ViewFilter;

import app.tasks.BackgroundTask;

import ui.support.MultiRoleDelegate;

import server.AssetRequestHandler;

import java.util.Iterator;
import java.util.List;

import nom.vrd.R;

public class LaunchActivity extends Activity {

	public static final int defaultMode = 0;
	/**
	 * getController creates this on first use and onDestroy sets it to null; any call after that
	 * builds a new LicenseManager.
	 */
	public LicenseManager controller;

	public final LicenseManager getController() {
		if (controller == null)
			controller = new LicenseManager(this);
		return controller;
	}

	@Override
	public final boolean dispatchKeyEvent(KeyEvent event) {
		// The input controller sees keys first. Returning true consumes the key before normal window
		// handling.
		if (getController().inputController.handleKeyEvent(event))
			return true;
		return super.dispatchKeyEvent(event);
	}


	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		LicenseManager controller = getController();
		// Request code 2 is the only one examined, and results with any other code are ignored.
		if (requestCode == 2) {
			if (resultCode == RESULT_OK) {
				AppLog.error("sdf", "Starting screen capture");
				throw null;
			} else {
				AppLog.error("sdf", "User cancelled");
			}
		}
	}

	@Override
	public final void onConfigurationChanged(Configuration newConfig) {
		LicenseManager controller = getController();
		// Stereo VR mode reads its own orientation key, so flat and VR modes keep separate
		// choices; both default to 0.
		int orientation = SettingsStore.getInt(SettingsStore.getBoolean("Settings_VR_Stereo", false) ? "Settings_General_ScreenOrientationVR"
				: "Settings_General_ScreenOrientation", 0);
		VrScene scene = controller.scene;
		// Without a scene, the orientation is applied directly to the activity; once a scene
		// exists, the scene applies it.
		if (scene == null) {
			AppSupport.applyOrientation(controller.activity, orientation);
		} else {
			scene.setOrientation(orientation, true);
		}
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LicenseManager controller = getController();
		// The scheduler is bound to the main looper; onPause later passes alignmentTask to it
		// through runNow.
		controller.scheduler = new QueuedTaskHandler(controller.activity.getMainLooper());
		// The thread group comes from MyApplication and is also stored in a static field on
		// Preconditions.
		controller.threadGroup = ((MyApplication)controller.activity.getApplicationContext()).threadGroup;
		Preconditions.threadGroup = controller.threadGroup;
		AppLog.error("sdf", "Locale: " + AppSupport.getLanguageCode(controller.activity));
		// The layout must be inflated before the findViewById calls below for rootLayout,
		// toastLayout and pointerEventsHandlingView.
		controller.activity.setContentView(R.layout.main_activity);
		// Every SettingsStore read after this line depends on this init.
		SettingsStore.init(controller.activity);

		// Start loading blocklist info
		if (AppUtils.domainFilter == null) {
			// The static null check means the asset lists load at most once per process, and later
			// activity instances reuse them.
			AppUtils.domainFilter = new MultiRoleDelegate(controller.activity, "AdServers.txt");
			AppUtils.domainFilterInstance = new MultiRoleDelegate(controller.activity, "PornBlocking/PornDomains.txt");
			AppUtils.domainFilterInstance.loadSetFromAssets(controller.activity, "PornBlocking/PornSubdomains.txt");
			AppUtils.domainFilterInstance.loadSetFromAssets(controller.activity, "PornBlocking/PornTumblr.txt");
			AppUtils.domainFilterInstance.loadSetFromAssets(controller.activity, "PornBlocking/PornPages.txt");
		}

		// When unset this defaults to true, which selects the short-edge mode so content extends
		// into the cutout.
		boolean ignoreCutouts = SettingsStore.getBoolean("Settings_General_IgnoreCutouts", true);
		// Cutout modes exist from API 28 on, so older devices skip this step.
		if (Build.VERSION.SDK_INT >= 28) {
			WindowFlags.setCutoutMode(controller.activity.getWindow().getAttributes(), ignoreCutouts ? WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES : WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER);
		}
		int orientation = SettingsStore.getInt(SettingsStore.getBoolean("Settings_VR_Stereo", false) ? "Settings_General_ScreenOrientationVR"
				: "Settings_General_ScreenOrientation", 0);
		if (controller.scene == null) {
			AppSupport.applyOrientation(controller.activity, orientation);
		} else {
			controller.scene.setOrientation(orientation, true);
		}
		View decorView = controller.activity.getWindow().getDecorView();
		// Requests sticky immersive fullscreen with both the navigation bar and the status bar
		// hidden; SystemUiListener receives later visibility changes.
		decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
		decorView.setOnSystemUiVisibilityChangeListener(new SystemUiListener(decorView));
		controller.activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM, WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

		controller.rootLayout = controller.activity.findViewById(R.id.rootLayout);

		// The scene is also stored on the application as vrManager, so code outside this activity
		// can reach it.
		controller.scene = new VrScene(controller.activity, controller.rootLayout, controller.scheduler);
		((MyApplication)controller.activity.getApplication()).vrManager = controller.scene;
		controller.scene.resourceHolder = new TaggedHolder(controller, 1);

		// VR mode is set here, before applyVrSettings and before the input and wallpaper setup
		// below read isVrMode.
		controller.scene.setVrMode(SettingsStore.getBoolean("Settings_VR_Stereo", false));
		controller.applyVrSettings(controller.scene.isVrMode);
		controller.refreshLookingAround();

		controller.scene.modeListeners.add(new RendererCallback(controller));

		// The ViewFilter becomes the scene's root node, sized to getEyeWidth by the scene's full
		// screen height.
		controller.billingListener = new ViewFilter(controller, controller.scene, 0);
		controller.scene.rootNode = controller.billingListener;
		controller.billingListener.resize(controller.scene.getEyeWidth(), controller.scene.screenHeight);

		AppTask firstTask = new AppTask(controller, 0);
		// Additions to pendingTasks lock the controller; onDestroy runs each task queued here.
		synchronized (controller) {
			controller.pendingTasks.add(firstTask);
		}

		// Builds this tree: root billingListener, then cursorState, then eventQueue (offset 180 on
		// x), then lockState holding trialState and premiumState; wallpaper is added under
		// eventQueue further down.
		controller.cursorState = new TouchGroup(controller.scene);
		controller.billingListener.addChild(controller.cursorState, true);
		controller.eventQueue = new TouchGroup(controller.scene);
		controller.eventQueue.offsetX = 180.0f;
		controller.eventQueue.offsetY = 0.0f;
		controller.cursorState.addChild(controller.eventQueue, true);
		controller.trialState = new ContainerComponent(controller.scene);
		controller.premiumState = new ContainerComponent(controller.scene);
		
		controller.lockState = new ContainerComponent(controller.scene);
		controller.lockState.addChild(controller.trialState, true);
		controller.lockState.addChild(controller.premiumState, true);
		controller.eventQueue.addChild(controller.lockState, true);
		// The two containers also serve as the scene's left and right render passes.
		controller.scene.leftRenderPass = controller.trialState;
		controller.scene.rightRenderPass = controller.premiumState;

		FrameLayout toastLayout = controller.rootLayout.findViewById(R.id.toastLayout);
		controller.toastOverlay = new ToastOverlay(toastLayout, new androidx.fragment.app.MultiRoleHolder(controller, toastLayout, 29));
		controller.scene.toastOverlay = controller.toastOverlay;
		// rootLayout and the pointer view are given the same InputController, so both feed one
		// controller.
		controller.inputController = new InputController(controller.scene, controller.eventQueue, controller.cursorState, new PromptDelegate(controller));
		controller.rootLayout.setInputManager(controller.inputController);

		PointerEventsHandlingView pointerEventsHandlingView = controller.activity.findViewById(R.id.pointerEventsHandlingView);
		pointerEventsHandlingView.setInputManager(controller.inputController);

		// Both speeds default to 1.0 and pointer trapping defaults to on when unset.
		controller.inputController.moveSpeed = SettingsStore.getFloat("Settings_General_CursorSpeed", 1.0f);
		controller.inputController.scrollSpeed = SettingsStore.getFloat("Settings_General_ScrollingSpeed", 1.0f);
		controller.inputController.pointerTrapped = SettingsStore.getBoolean("Settings_General_ReleaseMouse", true);
		// In VR mode touch mode is forced off; otherwise it keeps whatever value InputController
		// started with.
		if (controller.scene.isVrMode)
			controller.inputController.setTouchMode(false);

		// Scheduled 60000 ms (one minute) after start, under the given label.
		controller.postDelayed(new StartupTask(controller, 0), "Measure interactive time", 60000L);

		controller.wallpaper = new WallpaperWindow(controller.scene, controller.eventQueue, new PromptDelegate(controller));
		// Dragging the wallpaper is enabled only in VR mode.
		controller.wallpaper.dragEnabled = controller.scene.isVrMode;
		controller.eventQueue.addChild(controller.wallpaper, false);

		controller.assetServer = new DesktopHandler(controller.threadGroup);
		AppTask monitorTask = new AppTask(controller, 5);
		synchronized (controller) {
			controller.pendingTasks.add(monitorTask);
		}

		controller.assetServer.handle = new AssetRequestHandler(controller.activity, controller.scene.themeFiles, new PromptDelegate(controller));

		StartupTask startupTask = new StartupTask(controller, 1);
		// Replaces the process-wide default handler, so from here on uncaught exceptions on
		// threads without their own handler go to CrashReporter.
		Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(controller));
		// Startup work is handed to the scene's queueEvent inside a BackgroundTask instead of
		// running inline in onCreate.
		controller.scene.queueEvent(new BackgroundTask(5, controller, startupTask));
	}


	@Override
	public final void onDestroy() {
		LicenseManager controller = getController();
		AppLog.error("sdf", "=================================");
		AppLog.error("sdf", "Destroy called ------------------");
		AppLog.error("sdf", "=================================");
		// Each task runs synchronously on the calling thread before the list is cleared; an
		// exception from one task stops the rest and skips the clear.
		List asyncTasks = controller.pendingTasks;
		Iterator runnableIterator = asyncTasks.iterator();
		while (runnableIterator.hasNext()) {
			Runnable runnable = (Runnable)runnableIterator.next();
			runnable.run();
		}
		asyncTasks.clear();
		this.controller = null;
		super.onDestroy();
		new Handler(Looper.getMainLooper()).postDelayed(new ProcessPriorityTask(2), 500L);
	}

	@Override
	public final void onPause() {
		LicenseManager controller = getController();
		AppLog.error("sdf", "MainActivity pausing...");
		// Teardown order for pause: hide the root, run alignmentTask, flag the GL view as paused,
		// then stop cursor input and the toast timers.
		controller.billingListener.setOwnVisibility(false);
		controller.scheduler.runNow(controller.alignmentTask);
		OpenGLView surfaceView = controller.scene.view;
		AppLog.error("sdf", "onPause() called!");
		// onResume checks this flag to decide whether to restart the frame callback.
		surfaceView.paused = true;

		InputController inputController = controller.inputController;
		BaseConnection cursorTcpServer = inputController.cursorTcpServer;
		if (cursorTcpServer.connected)
			cursorTcpServer.setConnected(false);
		// onResume undoes these steps: it reconnects if connected is true, clears paused and
		// restarts Bluetooth listening.
		cursorTcpServer.paused = true;
		inputController.cursorBluetoothServer.stopListening();
		inputController.pointerController.animator.stop();
		ToastOverlay toastOverlay = controller.toastOverlay;
		toastOverlay.showing = true;
		toastOverlay.containerView.removeCallbacks(toastOverlay.postDeferred);
		ReleaseTask repositioner = toastOverlay.repositionTask;
		// A pending reposition is run at once and its post is removed, so it does not fire while
		// the activity is paused.
		if (repositioner.scheduled) {
			repositioner.run();
			toastOverlay.containerView.removeCallbacks(repositioner);
		}
		super.onPause();
	}

	@Override
	public final void onResume() {
		super.onResume();
		LicenseManager controller = getController();
		AppLog.error("sdf", "MainActivity resuming...");
		ToastOverlay toastOverlay = controller.toastOverlay;
		toastOverlay.showing = false;
		// Reposts the pending task with displayTime as the delay in ms.
		if (toastOverlay.scheduled)
			toastOverlay.containerView.postDelayed(toastOverlay.postDeferred, toastOverlay.displayTime);

		InputController inputController = controller.inputController;
		BaseConnection cursorTcpServer = inputController.cursorTcpServer;
		if (cursorTcpServer.connected)
			cursorTcpServer.reconnect();
		cursorTcpServer.paused = false;
		inputController.cursorBluetoothServer.startListening();
		OpenGLView surfaceView = controller.scene.view;
		AppLog.error("sdf", "onResume() called! Was paused: " + surfaceView.paused);
		// Only a view flagged paused restarts. The callback is removed before it is reposted so it
		// is never registered twice. A FrameRunnable follows about one 60 Hz frame (17 ms) later.
		if (surfaceView.paused) {
			surfaceView.paused = false;
			surfaceView.choreographer.removeFrameCallback(surfaceView.frameCallback);
			surfaceView.choreographer.postFrameCallback(surfaceView.frameCallback);
			surfaceView.postDelayed(new FrameRunnable(surfaceView), 17L);
		}
		controller.billingListener.setOwnVisibility(true);
		// billingStarted takes precedence over trialStarted and is cleared here, so its thread
		// starts only on the resume that finds it set.
		if (controller.billingStarted) {
			AppLog.error("sdf", "Billing in progress...");
			controller.billingStarted = false;
			controller.loggingEnabled = true;
			new Thread(controller.threadGroup, new AppTask(controller, 1), "nomThread2").start();
		} else if (controller.trialStarted) {
			controller.startTrial();
		}
		// A new AppTask with argument 2 starts on every resume, on a thread not explicitly placed
		// in the app's thread group.
		new Thread(new AppTask(controller, 2)).start();
	}

	@Override
	public final void onBackPressed() {
		LicenseManager controller = getController();
	}
}

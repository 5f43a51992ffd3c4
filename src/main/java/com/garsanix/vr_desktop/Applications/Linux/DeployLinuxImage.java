/*
 * Runs the first-run prompt that deploys the Linux image. getInstance creates one shared instance
 * lazily, and its constructor queues a DeployStopTask on the license controller and starts a
 * "getMirrorDataThread" that runs BackgroundTask 2. install() shows a progress prompt that can't
 * be closed, then passes the collected mirror URLs and mirrorDataTime to a ReconnectingInputStream
 * with a DesktopHandler. If that stream reports no connection, the prompt switches to an
 * unreachable-servers message. Both prompt states go through updatePrompt, which queues a copy on
 * the VrScene dispatcher.
 */
package com.garsanix.vr_desktop.Applications.Linux;

import com.garsanix.vr_desktop.Applications.PromptApplication;
import com.garsanix.vr_desktop.MyApplication;

import app.gms.bridge.DesktopHandler;

import java.util.ArrayList;

import app.download.ImageExtractor;
import app.download.LicenseManager;
import app.download.ReconnectingInputStream;
import app.download.VrScene;

import app.bridge.ApplicationComponents;
import app.bridge.ErrorDialog;

import app.deploy.DeployStopTask;

import app.tasks.BackgroundTask;

public class DeployLinuxImage extends PromptApplication {

	public static final String[] MIRROR_URLS=new String[]{
		"https://vendor.example/files/v", "https://desktop.vendor.example/files/v", "https://desktop2.vendor.example/files/v", "https://desktop3.vendor.example/files/v"
	};
	public static final String[] MIRROR_URLS_BACKUP=new String[]{
		"https://vendor.example/files/v", "https://desktop.vendor.example/files/v", "https://desktop2.vendor.example/files/v", "https://desktop3.vendor.example/files/v"
	};
	public static DeployLinuxImage instance;
	public static boolean ready, started, mirrorsChecked;
	/**
	 * Mirror addresses that install() passes to the stream, in list order, as a String array.
	 */
	public final ArrayList mirrorUrls=new ArrayList();
	public final ErrorDialog prompt;
	public final ThreadGroup threadGroup;
	public String mirrorData;
	public long mirrorDataTime;
	public ImageExtractor downloader;

	public DeployLinuxImage(VrScene scene) {
		threadGroup=((MyApplication)scene.activity.getApplicationContext()).threadGroup;
		final ErrorDialog prompt=new ErrorDialog(scene);
		prompt.setSize(460, 220);
		prompt.buttonWidth=170;
		prompt.buttonHeight=28;
		this.prompt=prompt;
		final LicenseManager controller=scene.activity.getController();
		final DeployStopTask stopTask=new DeployStopTask(this, 0);
		// The add holds the controller's monitor, so it is serialized with any other code that
		// synchronizes on the same controller.
		synchronized (controller) {
			controller.pendingTasks.add(stopTask);
		}
		final Thread thread=new Thread(threadGroup, new BackgroundTask(2, this, scene), "getMirrorDataThread");
		thread.start();
	}

	public static ApplicationComponents getInstance(VrScene scene) {
		// The first call only starts construction and returns null. Later calls keep returning
		// null until the static ready flag is set, and then return the shared instance.
		if (instance==null) {
			DeployLinuxImage.instance=new DeployLinuxImage(scene);
			return null;
		} else return !ready ? null : instance;
	}

	public final void install(VrScene scene, boolean async) {
		final ErrorDialog prompt=this.prompt;
		prompt.title="Installing Linux: establishing connection";
		prompt.message="Please wait while we contact servers...";
		prompt.showProgress=true;
		prompt.closeable=false;
		updatePrompt(prompt);
		// Clearing showProgress here leaves the prompt already queued unchanged, because
		// updatePrompt queued a copy. Only later updates lose the progress display.
		prompt.showProgress=false;
		if (!new ReconnectingInputStream((String[])mirrorUrls.toArray(new String[0]), mirrorDataTime, new DesktopHandler(this, scene, async)).connected) {
			prompt.title="Installing Linux: servers not reachable";
			prompt.message="Couldn't reach any of our servers. It could be an issue with the "
				+" internet connection, or a problem with our servers. If you are sure your internet connection is working properly,"
				+" please contact us to fix the issue on our side: <br>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;<a href='mailto:desktop.support@vendor.example?subject=Servers not reachable'>desktop.support@vendor.example</a>";
			prompt.setSize(460, 270);
			updatePrompt(prompt);
		}
	}

	public final void updatePrompt(ErrorDialog prompt) {
		// Copying first means the fields install() changes after this call do not alter the prompt
		// that is already queued for display.
		prompt=prompt.copy();
		VrScene.dispatcher.schedule("DeployLinuxApplication updatePrompt", new BackgroundTask(3, this, prompt));
	}
}

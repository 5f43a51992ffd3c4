package com.garsanix.vr_desktop.Applications;

import com.garsanix.GeckoView.MyGeckoView;

import app.bridge.ApplicationComponents;
import app.bridge.ErrorDialog;
import app.bridge.SelfThemedConfig;
import app.bridge.WebMessageHandler;

import app.download.VrScene;

import app.gecko.ActionRunnable;

import server.AssetRequestHandler;

/**
 * Shows an ErrorDialog as a prompt page. Closing restores a render pass it may have hidden and
 * tells the dialog's dismiss handler.
 */
public class PromptApplication extends SelfThemedApplication {
	public static final String PAGE_URL=AssetRequestHandler.toAssetUrl("apps/prompt/index.html");
	public ErrorDialog dialog;
	public boolean closed;

	// The window is set up later through initWindow()
	public PromptApplication() {
	}

	public PromptApplication(ErrorDialog info) {
		super();
		initWindow(info);
	}

	/**
	 * When create returns, configure() has not run on the object, so view and surface are still
	 * null. The setup is handed to VrScene.dispatcher.
	 */
	public static PromptApplication create(final ErrorDialog info, final ApplicationComponents creator) {
		final PromptApplication application = new PromptApplication();
		// The left render pass is hidden only when the dialog owns the scene. close() turns it
		// back on through host.
		if (info.ownsScene) {
			info.released=true;
			info.scene.leftRenderPass.setVisible(false);
			info.scene.leftRenderPass.enabled=false;
		}
		// dialog holds info.copy(), not the caller's object.
		application.dialog = info.copy();
		VrScene.dispatcher.schedule("Prompt: "+info.title, new ActionRunnable(application, info, creator, 4));
		return application;
	}

	/**
	 * The callback sees the message before the window closes. The window closes even when there is
	 * no callback.
	 */
	public final void submit(String message) {
		if (dialog.callback!=null)
			dialog.callback.onChoice(message);
		close();
	}

	@Override
	public final void close() {
		// Repeated calls run super.close() and the close
		// listener at most once.
		if (closed)
			return;
		closed=true;
		super.close();
		if (dialog!=null && dialog.ownsScene) {
			host.leftRenderPass.setVisible(true);
			host.leftRenderPass.enabled=true;
		}
		if (dialog!=null && dialog.dismissHandler!=null)
			dialog.dismissHandler.onCancel(this);
	}

	public final void initWindow(ErrorDialog info) {
		// Dialog sizes are multiplied by display density, so 460 at density 2.0 gives 920. Only
		// the height is capped, at the scene's screen height.
		final float density=MyGeckoView.getGlobalDisplayDensity();

		int width=(int)(info.width*density);
		int height=(int)(info.height*density);
		final VrScene scene=info.scene;
		if (height>scene.screenHeight)
			height=scene.screenHeight;
		final SelfThemedConfig config=new SelfThemedConfig(scene, PAGE_URL);

		config.width=width;
		config.height=height;
		config.useDelegateScale=true;
		config.theme="promptTheme";
		config.focusable=false;
		config.decorated=info.closeable;
		config.topmost = info.resizable;

		config.dismissOnExit=false;
		configure(config);

		this.dialog =info;
		closed=false;

		view.view.addMessageListener(new WebMessageHandler(this, info, 2));
	}
}

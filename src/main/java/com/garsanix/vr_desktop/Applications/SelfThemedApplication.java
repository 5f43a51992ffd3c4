/*
 * Gives page windows a shared base. configure() takes the host scene from the config, places a
 * perspective projection at the config's position and size, and draws a framebuffered window into
 * the host's left draw list. Inside it sits a DesktopSurface with self-themed metrics and
 * controller, plus page-start, navigation and title delegates. close() detaches and releases that
 * window, then queues MultiRoleTask 9 on the host.
 */
package com.garsanix.vr_desktop.Applications;

import app.input.MessageFormat;

import androidx.lifecycle.MultiRoleTask;

import helpers.NativeBridge;

import app.window.DesktopSurface;
import app.window.FrameBufferedWindow;
import app.window.WindowGroup;

import app.bridge.ApplicationComponents;
import app.bridge.ApplicationNavigationDelegate;
import app.bridge.PageStartListener;
import app.bridge.SelfThemedMetrics;
import app.bridge.TitleChangeListener;
import app.bridge.SelfThemedConfig;
import app.bridge.SelfThemedWindowController;
import app.bridge.WindowEvents;

import app.download.VrScene;

import app.projection.OrthoProjection;
import app.projection.PerspectiveProjection;

import java.util.HashMap;

import org.mozilla.geckoview.GeckoSession;

/**
 * Base for pages built from a SelfThemedConfig. configure() creates the projection, the
 * framebuffered window and the Gecko view.
 */
public class SelfThemedApplication implements ApplicationComponents {

	public VrScene host;
	public PerspectiveProjection projection;
	public FrameBufferedWindow surface;
	public DesktopSurface view;
	public WindowEvents state;

	// Subclasses call configure() themselves
	public SelfThemedApplication() {
	}

	public SelfThemedApplication(SelfThemedConfig config) {
		configure(config);
	}

	@Override
	public final PerspectiveProjection getProjection() {
		return projection;
	}

	@Override
	public final FrameBufferedWindow getWindow() {
		return surface;
	}

	public void close() {
		// surface serves as the open flag: null means the page was never configured or is already
		// closed, so repeat calls do nothing.
		if (surface==null)
			return;
		WindowGroup parent=surface.parent;
		if (parent!=null)
			parent.removeChild(surface);
		surface.fireCallback();
		// Clearing surface before queueing the task makes any later close() return early.
		surface=null;
		host.queueEvent(new MultiRoleTask(this, 9));
	}

	public final void configure(SelfThemedConfig config) {
		host=config.app;
		projection=new PerspectiveProjection(host, config.posX, config.posY, config.width, config.height);
		surface=new FrameBufferedWindow(host, projection, host.leftDrawList);
		surface.hasPendingDraw=true;

		final NativeBridge bridge=config.bridge;
		// Every self-themed page gets the dark window theme content
		((HashMap)host.themeFiles.delegate).put(MessageFormat.concat(new StringBuilder(), config.theme, ".html"), "<include>/assets/themes/darkWindowTheme/content.html</include>");
		view=new DesktopSurface(host, new OrthoProjection(config.width, config.height), new SelfThemedMetrics(this, bridge, config.url, config.scale, config.useDelegateScale), new SelfThemedWindowController(this, config.dismissOnExit));
		// The view is drawn through the page's perspective projection, while its own orthographic
		// projection matches the configured pixel size.
		view.target=projection;
		view.active=config.focusable;

		view.view.addMessageListener(new PageStartListener(this, config.decorated));
		surface.appendChild(view);

		// The session comes from the view created above, so the delegates must be set after that
		// view exists.
		final GeckoSession session=view.view.getSession();
		session.setNavigationDelegate(new ApplicationNavigationDelegate(this));
		session.setContentDelegate(new TitleChangeListener(this));
	}
}

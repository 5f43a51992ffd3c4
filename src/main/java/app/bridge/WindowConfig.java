/*
 * Base for window creation settings, with defaults of a 320 by 240 window at the origin that is
 * unrotated, at scale 1, visible, focusable, decorated and resizable. content and
 * contentProjection stay null until set, and FramedWindowController reads contentProjection when
 * it is built.
 */
package app.bridge;

import app.download.VrScene;
import app.metrics.ViewMetrics;
import app.projection.OrthoProjection;
import app.window.RenderableWindow;

public abstract class WindowConfig {
	public final VrScene app;
	public final ViewMetrics metrics;

	public float posX = 0.0F;
	public float posY = 0.0F;
	public int width  = 320;
	public int height = 240;
	public boolean visible = true;
	public float angle = 0.0F;
	public float scale = 1.0F;

	public boolean focusable = true;
	public boolean decorated = true;
	public boolean resizable = true;

	public RenderableWindow content = null;
	public OrthoProjection  contentProjection = null;

	public WindowConfig(VrScene app) {
		this.app = app;

		// Creates the shared ViewMetrics on first use; every config then holds that same
		// instance.
		if (ViewMetrics.instance == null) ViewMetrics.instance = new ViewMetrics();
		metrics = ViewMetrics.instance;
	}
}

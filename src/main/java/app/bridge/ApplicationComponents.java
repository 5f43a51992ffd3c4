package app.bridge;

import app.projection.PerspectiveProjection;
import app.window.FrameBufferedWindow;

/**
 * An application shown on the desktop: its window and the projection that places it.
 */
public interface ApplicationComponents {
	/** The window, or null once the application is closed. */
	FrameBufferedWindow getWindow();

	/** Places the window by yaw and pitch. */
	PerspectiveProjection getProjection();
}

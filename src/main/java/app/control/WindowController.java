/*
 * Abstract receiver of a frame's layout and close events; each subclass decides what an event does
 * and may ignore the layout ones.
 */
package app.control;

/**
 * Told by a window frame (DesktopSurface) where its content goes and when the frame page asks to
 * close the window.
 */
public abstract class WindowController {

	/**
	 * The content's offset inside the frame: the left and bottom frame sizes.
	 */
	public abstract void onSizeChanged(int left, int bottom);

	/**
	 * The frame's size, then the size left for the content inside it.
	 */
	public abstract void onBoundsChanged(int width, int height, int contentWidth, int contentHeight);

	public abstract void onClose();
}

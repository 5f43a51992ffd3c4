/*
 * Callback with one method; implementers supply each frame's drawing.
 */
package app.touch;

/**
 * Draws one frame on the GL thread when the view is woken for it (ScreenRenderer).
 */
public interface FrameRenderer
{
	void renderFrame();
}

/*
 * Component that FrameBufferedWindow filters against a shared clip region, renders and asks for
 * its bounds.
 */
package app.window;

import android.graphics.Rect;

import androidx.fragment.app.MultiRoleHolder;

public interface RenderableWindow extends Component
{
	boolean filter(final MultiRoleHolder region);
	
	boolean render();
	
	Rect getBounds();
}

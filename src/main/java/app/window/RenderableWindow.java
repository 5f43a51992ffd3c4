package app.window;

import android.graphics.Rect;

import androidx.fragment.app.i_2;

public interface RenderableWindow extends Component
{
	/**
	 * FrameBufferedWindow.render restarts its filter pass from the top child whenever this returns
	 * true.
	 */
	boolean filter(final i_2 region);
	
	boolean render();
	
	Rect getBounds();
}

/*
 * Only raises renderRequested on the view. The drawing happens when the view's frame callback next
 * sees the flag.
 */
package render;

import com.garsanix.browser_module.OpenGLView;

/**
 * Posted just after a resume: asks for one frame, so the restarted frame callback draws the scene.
 */
public final class FrameRunnable implements Runnable {
    public final OpenGLView view;

    public FrameRunnable(OpenGLView view) {
        this.view = view;
    }

    @Override
    public final void run() {
        view.renderRequested = true;
    }
}

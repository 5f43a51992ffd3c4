/*
 * Listens to a prompt: choosing an answer unlocks the host with the prompt's surface, and
 * cancelling makes the lock window touchable and visible again. The static attachFrameListeners
 * walks a component tree depth first. It wires each Android-view window it meets so that new
 * frames on that window's surface texture are handled.
 */
package app.download;

import app.bridge.AppPromptListener;
import app.window.AndroidViewWindow;
import app.window.Component;
import app.window.FrameAvailableListener;
import app.window.FrameBufferedWindow;
import app.window.ViewTask;
import app.window.WindowGroup;
import app.window.BaseWindowGroup;
import com.garsanix.vr_desktop.Applications.PromptApplication;

import java.util.List;

public final class PromptDelegate implements AppPromptListener {
    public final LicenseManager host;

    public PromptDelegate(LicenseManager host) {
        this.host = host;
    }

    public static void attachFrameListeners(Component component, TaggedHolder holder) {
        if (component instanceof AndroidViewWindow) {
            AndroidViewWindow window = (AndroidViewWindow) component;
            window.getClass();
            ViewTask task = new ViewTask(window, 9);
            // The listener wraps a ViewTask built with id 9 for this window, and the window is
            // then asked to redraw once.
            window.surfaceTexture.setOnFrameAvailableListener(new FrameAvailableListener(window, task, 1));
            window.requestRedraw();
        }
        // This is not an else: a component that is both a window and a group gets its own
        // listener, and its children get theirs.
        if (component instanceof WindowGroup) {
            List children = ((WindowGroup) component).getChildren();
            for (int i = 0; i < children.size(); i++) {
                attachFrameListeners((Component) children.get(i), holder);
            }
        }
    }

    @Override
    public final void onSelect(PromptApplication promptApplication) {
        FrameBufferedWindow w = promptApplication.surface;
        LicenseManager.unlockWith(this.host, w);
    }

    @Override
    public final void onCancel(PromptApplication promptApplication) {
        BaseWindowGroup _lockWindow = this.host.lockState;
        _lockWindow.touchable = true;
        _lockWindow.setOwnVisibility(true);
    }
}

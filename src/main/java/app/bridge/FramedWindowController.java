package app.bridge;

import com.garsanix.vr_desktop.Applications.FramedWindowApplication;

import androidx.lifecycle.MultiRoleTask;

import app.control.WindowController;
import app.projection.OrthoProjection;

public final class FramedWindowController extends WindowController {
    public final FramedWindowApplication window;
    public final OrthoProjection state;

    public FramedWindowController(FramedWindowApplication app, WindowConfig data) {
        super();

        window = app;
        state = data.state;
    }

    @Override
    public void onSizeChanged(int width, int height) {
        state.setOffset(width, height);
    }

    @Override
    public void onBoundsChanged(int x, int y, int width, int height) {
        window.viewport.setSize(x, y);
        state.setSize(width, height);
    }

    @Override
    public void onClose() {
        // Does nothing when window.window is null, so a close after that point is ignored.
        if (window.window == null) return;

        // The event is queued before close() runs.
        window.app.queueEvent(new MultiRoleTask(this, 7));

        window.close();
    }
}

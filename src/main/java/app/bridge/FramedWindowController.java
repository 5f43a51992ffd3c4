/*
 * Relays window geometry to a framed application's viewport and content projection. It turns a
 * close request into a queued MultiRoleTask of role 7, followed by closing the application.
 */
package app.bridge;

import com.garsanix.vr_desktop.Applications.FramedWindowApplication;

import androidx.lifecycle.MultiRoleTask;

import app.control.WindowController;
import app.projection.OrthoProjection;

public final class FramedWindowController extends WindowController {
    public final FramedWindowApplication application;
    public final OrthoProjection contentProjection;

    public FramedWindowController(FramedWindowApplication app, WindowConfig data) {
        super();

        application = app;
        contentProjection = data.contentProjection;
    }

    @Override
    public void onSizeChanged(int width, int height) {
        // A size change moves the projection offset, and the projection's size is set only from
        // onBoundsChanged.
        contentProjection.setOffset(width, height);
    }

    @Override
    public void onBoundsChanged(int x, int y, int width, int height) {
        // The x and y position go to the viewport, and the width and height go to the projection.
        application.viewport.setSize(x, y);
        contentProjection.setSize(width, height);
    }

    @Override
    public void onClose() {
        // Does nothing when application.window is null, so a close after that point is ignored.
        if (application.window == null) return;

        application.app.queueEvent(new MultiRoleTask(this, 7));

        application.close();
    }
}

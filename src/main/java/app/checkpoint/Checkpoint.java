/*
 * Copies NomX.x11State into NomX.renderRequests at the start of every frame and keeps no state of
 * its own.
 */
package app.checkpoint;

import app.download.DeployListener;

import com.garsanix.vr_desktop.Linux.X11.NomX;

/**
 * First scene listener of the NomX server: at the start of each frame it owes one render request
 * per claimed screen, so the X11 thread is notified when the last screen has drawn
 * (NomX.processX11Tick).
 */
public final class Checkpoint implements DeployListener {
    @Override
    public final void onDrawFrame() {
        NomX.renderRequests = NomX.x11State;
    }
}

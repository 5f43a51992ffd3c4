/*
 * Mode listener for the LicenseManager. When registered in VrScene.modeListeners, it resets the
 * projection scales from the current maximum yaw and pitch and turns on clamping before a mode
 * change. After the change it passes the new VR state to applyVrSettings.
 */
package app.download;

import app.projection.PerspectiveProjection;

public final class RendererCallback implements DeployListener {
    public final LicenseManager owner;

    public RendererCallback(LicenseManager owner) {
        this.owner = owner;
    }

    @Override
    public final void onStart() {
        PerspectiveProjection.horizontalScale = PerspectiveProjection.getMaxYaw();
        PerspectiveProjection.verticalScale = PerspectiveProjection.getMaxPitch(PerspectiveProjection.horizontalScale);
        PerspectiveProjection.clampOnResize = true;
    }

    @Override
    public final void onVisibilityChanged(boolean isVr) {
        owner.applyVrSettings(isVr);
    }
}

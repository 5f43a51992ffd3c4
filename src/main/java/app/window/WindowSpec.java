/*
 * An OrthoProjection whose matrices come from the host scene: getDefaultMatrix returns
 * host.rightLayer and getOverlayMatrix returns host.leftLayer, with mode 0 and every other mode
 * giving the same result.
 */
package app.window;

import app.download.VrScene;
import app.projection.OrthoProjection;

public final class WindowSpec extends OrthoProjection {
	public final int mode;
	public final VrScene host;

	public WindowSpec(int width, int height, VrScene r, int mode) {
		super(width, height);
		this.mode = mode;
		host = r;
	}

	@Override
	public final androidx.fragment.app.MultiRoleHolder getDefaultMatrix() {
		switch (mode) {
			default:
				return host.rightLayer;
			case 0:
				return host.rightLayer;
		}
	}

	@Override
	public final androidx.fragment.app.MultiRoleHolder getOverlayMatrix() {
		switch (mode) {
			default:
				return host.leftLayer;
			case 0:
				return host.leftLayer;
		}
	}
}

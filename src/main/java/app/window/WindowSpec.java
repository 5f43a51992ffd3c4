package app.window;

import app.download.VrScene;
import app.projection.OrthoProjection;

/**
 * mode is stored, but every mode returns the same matrices: rightLayer by default and leftLayer
 * for the overlay.
 */
public final class WindowSpec extends OrthoProjection {
	public final int mode;
	public final VrScene host;

	public WindowSpec(int i, int i2, VrScene r, int x) {
		super(i, i2);
		mode = x;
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

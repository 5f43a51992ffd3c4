/*
 * Render service for instance -1, which names MainActivity as its activity.
 */
package nom.vrd;

import app.renderer.RenderService;

public class MainLinuxService extends RenderService {

	@Override
	public final Class getActivityClass() {
		return MainActivity.class;
	}

	@Override
	public final int getInstanceId() {
		return -1;
	}

}

/*
 * Render service for instance 2, which names LinuxActivity2 as its activity.
 */
package nom.vrd;

import app.renderer.RenderService;

public class LinuxService2 extends RenderService {

	@Override
	public final Class getActivityClass() {
		return LinuxActivity2.class;
	}

	@Override
	public final int getInstanceId() {
		return 2;
	}

}

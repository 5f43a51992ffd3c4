/*
 * Render service for instance 1, which names LinuxActivity1 as its activity.
 */
package nom.vrd;

import app.renderer.RenderService;

public class LinuxService1 extends RenderService {

	@Override
	public final Class getActivityClass() {
		return LinuxActivity1.class;
	}

	@Override
	public final int getInstanceId() {
		return 1;
	}

}

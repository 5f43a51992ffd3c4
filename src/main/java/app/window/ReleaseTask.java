package app.window;

import app.download.ViewPoseProvider;
import app.download.VrScene;

public final class ReleaseTask implements Runnable
{
	public final int mode;
	public final ViewPoseProvider holder;
	
	public ReleaseTask(final ViewPoseProvider holder, final int mode)
	{
		this.mode = mode;
		this.holder = holder;
	}
	
	@Override
	public final void run()
	{
		final int mode = this.mode;
		final ViewPoseProvider holder = this.holder;
		// Mode 0 runs holder.outputPose in place and skips it when null. Any other mode removes
		// the pending holder.inputState (the long-press timer) from VrScene.dispatcher. Both clear
		// needsReset.
		switch (mode)
		{
			default:
			{
				VrScene.dispatcher.runNow((Runnable)holder.inputState);
				holder.needsReset = false;
				return;
			}
			case 0:
			{
				final Runnable runnable = (Runnable)holder.outputPose;
				if (runnable != null)
				{
					runnable.run();
				}
				holder.needsReset = false;
				return;
			}
		}
	}
}

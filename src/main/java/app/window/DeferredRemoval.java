package app.window;

public final class DeferredRemoval implements Runnable
{
	public final int action;
	public final BaseWindowGroup target;
	public final Component callback;
	
	public DeferredRemoval(final BaseWindowGroup target, final Component callback, final int action)
	{
		this.action = action;
		this.target = target;
		this.callback = callback;
	}
	
	@Override
	public final void run()
	{
		final int action = this.action;
		final BaseWindowGroup target = this.target;
		final Component callback = this.callback;
		// Action 0 only removes callback from target.children. Any other value removes it and then
		// calls addChild(callback, true). Exceptions from either step are discarded.
		switch (action)
		{
			default:
			{
				try
				{
					target.children.remove(callback);
					target.addChild(callback, true);
				}
				catch (Exception ex) {}
				return;
			}
			case 0:
			{
				try
				{
					target.children.remove(callback);
				}
				catch (Exception ex) {}
				return;
			}
		}
	}
}

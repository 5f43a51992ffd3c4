package app.window;

public final class DeferredRemoval implements Runnable
{
	public final int action;
	public final BaseWindowGroup target;
	public final Component child;
	
	public DeferredRemoval(final BaseWindowGroup target, final Component child, final int action)
	{
		this.action = action;
		this.target = target;
		this.child = child;
	}
	
	@Override
	public final void run()
	{
		// Action 0 only removes child from target.children. Any other value removes it and then
		// calls addChild(child, true). Exceptions from either step are discarded.
		switch (action)
		{
			default:
			{
				try
				{
					target.children.remove(child);
					target.addChild(child, true);
				}
				catch (Exception ex) {}
				return;
			}
			case 0:
			{
				try
				{
					target.children.remove(child);
				}
				catch (Exception ex) {}
				return;
			}
		}
	}
}

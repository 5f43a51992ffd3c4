package app.touch;

/** Shows the pending text on the owner when run */
public final class ReleaseTask implements Runnable
{
	/** Cleared when the task has run */
	public boolean scheduled;
	/** Text to show */
	public String name;
	public final ToastOverlay owner;

	public ReleaseTask(ToastOverlay owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		ToastOverlay.showText(owner,name);
		// Cleared after the text is shown, so a set flag means a run is still due.
		scheduled = false;
	}
}

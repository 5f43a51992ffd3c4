package app.touch;

/** Name paired with an index */
public final class NamedSlot
{
	public final String name;
	/** Item index */
	public final int index;

	/**
	 * The remote argument becomes the name; both values are fixed after construction.
	 */
	public NamedSlot(String remote,int index)
	{
		this.name = remote;
		this.index = index;
	}
}

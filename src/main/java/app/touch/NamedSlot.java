package app.touch;

/** A toast message and how long it shows, in milliseconds */
public final class NamedSlot
{
	public final String name;
	public final int duration;

	/**
	 * The text becomes the name; both values are fixed after construction.
	 */
	public NamedSlot(String text,int duration)
	{
		this.name = text;
		this.duration = duration;
	}
}

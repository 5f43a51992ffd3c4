package app.touch;

/** Sample with all values zero */
public final class EmptyPointerSample extends PointerSample
{
	/**
	 * Only this package can create it; coordinates and timestamp are all zero.
	 */
	protected EmptyPointerSample()
	{
		super(
				0,0,
				0
		);
	}
}

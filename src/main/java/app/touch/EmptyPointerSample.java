package app.touch;

/** Sample of a move without button state: a relative delta, or zeros */
public final class EmptyPointerSample extends PointerSample
{
	/**
	 * Values are stored unchanged, as in PointerSample.
	 */
	public EmptyPointerSample(float x, float y, long timestamp)
	{
		super(
				x,y,
				timestamp
		);
	}
}

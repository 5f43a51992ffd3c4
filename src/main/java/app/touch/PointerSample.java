package app.touch;

/**
 * Time-stamped data
 * */
public abstract class PointerSample
{
	/**
	 * x coordinate
	 */
	public final float x;
	/**
	 * y coordinate
	 */
	public final float y;
	/**
	 * Time value
	 */
	public final long timestamp;

	/**
	 * Values are stored unchanged; subclasses add the data of each sample kind.
	 */
	public PointerSample(
			float x,
			float y,
			long timestamp)
	{
		this.x = x;
		this.y = y;
		this.timestamp = timestamp;
	}
}

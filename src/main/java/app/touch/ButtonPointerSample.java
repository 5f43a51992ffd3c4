package app.touch;

/** Sample carrying a button state */
public final class ButtonPointerSample extends PointerSample
{
	/** Button state */
	public final boolean pressed;

	/**
	 * Position and time as in PointerSample, plus whether the button is down.
	 */
	public ButtonPointerSample(
			float x,
			float y,
			boolean pressed,
			long timestamp)
	 {
		super(
				x,y,
				timestamp
		);
		this.pressed = pressed;
	}
}

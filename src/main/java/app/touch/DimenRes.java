/*
 * Holds five integer constants; one is set at its declaration, four in the static initializer,
 * each assigned exactly once.
 */
package app.touch;

public abstract class DimenRes
{
	public static final int cursor_scrolling_margin = 2130968583;
	public static final int toast_margins;
	public static final int toast_padding;
	public static final int toast_text_size;
	public static final int toast_vertical_offset;

	static
	{
		toast_margins = 2130968608;
		toast_padding = 2130968609;
		toast_text_size = 2130968610;
		toast_vertical_offset = 2130968611;
	}
}

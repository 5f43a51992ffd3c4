/*
 * Immutable pair of float offsets, set once in the constructor.
 */
package app.touch;

public final class Offset2D
{
		public final float offsetX, offsetY;
		public Offset2D(float x, float y)
		{
			offsetX = x;
			offsetY = y;
		}
}

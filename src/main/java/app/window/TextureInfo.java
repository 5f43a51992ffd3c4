/*
 * Plain mutable holder that pairs a GL texture name with the width and height of its storage.
 */
package app.window;

/**
 * A GL texture name with the size of its storage.
 */
public final class TextureInfo {
	public int textureId;
	public int width;
	public int height;

	public TextureInfo(final int textureId, final int width, final int height) {
		this.textureId = textureId;
		this.width = width;
		this.height = height;
	}
}

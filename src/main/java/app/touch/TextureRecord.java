/*
 * Pairs a GL texture id with a flag set when GL issues that id again.
 */
package app.touch;

public final class TextureRecord {
    public final int id;
    public boolean deleted;

    public TextureRecord(int i) {
        this.id = i;
    }
}

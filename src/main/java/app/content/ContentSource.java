/*
 * Implementations supply the size, binding and release of one texture; the interface fixes no
 * other order of calls.
 */
package app.content;

/**
 * What a RenderWindow draws: a texture with its size, bound before each draw and released when
 * the GL surface goes away.
 */
public interface ContentSource {
    int getWidth();

    int getHeight();

    void bind();

    void release();
}

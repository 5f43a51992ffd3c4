/*
 * Supplies TextureComponent with textures, a renderer shader and frame-ready notices.
 */
package app.window;

import app.touch.ShaderProgram;

public interface TextureSource {

    void release();

    TextureInfo acquireTexture();

    ShaderProgram getRenderer();

    boolean onFrameReady(TextureInfo texture);
}

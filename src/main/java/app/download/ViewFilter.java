/*
 * A window group of the scene that carries an arbitrary tag and draws nothing itself on either
 * face: both draw methods return false.
 */
package app.download;

import app.touch.ShaderProgram;
import app.window.BaseWindowGroup;

public final class ViewFilter extends BaseWindowGroup {
    public final Object tag;

    public ViewFilter(Object tag, VrScene scene, int paramInt) {
        super(scene);
        this.tag = tag;
    }

    @Override
    public final boolean drawFront(ShaderProgram shader) {
        return false;
    }

    @Override
    public final boolean drawBack(ShaderProgram shader) {
        return false;
    }
}

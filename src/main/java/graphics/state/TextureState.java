/*
 * Plain mutable texture record whose format is fixed at GLES20 RGBA, while mark and limit start at
 * zero.
 */
package graphics.state;

import android.opengl.GLES20;

public final class TextureState {

    public int row;
    public int column;
    public final int format;
    public int mark;
    public int limit;

    public TextureState() {
        this.format = GLES20.GL_RGBA;
        this.mark = 0;
        this.limit = 0;
    }
}

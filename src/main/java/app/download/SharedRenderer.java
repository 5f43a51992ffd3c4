/*
 * Adds the uTexel uniform to a ShaderProgram: link looks up its location once, and use uploads
 * texelWidth and texelHeight each time the program is bound, so they must be set before use.
 */
package app.download;

import android.content.Context;
import android.opengl.GLES20;

import app.touch.ShaderProgram;

/**
 * The sharpen program of the Linux windows (Settings_Linux_Sharpen): the texture minus a share of
 * its four neighbours, one texel (texelWidth x texelHeight) away.
 */
public final class SharedRenderer extends ShaderProgram {
    public float texelWidth;
    public float texelHeight;
    public int texelLocation;

    public SharedRenderer(Context context) {
        // Worked: where all neighbours equal the centre, n is 4c, so c*2 - n*0.25 gives c back;
        // differences are amplified, then clamped to 0..1, while alpha is kept.
        super("precision mediump float;varying vec2 vTexCoord;uniform sampler2D uTexture;uniform vec2 uTexel;"
                + "void main() {  vec4 c = texture2D(uTexture, vTexCoord);"
                + "  vec4 n = texture2D(uTexture, vTexCoord + vec2(uTexel.x, 0.0)) + texture2D(uTexture, vTexCoord - vec2(uTexel.x, 0.0))"
                + "         + texture2D(uTexture, vTexCoord + vec2(0.0, uTexel.y)) + texture2D(uTexture, vTexCoord - vec2(0.0, uTexel.y));"
                + "  gl_FragColor = vec4(clamp(c.rgb * 2.0 - n.rgb * 0.25, 0.0, 1.0), c.a);}", true, true, false);
    }

    @Override
    public final void link() {
        super.link();
        // Has to follow super.link so that program holds the linked id.
        texelLocation = GLES20.glGetUniformLocation(program, "uTexel");
    }

    @Override
    public final void use() {
        super.use();
        GLES20.glUniform2f(texelLocation, texelWidth, texelHeight);
    }
}

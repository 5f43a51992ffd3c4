/*
 * Static OpenGL ES 2 helpers for error logging, texture creation and drawing a QuadMesh, plus a
 * shared list of TextureRecord entries. generateTextureId requests names from GL until it gets one
 * not in that list. createTexture uses it, sets wrap and linear filtering, and allocates storage
 * only for 2D targets. drawQuad binds the mesh buffers and two matrices. It expects the program to
 * be active with its attribute arrays enabled, as ShaderProgram.use leaves them.
 */
package app.touch;

import android.opengl.GLES20;

import app.input.MessageFormat;

import java.util.ArrayList;

public abstract class GlUtils {
    public static final ArrayList textures = new ArrayList();
    public static final int[] nameBuffer = new int[1];

    public static boolean checkGlError() {
        int code = GLES20.glGetError();
        // 0 is GL_NO_ERROR; each call reads and clears just one pending error flag.
        if (code == 0) {
            return false;
        }

        String name;
        switch (code) {
            case 1280:
                name = "GL_INVALID_ENUM";
                break;
            case 1281:
                name = "GL_INVALID_VALUE";
                break;
            case 1282:
                name = "GL_INVALID_OPERATION";
                break;
            case 1283:
                name = "GL_STACK_OVERFLOW_KHR";
                break;
            case 1284:
                name = "GL_STACK_UNDERFLOW_KHR";
                break;
            case 1285:
                name = "GL_OUT_OF_MEMORY";
                break;
            case 1286:
                name = "GL_INVALID_FRAMEBUFFER_OPERATION";
                break;
            default:
                name = "Unknown";
        }

        String message = MessageFormat.concat("Gl Error: ", name, " (", code, ")");
        // Locate the calling code in the stack trace.
        StackTraceElement caller = Thread.currentThread().getStackTrace()[4];
        AppLog.append("e", "sdf", (message == null ? "null" : message) + " at " + caller.getClassName() + "." + caller.getMethodName() + " (" + caller.getLineNumber() + ")");
        return true;
    }

    public static int createTexture(int target, int width, int height, boolean border, boolean highQuality) {
        int textureId = generateTextureId();
        if (textureId == 0) {
            AppLog.error("sdf", "Failed to create texture");
            Thread.dumpStack();
            return 0;
        }

        GLES20.glBindTexture(target, textureId);
        // 33071 is GL_CLAMP_TO_EDGE and 10497 is GL_REPEAT, applied to both the S (10242) and T
        // (10243) wrap axes.
        float wrapMode = border ? 33071.0f : 10497.0f;
        GLES20.glTexParameterf(target, 10242, wrapMode);
        wrapMode = !border ? 10497.0f : 33071.0f;
        GLES20.glTexParameterf(target, 10243, wrapMode);
        // Min (10241) and mag (10240) filters are both GL_LINEAR (9729), so no mipmaps are needed.
        GLES20.glTexParameterf(target, 10241, 9729.0f);
        GLES20.glTexParameterf(target, 10240, 9729.0f);
        if (target == 3553) {
            // The parameters are reused: target now holds the width, width the height, and height
            // the format. This matches glTexImage2D's order of internalformat, width, height.
            target = width;
            width  = height;
            height = highQuality ? 6407 : 6408;
            int format  = highQuality ? 6407 : 6408;
            // highQuality picks RGB with 5-6-5 packed shorts; otherwise RGBA with one byte per
            // channel. GLES2 takes the internal format equal to the format.
            int type  = highQuality ? 33635 : 5121;
            // Null pixel data allocates uninitialized storage of the given size. Targets other
            // than GL_TEXTURE_2D (3553) get no storage here.
            GLES20.glTexImage2D(3553, 0, height, target, width, 0, format, type, null);
        }

        return textureId;
    }

    public static void drawQuad(QuadMesh quad, androidx.fragment.app.MultiRoleHolder transform, androidx.fragment.app.MultiRoleHolder viewport, ShaderProgram shader, boolean flipped) {
        // 5126 is GL_FLOAT; the strides 12 and 8 are three and two packed floats per vertex.
        GLES20.glVertexAttribPointer(shader.positionLocation, 3, 5126, false, 12, quad.vertices);
        if (shader.hasTexCoords) {
            GLES20.glVertexAttribPointer(shader.texCoordLocation, 2, 5126, false, 8, flipped ? quad.flippedTexCoords : quad.texCoords);
        }

        GLES20.glUniformMatrix4fv(shader.uTransformLocation, 1, false, (float[])transform.k, 0);
        GLES20.glUniformMatrix4fv(shader.uViewportLocation, 1, false, (float[])viewport.k, 0);
        // Draws two GL_TRIANGLES (4) from six GL_UNSIGNED_SHORT (5123) indices, which is the whole
        // quad.
        GLES20.glDrawElements(4, 6, 5123, quad.indices);
    }

    public static TextureRecord findTexture(int id) {
        // Linear scan; returns null when no record has the id.
        for (TextureRecord record : (ArrayList<TextureRecord>) textures) {
            if (record.id == id) {
                return record;
            }
        }
        return null;
    }

    public static int generateTextureId() {
        while(true) {
            int[] buf = nameBuffer;GLES20.glGenTextures(buf.length, buf, 0);
            if (findTexture(buf[0]) == null) {
                AppLog.error("sdf", "Created texture: " + buf[0]);
                return buf[0];
            }

            // A name that is already recorded marks its old record deleted, and the loop asks GL
            // for another name.
            findTexture(buf[0]).deleted = true;
        }
    }
}

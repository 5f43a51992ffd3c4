/*
 * Builds a quad for GL drawing, held in native-order direct buffers: positions, texture
 * coordinates, a vertically flipped copy, and six indices. The constructor allocates the buffers,
 * fills the indices once, and calls setGeometry. setGeometry can be called again to resize or move
 * the quad. It rewrites the arrays and buffers in place and rewinds each buffer to 0, so drawing
 * always reads from the start.
 */
package app.touch;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public final class QuadMesh {
    /**
     * Corners as x,y,z at z = -1, in the order top-left, bottom-left, bottom-right, top-right.
     * INDICES splits them into triangles (0,1,2) and (0,2,3).
     */
    public static final float[] POSITIONS = {-1.0f, 1.0f, -1.0f, -1.0f, -1.0f, -1.0f, 1.0f, -1.0f, -1.0f, 1.0f, 1.0f, -1.0f};
    /**
     * Texture coordinate (0,0) is at the top-left corner and (0,1) at the bottom-left.
     */
    public static final float[] TEX_COORDS = {0.0f, 0.0f, 0.0f, 1.0f, 1.0f, 1.0f, 1.0f, 0.0f};
    public static final short[] INDICES = {0, 1, 2, 0, 2, 3};
    public float width;
    public float height;
    public final float[] verticesdata = new float[12];
    public final float[] texCoordsData = new float[8];
    public final float[] flippedTexCoordsData = new float[8];
    public final FloatBuffer vertices;
    public final FloatBuffer texCoords;
    public final FloatBuffer flippedTexCoords;
    public final ShortBuffer indices;

    public QuadMesh() {
        this(1.0f, 1.0f, 1.0f, 0);
    }

    public QuadMesh(float width, float height, float depth) {
        this(width, height, depth, 0);
    }

    public QuadMesh(float width, float height, float depth, int i) {
        // Sizes are 4 bytes per float and 2 per short. Native order lets GL read the values
        // directly.
        ByteBuffer vertexBytes = ByteBuffer.allocateDirect(POSITIONS.length * 4);
        vertexBytes.order(ByteOrder.nativeOrder());
        this.vertices = vertexBytes.asFloatBuffer();
        ByteBuffer texBytes = ByteBuffer.allocateDirect(TEX_COORDS.length * 4);
        texBytes.order(ByteOrder.nativeOrder());
        this.texCoords = texBytes.asFloatBuffer();
        ByteBuffer flippedBytes = ByteBuffer.allocateDirect(this.flippedTexCoordsData.length * 4);
        flippedBytes.order(ByteOrder.nativeOrder());
        this.flippedTexCoords = flippedBytes.asFloatBuffer();
        ByteBuffer indexBytes = ByteBuffer.allocateDirect(INDICES.length * 2);
        indexBytes.order(ByteOrder.nativeOrder());
        this.indices = indexBytes.asShortBuffer();
        this.indices.put(INDICES);
        // Rewinds after put so the index buffer is read from the first entry.
        this.indices.position(0);
        this.setGeometry(width, height, depth, 0.0f, 0.0f, 0.0f, 1.0f, 1.0f, 0.0f, 0.0f);
    }

    public final void setGeometry(float width, float height, float depth, float offsetX, float offsetY, float offsetZ, float texScaleX, float texScaleY, float texOffsetX, float texOffsetY) {
        this.width = width;
        this.height = height;
        float[] vertexData = this.verticesdata;

        int index;
        int next;
        for (index = 0; index < vertexData.length; index += 3) {
            next = index + 1;
            // POSITIONS holds unit corners, so width is a half-extent. Example: width 2 and
            // offsetX 0.5 give x values -1.5 and 2.5.
            vertexData[index] = offsetX + width * POSITIONS[index];
            vertexData[next] = offsetY + height * POSITIONS[next];
            next = index + 2;
            vertexData[next] = offsetZ + depth * POSITIONS[next];
        }

        float[] texData = this.texCoordsData;

        for (index = 0; index < texData.length; index += 2) {
            next = index + 1;
            // With the constructor's scale 1 and offset 0, the coordinates equal TEX_COORDS.
            texData[index] = texOffsetX + texScaleX * TEX_COORDS[index];
            texData[next] = texOffsetY + texScaleY * TEX_COORDS[next];
        }

        // Same texture coordinates with the vertical axis flipped.
        int length = texData.length;
        float[] flippedData = this.flippedTexCoordsData;

        for (index = 0; index < length; index += 2) {
            // The u values are copied unchanged. The v values are swapped between corners 0 and 1
            // and between corners 2 and 3. With default coordinates the flipped set is
            // (0,1),(0,0),(1,0),(1,1).
            flippedData[index] = texData[index];
        }

        flippedData[1] = texData[3];
        flippedData[3] = texData[1];
        flippedData[5] = texData[7];
        flippedData[7] = texData[5];
        FloatBuffer buffer;
        (buffer = this.vertices).clear();
        buffer.put(vertexData);
        buffer.position(0);
        (buffer = this.texCoords).clear();
        buffer.put(texData);
        buffer.position(0);
        (buffer = this.flippedTexCoords).clear();
        buffer.put(flippedData);
        buffer.position(0);
    }
}

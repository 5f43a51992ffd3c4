/*
 * Shows the texture supplied by a TextureSource through an orthographic view. render acquires a
 * texture on demand; when the source reports a new frame, it sets textureChanged and advances
 * textureIndex. drawTexture binds the current texture, chooses a filter from the view-to-texture
 * scale and draws one quad with the view's matrices. clipRegion controls drawing: a draw happens
 * only when the region is dirty or has non-empty bounds, and each draw empties the bounds again.
 */
package app.window;

import android.graphics.Rect;
import android.opengl.GLES20;

import androidx.fragment.app.MultiRoleHolder;

import app.region.DirtyRegion;
import app.projection.OrthoProjection;
import app.projection.Point2F;
import app.projection.Projection;
import app.touch.GlUtils;
import app.touch.QuadMesh;
import app.touch.ShaderProgram;
import ui.support.MultiRoleDelegate;

public abstract class TextureComponent extends BaseComponent implements RenderableWindow {

    public final Projection view;
    public int textureIndex;
    public int width;
    public int height;
    public boolean drawFlag;
    public boolean textureChanged;
    /**
     * Holds one slot, so advancing textureIndex modulo the length always lands back on 0, since (0
     * + 1) % 1 is 0.
     */
    public final TextureInfo[] textures = new TextureInfo[1];
    public TextureSource source;
    public final DirtyRegion clipRegion;
    public final Rect bounds = new Rect();
    {
        Point2F p = new Point2F();

    }

    public TextureComponent(OrthoProjection view) {
        this.view = view;
        this.source = null;
        this.clipRegion = new DirtyRegion(new MultiRoleDelegate(this, 22), view);
    }

    /**
     * Drops the cached texture in slot 0 before releasing the source.
     */
    public final void release() {
        textures[0] = null;
        TextureSource source = this.source;
        if (source != null) {
            source.release();
        }
    }

    public final void resize(int width, int height) {
        this.width = width;
        this.height = height;
        view.setTargetSize(width, height);
    }

    public final boolean drawFront(ShaderProgram shader) {
        if (!isShown()) {
            return false;
        } else {
            return drawTexture(shader, true);
        }
    }

    public final boolean filter(MultiRoleHolder matrix) {
        return clipRegion.filter(matrix);
    }

    public final boolean render() {
        if (source == null) {
            return false;
        }
        int index = textureIndex;
        TextureInfo[] textures = this.textures;
        // A missing texture is acquired lazily. If the source can't supply one, textureChanged is
        // left unset and false is returned.
        if (textures[index] == null) {
            TextureSource source = this.source;
            textures[index] = source != null ? source.acquireTexture() : null;
            if (textures[textureIndex] == null) {
                return false;
            }
        }

        if (source.onFrameReady(textures[textureIndex])) {
            textureChanged = true;
            textureIndex = (textureIndex + 1) % textures.length;
        }
        return false;
    }

    public boolean drawTexture(ShaderProgram program, boolean front) {
        if (this.source == null) {
            return false;
        }

        DirtyRegion region = clipRegion;
        // Returns false before any GL work when the region is clean and its bounds are empty.
        if (!region.dirty && region.bounds.isEmpty()) {
            return false;
        }

        final ShaderProgram renderer = this.source.getRenderer();
        if (renderer == null) {
            return false;
        }

        int index = this.textureIndex;
        TextureInfo[] textures = this.textures;
        TextureInfo texture = textures[index];
        if (texture == null) {
            TextureSource source = this.source;
            texture = source != null ? source.acquireTexture() : null;
            this.textures[index] = texture;
            if (texture == null) {
                return false;
            }
        }

        GLES20.glBindTexture(3553, texture.textureId);

        Projection view = this.view;
        // A scale within 0.006 of a whole number snaps to it. Example: a 1081-wide view over a
        // 540-wide texture gives about 2.0019, which rounds to 2 and differs by 0.0019, so scaleX
        // becomes exactly 2.
        float scaleX = ((float) view.getWidth() / texture.width);
        float scaleY = ((float) view.getHeight() / texture.height);

        float rounded = (int) (scaleX + 0.5f);
        if (Math.abs(rounded - scaleX) < 0.006) {
            scaleX = rounded;
        }

        rounded = (int) (scaleY + 0.5f);
        if (Math.abs(rounded - scaleY) < 0.006) {
            scaleY = rounded;
        }

        // nearest filtering for whole or half scales, linear otherwise
        int intnean = 9729;
        if (((scaleX == (int) scaleX) && (scaleY == (int) scaleY)) || !(scaleX != 0.5f) || !(scaleY != 0.5f)) {
            intnean = 9728;
        }

        // The chosen value is set for both filter parameters of the bound texture.
        GLES20.glTexParameterf(3553, 10241, intnean);
        GLES20.glTexParameterf(3553, 10240, intnean);

        renderer.use();
        GLES20.glDisable(3042);

        QuadMesh foot;
        MultiRoleHolder mat1;
        MultiRoleHolder mat2;
        // Both sides use the same frustum; front uses the left and overlay matrices, and back uses
        // the right and default matrices.
        if (front) {
            foot = view.getFrustum();
            mat1 = view.getLeftMatrix();
            mat2 = view.getOverlayMatrix();
        } else {
            foot = view.getFrustum();
            mat1 = view.getRightMatrix();
            mat2 = view.getDefaultMatrix();
        }

        GlUtils.drawQuad(foot, mat1, mat2, renderer, drawFlag);
        renderer.disableAttribs();
        // Emptying the bounds here means the next draw is skipped unless the region becomes dirty
        // or gains bounds again.
        region.bounds.setEmpty();

        return true;
    }

    public final Rect getBounds() {
        return clipRegion.bounds;
    }

    public final boolean drawBack(ShaderProgram shader) {
        if (!isShown()) {
            return false;
        } else { return drawTexture(shader, false); }
    }
}

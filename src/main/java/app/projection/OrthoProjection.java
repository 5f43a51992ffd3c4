/*
 * Flat, single-view projection for a video area: the view is width by height pixels, shifted by
 * offsetX and offsetY inside a target of initialWidth by initialHeight. updateMatrix rebuilds the
 * one matrix from those fields, and setOffset, setSize and setTargetSize call it after a change.
 * Writing the public fields directly leaves matrix stale until updateMatrix runs. Both eye getters
 * return that same matrix, while the default and overlay getters return transform. contains and
 * convert accept Point2F only and treat the offset as the view's origin.
 */
package app.projection;

import androidx.fragment.app.IdentityMarker;
import androidx.fragment.app.MultiRoleHolder;

import app.touch.QuadMesh;

public class OrthoProjection implements Projection {

  public OrthoProjection(int videoWidth, int videoHeight) {
    initialWidth = videoWidth;
    width = videoWidth;
    initialHeight = videoHeight;
    height = videoHeight;
    updateMatrix();
  }

  public int initialWidth;
  public int width;

  public int initialHeight;
  public int height;

  public final MultiRoleHolder transform =
          new MultiRoleHolder((IdentityMarker) null);

  public int offsetX = 0, offsetY = 0;

  public final MultiRoleHolder matrix =
          new MultiRoleHolder(22);

  /**
   * An unchanged offset skips the rebuild.
   */
  public final void setOffset(int x, int y) {
    if (x != offsetX || y != offsetY) {
      offsetX = x;
      offsetY = y;
      updateMatrix();
    }
  }

  public final void updateMatrix() {
    final float glWidth = this.width,
            glHeight = this.height;
    // Zoom is view size over target size; e.g. width 500 and initialWidth 1000 give 0.5. A zero
    // target size gives a non-finite zoom.
    final float viewZoomX = glWidth / (float) initialWidth,
            viewZoomY = glHeight / (float) initialHeight;
    // Scale-only matrix written straight into the backing array
    final float[] values = (float[]) matrix.k;
    values[0] = viewZoomX;
    values[1] = 0.0f;
    values[2] = 0.0f;
    values[3] = 0.0f;
    values[4] = 0.0f;
    values[5] = viewZoomY;
    values[6] = 0.0f;
    values[7] = 0.0f;
    values[8] = 0.0f;
    values[9] = 0.0f;
    values[10] = 1.0f;
    values[11] = 0.0f;
    values[12] = 0.0f;
    values[13] = 0.0f;
    values[14] = 0.0f;
    values[15] = 1.0f;
    // The translation is worked out in integer pixels and then divided by the view size; e.g.
    // initialWidth 1000, width 800 and offsetX 50 give (100 - 200) / 800 = -0.125.
    matrix.translate(
            (float) (offsetX * 2 - (initialWidth - width))
                    / glWidth,
            (float) (offsetY * 2 - (initialHeight - height))
                    / glHeight
    );
  }

  @Override
  public final void setTargetSize(int width, int height) {
    // The view size stays as it is, so the zoom changes, and the rebuild runs even when the size
    // is the same.
    initialWidth = width;
    initialHeight = height;
    updateMatrix();
  }

  @Override
  public final int getTargetHeight() {
    return initialHeight;
  }

  @Override
  public MultiRoleHolder getDefaultMatrix() {
    return transform;
  }

  @Override
  public final boolean contains(Coordinates coords) {
    if (coords instanceof Point2F) {
      final var point = (Point2F) coords;
      final float x = point.x, y = point.y;
      // Every edge is inclusive, so a point at offsetX + width still counts as inside.
      return (x >= offsetX && x <= offsetX + width
              && y >= offsetY && y <= offsetY + height);
    }
    throw new RuntimeException("Not implemented");
  }

  @Override
  public final MultiRoleHolder getLeftMatrix() {
    return matrix;
  }

  /**
   * This is the same instance as getLeftMatrix, so both eyes use one matrix.
   */
  @Override
  public final MultiRoleHolder getRightMatrix() {
    return matrix;
  }

  @Override
  public final int getWidth() {
    return width;
  }

  @Override
  public final int getHeight() {
    return height;
  }

  public final QuadMesh frustum =
          new QuadMesh(1.0f, 1.0f, 1.0f,
                  0);

  @Override
  public final QuadMesh getFrustum() {
    return frustum;
  }

  @Override
  public final int getTargetWidth() {
    return initialWidth;
  }

  @Override
  public final void setSize(int width, int height) {
    // The rebuild runs only on a real change; the target size stays fixed, so shrinking the view
    // lowers the zoom.
    if (width != this.width || height != this.height) {
      this.width = width;
      this.height = height;
      updateMatrix();
    }
  }

  @Override
  public final void convert(Coordinates input, Coordinates output) {
    if (!(input instanceof Point2F))
      throw new RuntimeException("Input coordinates type not supported in this projection");
    if (!(output instanceof Point2F))
      throw new RuntimeException("Output coordinates type not supported in this projection");
    final var in = (Point2F) input;
    final var out = (Point2F) output;
    final float viewX = in.x, viewY = in.y;
    // The point is moved into the view's local space with no bounds check or scaling; e.g. (120,
    // 40) with offset (100, 0) becomes (20, 40).
    out.x = viewX - (float) offsetX;
    out.y = viewY - (float) offsetY;
  }

  @Override
  public MultiRoleHolder getOverlayMatrix() {
    return transform;
  }

}

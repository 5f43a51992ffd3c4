/*
 * Stereo perspective projection that turns a shared orientation into left- and right-eye matrices
 * and converts between screen points and LatLong directions. The orientation is the static
 * targetYaw and targetPitch, read under lock, plus this instance's velocityYaw and velocityPitch.
 * updateMatrices wraps the sum to about -180 to 180 degrees, can clamp it after a resize, stores
 * it in angles and builds both eye matrices. getLeftMatrix, getRightMatrix and convert call
 * updateMatrices first, and it returns early when nothing has changed. updateFrustum sizes
 * frustumParams from focalScale and the view-to-target ratio, and convert uses it to map between
 * pixels and directions.
 */
package app.projection;

import android.opengl.Matrix;

import androidx.fragment.app.MultiRoleHolder;

import app.download.VrScene;
import app.touch.QuadMesh;

public final class PerspectiveProjection implements Projection {

  public final VrScene host;

  // When set, a target size change rescales the angles into the allowed range
  public static boolean clampOnResize;

  /**
   * This static value, 0 by default, is read by getMaxYaw, getMaxPitch, updateFrustum and the
   * projection setup. The frustum and projection pick up a new value only on the next target
   * resize.
   */
  public static float focalScale;
  /**
   * The left rotation gets this value negated in its translate and the right rotation gets it
   * unchanged.
   */
  public static float eyeOffset = 0.2412f;

  public static final Object lock =
          new Object();

  /**
   * Per-instance offsets in degrees added to the shared target angles; the clamp step rewrites
   * them so that the clamped result comes out again on the next pass.
   */
  public float velocityYaw, velocityPitch;
  /**
   * Copies of targetYaw and targetPitch taken at the last rebuild, used to spot changes.
   */
  public float yaw, pitch;
  /**
   * velocityYaw and velocityPitch as last applied; updateMatrices compares them to skip rebuilds
   * when nothing has changed.
   */
  public float lastFov,
          lastPitchSnapshot;

  // Shared orientation angles in degrees, guarded by lock
  public static float targetYaw, targetPitch;
  /**
   * Only setMaxYaw sets these, and the clamp step divides by them.
   */
  public static float horizontalScale, verticalScale;

  public int targetWidth, targetHeight;
  public int width, height;

  /**
   * Forces the next updateMatrices call to rebuild even if no angle changed.
   */
  public boolean dirty = true;

  /**
   * One-shot flag that setTargetSize arms from clampOnResize and that the clamp step clears after
   * it runs.
   */
  public boolean clampPending = false;

  /**
   * Degrees. E.g. focalScale -1 gives atan(1) = 45; focalScale 0 gives 90.
   */
  public static float getMaxYaw() {
    final float viewAngle = 0.0f - PerspectiveProjection.focalScale;
    return (float) Math.atan(1f / viewAngle) * 57.295776f;
  }

  /**
   * Records the yaw range, and the pitch range that goes with it, that the next clamp (armed by
   * clampOnResize) maps onto the maximum angles then in force.
   */
  public static void setMaxYaw(float maxYaw) {
    horizontalScale = maxYaw;
    verticalScale = getMaxPitch(maxYaw);
  }

  /**
   * fov in degrees; e.g. focalScale -1 and fov 0 gives atan(1) = 45.
   */
  public static float getMaxPitch(float fov) {
    final float viewAngle = 0.0f - PerspectiveProjection.focalScale;
    // The cosine narrows the range as fov grows; e.g. focalScale -1 and fov 60 give atan(0.5),
    // about 26.6 degrees.
    return (float) Math.atan(Math.cos(fov * 0.017453292f) / viewAngle) * 57.295776f;
  }

  /**
   * Orientation in degrees from the last rebuild, read by contains and convert.
   */
  public final LatLong angles =
          new LatLong(0.0f, 0.0f);

  public final MultiRoleHolder projectionMatrix =
          new MultiRoleHolder(22);
  public final MultiRoleHolder leftRotation =
          new MultiRoleHolder(22);
  public final MultiRoleHolder rightRotation =
          new MultiRoleHolder(22);
  public final MultiRoleHolder leftMatrix =
          new MultiRoleHolder(22);
  public final MultiRoleHolder rightMatrix =
          new MultiRoleHolder(22);

  public QuadMesh frustumParams = new QuadMesh(1.0f, 1.0f, 1.0f,
          0);

  public PerspectiveProjection(VrScene activity,
                               float initialXAngle,
                               float initialYAngle,
                               int viewWidth,
                               int viewHeight
  ) {
    projectionMatrix.setPerspective(PerspectiveProjection.focalScale, PerspectiveProjection.focalScale);
    lastFov = 21310.424f;
    // setVelocity rebuilds here, before setSize. targetWidth is still 0, so setSize skips
    // updateFrustum and frustumParams keeps its first value until setTargetSize. None of these
    // calls reads host, which is set last.
    setVelocity(initialXAngle, initialYAngle);
    setSize(viewWidth, viewHeight);
    host = activity;
  }

  public final void setVelocity(float x, float y) {
    velocityYaw = x;
    velocityPitch = y;
    // Rebuilds at once unless the new values equal those last applied and nothing else changed.
    updateMatrices();
  }

  public final void updateMatrices() {
    float xAngle, yAngle;
    // Only the shared targets are read inside the lock; everything after it works on local copies.
    synchronized (PerspectiveProjection.lock) {
      if (dirty == false
              && velocityYaw == lastFov
              && velocityPitch == lastPitchSnapshot
              && targetYaw == yaw && targetPitch == pitch
      ) {
        return;
      }
      xAngle = yaw = targetYaw;
      yAngle = pitch = targetPitch;
    }
    dirty = false;
    // This local named pitch shadows the field, which is why the clamp step uses this.pitch.
    final float fov = velocityYaw,
            pitch = velocityPitch;
    lastFov = fov;
    lastPitchSnapshot = pitch;
    // Java's % keeps the sign, so the sum lands in (-360, 360) and the ifs below fold it back;
    // e.g. targetYaw 170 plus velocityYaw 30 gives 200, then -160.
    xAngle = (xAngle + fov) % 360f;
    yAngle = (yAngle + pitch) % 360f;
    if (xAngle > 180.0f) xAngle -= 360.0f;
    if (xAngle < -180.0f) xAngle += 360.0f;
    if (yAngle > 180.0f) yAngle -= 360.0f;
    if (yAngle < -180.0f) yAngle += 360.0f;
    // Maps [-horizontalScale, horizontalScale] onto [-maxYaw, maxYaw] and clamps. Pitch is handled the same way.
    if (clampPending) {
      final float X = getMaxYaw(),
              Y = getMaxPitch(X);
      // E.g. horizontalScale 90 and a maximum yaw of 45 turn 60 into 30 before the limit is
      // applied.
      xAngle = (xAngle / horizontalScale) * X;
      if (xAngle > X) xAngle = X;
      if (xAngle < -X) xAngle = -X;
      yAngle = (yAngle / verticalScale) * Y;
      if (yAngle > Y) yAngle = Y;
      if (yAngle < -Y) yAngle = -Y;
      // Storing the clamped angle minus the target as the new velocity makes the next pass produce
      // the same angle, and the matching lastFov lets that pass return early.
      lastFov =
              velocityYaw = (xAngle - yaw);
      lastPitchSnapshot =
              velocityPitch = (yAngle - this.pitch);
      clampPending = false;
    }
    angles.longitude = xAngle;
    angles.latitude = yAngle;
    // Both eyes use the same yaw-then-pitch rotation and differ only in the sign of the eyeOffset
    // translation before being combined with projectionMatrix.
    Matrix.setRotateM((float[]) leftRotation.k, 0, xAngle, 0.0f, 1.0f, 0.0f);
    Matrix.rotateM((float[]) leftRotation.k, 0, yAngle, 1.0f, 0.0f, 0.0f);
    leftRotation.translate(-eyeOffset, 0.0f);
    projectionMatrix.multiply(leftRotation, leftMatrix);
    Matrix.setRotateM((float[]) rightRotation.k, 0, xAngle, 0.0f, 1.0f, 0.0f);
    Matrix.rotateM((float[]) rightRotation.k, 0, yAngle, 1.0f, 0.0f, 0.0f);
    rightRotation.translate(eyeOffset, 0.0f);
    projectionMatrix.multiply(rightRotation, rightMatrix);
  }

  @Override
  public final void setTargetSize(int width, int height) {
    // A zero or negative size is rejected, and an unchanged size returns before anything is reset,
    // so the clamp is not armed again.
    if (width < 1 || height < 1) {
      throw new RuntimeException("Can't set PerspectiveWindowProjection"
              + " target framebuffer dimensions to anything <= 0");
    }
    if (targetWidth == width && targetHeight == height) return;
    targetWidth = width;
    targetHeight = height;
    // The frustum is refreshed after the new target fields are stored, and dirty makes the next
    // rebuild pick up the new projection.
    updateFrustum();
    projectionMatrix.setPerspective(PerspectiveProjection.focalScale, PerspectiveProjection.focalScale);
    clampPending = PerspectiveProjection.clampOnResize;
    dirty = true;
  }

  @Override
  public final int getTargetHeight() {
    return targetHeight;
  }

  @Override
  public final MultiRoleHolder getDefaultMatrix() {
    return host.rightLayer;
  }

  @Override
  public final boolean contains(Coordinates coords) {
    // Any point is rejected once the view's yaw reaches 90 degrees in either direction, before
    // projecting.
    if (Math.abs(angles.longitude) >= 90.0f) return false;
    // Each call overwrites the shared scratchPoint; the pixel bounds are inclusive.
    final var point = scratchPoint;
    convert(coords, point);
    final float x = point.x, y = point.y;
    return x >= 0 && x <= width && y >= 0 && y <= height;
  }

  public final Point2F scratchPoint = new Point2F(0.0f, 0.0f);


  @Override
  public final MultiRoleHolder getLeftMatrix() {
    updateMatrices();
    return leftMatrix;
  }

  @Override
  public final MultiRoleHolder getRightMatrix() {
    updateMatrices();
    return rightMatrix;
  }

  @Override
  public final int getWidth() {
    return width;
  }

  @Override
  public final int getHeight() {
    return height;
  }

  @Override
  public final QuadMesh getFrustum() {
    return frustumParams;
  }

  @Override
  public final int getTargetWidth() {
    return targetWidth;
  }

  @Override
  public final void setSize(int width, int height) {
    if (this.width != width || this.height != height) {
      this.width = width;
      this.height = height;
      // While targetWidth is still 0, updateFrustum is skipped, because it divides by the target
      // size.
      if (targetWidth != 0) updateFrustum();
    }
  }

  public final Rotation3D rotation =
          new Rotation3D();

  @Override
  public final void convert(Coordinates argc, Coordinates argv) {
    updateMatrices();
    if (argc instanceof LatLong) {
      if (argv instanceof LatLong) {
        throw new RuntimeException("Not implemented yet");
      }
      if (argv instanceof Point2F) {
        final float longitude = ((LatLong) argc).longitude,
                latitude = ((LatLong) argc).latitude;
        // Start from a forward vector at depth 50, turn it to the given direction, then undo the
        // view's yaw and pitch in reverse order; e.g. a direction equal to angles ends at (0, 0,
        // -50) and maps to the view centre.
        rotation.x = 0.0f;
        rotation.y = 0.0f;
        rotation.z = -50.0f;
        rotation.rotateX(latitude * 0.017453292f);
        rotation.rotateY(longitude * 0.017453292f);
        rotation.rotateY(-(angles.longitude * 0.017453292f));
        rotation.rotateX(-(angles.latitude * 0.017453292f));
        // Divides by depth onto the depth-50 plane, then scales from the frustum half-extents to
        // pixels around the centre.
        final float r = -50.0f / rotation.z;
        ((Point2F) argv).x = (float) width * 0.5f + ((float) width * 0.5f / frustumParams.width)
                * (rotation.x * r);
        ((Point2F) argv).y = ((float) height * 0.5f
                + ((float) height * 0.5f / frustumParams.height)
                * (rotation.y * r
        )
        );
        return;
      }
      throw new RuntimeException("Output coordinates type not supported in this projection");
    }
    if (argc instanceof Point2F) {
      if (argv instanceof LatLong) {
        final float viewX = ((Point2F) argc).x,
                viewY = ((Point2F) argc).y;
        // Pixels are normalised to -1 to 1 and scaled to the frustum at depth 50, then turned by
        // the view's pitch and yaw.
        final float unitX = (2f * viewX) / (float) width - 1f,
                unitY = (2f * viewY) / (float) height - 1f;
        final float X = unitX * frustumParams.width,
                Y = unitY * frustumParams.height;
        rotation.x = X;
        rotation.y = Y;
        rotation.z = -50.0f;
        rotation.rotateX(angles.latitude * 0.017453292f);
        rotation.rotateY(angles.longitude * 0.017453292f);
        // The shift and flip after toLatLong put the view direction at (0, 0); e.g. the centre
        // pixel with angles 0, 0 gets 180 and 90 from toLatLong, then 0 and 0.
        rotation.toLatLong((LatLong) argv);
        ((LatLong) argv).longitude -= 180.0f;
        ((LatLong) argv).latitude = -((LatLong) argv).latitude + 90.0f;
        return;
      }
      if (argv instanceof Point2F) {
        throw new RuntimeException("Not implemented yet");
      } else {
        throw new RuntimeException("Output coordinates type not supported in this projection");
      }
    } else {
      throw new RuntimeException("Input coordinates type not supported in this projection");
    }
  }

  @Override
  public final MultiRoleHolder getOverlayMatrix() {
    return host.leftLayer;
  }

  public final void updateFrustum() {
    // E.g. focalScale -1, width 1000, targetWidth 2000: r = 50, nearWidth = 25.
    final float r = -50.0f / PerspectiveProjection.focalScale;
    final float nearWidth = (float) width / (float) targetWidth * r;
    final float nearHeight = (float) height / (float) targetHeight * r;
    // A new QuadMesh replaces the field, so a frustum taken earlier from getFrustum keeps the old
    // values; the depth of 50 matches the z used by convert.
    frustumParams = new QuadMesh(nearWidth, nearHeight,
            50.0f);
  }

}

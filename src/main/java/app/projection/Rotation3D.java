/*
 * Mutable 3D vector that rotates itself in place about the X or Y axis by radians and reports its
 * direction as a LatLong in degrees.
 */
package app.projection;

public final class Rotation3D {


  public float x, y, z;

  public void toLatLong(final LatLong dest) {
    final float prevX = x, prevY = y, prevZ = z;
    // Longitude is atan(x/z) moved into the 0 to 2π range by quadrant; turning by -longitude
    // leaves the vector in the y-z plane for the latitude, and the saved components are restored
    // at the end.
    float longitude = (float) Math.atan(x / z);
    if (z < 0) longitude += (float) Math.PI;
    if (longitude < 0) longitude += (float) Math.PI * 2.0f;
    rotateY(-longitude);
    float latitude = (float) Math.atan(z / y);
    if (y < 0) latitude += (float) Math.PI;
    if (latitude < 0) latitude += (float) Math.PI * 2.0f;
    final float rad2deg = 57.295776f;
    dest.longitude = longitude * rad2deg;
    dest.latitude = latitude * rad2deg;
    x = prevX;
    y = prevY;
    z = prevZ;
  }

  public void rotateY(final float radians) {
    // Both new components are computed from the old values before either one is written.
    final float cosv = (float) Math.cos(radians),
            sinv = (float) Math.sin(radians),
            vX = z * sinv + x * cosv,
            vZ = z * cosv - x * sinv;
    x = vX;
    z = vZ;
  }

  public void rotateX(final float radians) {
    final float cosv = (float) Math.cos(radians),
            sinv = (float) Math.sin(radians),
            vY = y * cosv - z * sinv,
            vZ = y * sinv + z * cosv;
    y = vY;
    z = vZ;
  }
}

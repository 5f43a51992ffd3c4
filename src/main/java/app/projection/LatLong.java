/*
 * Mutable longitude and latitude pair, which PerspectiveProjection reads and writes in degrees;
 * clone returns a new LatLong with both values.
 */
package app.projection;

public final class LatLong implements Coordinates {

  public float longitude, latitude;

  public LatLong() {
  }

  public LatLong(float longitude, float latitude) {
    this.longitude = longitude;
    this.latitude = latitude;
  }

  @Override
  public Coordinates clone() {
    return new LatLong(longitude, latitude);
  }

}

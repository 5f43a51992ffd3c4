/*
 * Common type for LatLong and Point2F; each one copies itself through clone.
 */
package app.projection;

public interface Coordinates {
  Coordinates clone();
}

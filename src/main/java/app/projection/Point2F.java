/*
 * Mutable screen-space x, y point; clone copies both values into a new Point2F.
 */
package app.projection;

public final class Point2F implements Coordinates {

  public float x, y;

  public Point2F() {
  }

  public Point2F(float x, float y) {
    this.x = x;
    this.y = y;
  }

  @Override
  public Coordinates clone() {
    return new Point2F(x, y);
  }

}

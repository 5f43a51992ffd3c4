/*
 * Immutable move point with the uptime in milliseconds at which it is due.
 */
package app.touch;

public final class TimedPoint {
   public final long time;
   public final float x;
   public final float y;

   public TimedPoint(float x, float y, long timeMs) {
      super();
      this.x = x;
      this.y = y;
      this.time = timeMs;
   }
}

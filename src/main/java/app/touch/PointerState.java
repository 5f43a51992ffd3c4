/*
 * Tracking record for one touch pointer; only enabled is fixed at construction, and the other
 * fields are written as the pointer moves.
 */
package app.touch;

public final class PointerState {
   public float startX;
   public float startY;
   public float currentX;
   public float currentY;
   public float velocity;
   public long downTime;
   public int pointerId;
   public final boolean enabled;
   public boolean pressed;
   public int state;

   public PointerState(boolean enabled) {
      super();
      this.enabled = enabled;
   }
}

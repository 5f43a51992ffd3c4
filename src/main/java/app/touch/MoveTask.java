/*
 * Task that carries a point. schedule stores x and y, marks the task scheduled and posts it under
 * its name after delayMs, so execute later reads that point.
 */
package app.touch;

public abstract class MoveTask extends ScheduledTask {
   public float x;
   public float y;

   protected MoveTask(TouchpadListener owner, String name) {
      super(owner, name);
   }

   public final void schedule(float x, float y, long delayMs) {
      this.x = x;
      this.y = y;
      this.scheduled = true;
      this.owner.handler.postDelayed(this, this.name, delayMs);
   }
}

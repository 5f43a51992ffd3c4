/*
 * Base for named, delayed actions posted through the owner's handler. run clears scheduled before
 * calling execute. cancel acts only when scheduled is set: it hands the task to the handler's
 * runNow and clears the flag.
 */
package app.touch;

public abstract class ScheduledTask implements Runnable {
   public boolean scheduled;
   public final String name;
   public final TouchpadListener owner;

   public ScheduledTask(TouchpadListener owner, String name) {
      super();
      this.owner = owner;
      this.name = name;
   }

   public final void cancel() {
      if (this.scheduled) {
         this.owner.handler.runNow(this);
         this.scheduled = false;
      }

   }

   public abstract void execute();

   public final void run() {
      this.scheduled = false;
      this.execute();
   }
}

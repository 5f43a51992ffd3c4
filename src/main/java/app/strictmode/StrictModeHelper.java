/*
 * Returns the given VM policy builder with unsafe intent launches permitted, ready for chaining.
 */
package app.strictmode;

import android.os.StrictMode;

public abstract class StrictModeHelper {

  public static StrictMode.VmPolicy.Builder allowUnsafeIntentLaunch(
          StrictMode.VmPolicy.Builder builder) {
    return builder.permitUnsafeIntentLaunch();
  }

}

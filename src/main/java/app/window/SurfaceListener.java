/*
 * Callbacks for entering and leaving a surface; key events stay unhandled by default.
 */
package app.window;

import app.input.KeyEventHolder;

public interface SurfaceListener {
   void onEnter();

   void onExit();

   default boolean onKeyEvent(KeyEventHolder event) {
      return false;
   }
}

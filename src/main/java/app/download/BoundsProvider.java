/*
 * Reports whether a source is active and enabled, and gives its screen rectangle.
 */
package app.download;

import android.graphics.Rect;

public interface BoundsProvider {
  boolean isActive();
  Rect getBounds();
  boolean isEnabled();
}

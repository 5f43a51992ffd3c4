/*
 * A mutable holder for one Rect, which stays null until it is assigned.
 */
package app.download;

import android.graphics.Rect;

public final class ViewBounds {
  public Rect bounds;
}

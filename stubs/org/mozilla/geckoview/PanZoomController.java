// Stands in for GeckoView (org.mozilla.geckoview.PanZoomController): passes the motion events a
// view hands its session on toward the page. Nothing scrolls or zooms: the events are recorded
// for whoever plays the page (a test, the example).
package org.mozilla.geckoview;

import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

public class PanZoomController {
    // Copies of the events passed on, oldest first.
    public final List<MotionEvent> toPage = new ArrayList<>();

    PanZoomController() {
    }

    public boolean onTouchEvent(MotionEvent event) {
        toPage.add(MotionEvent.obtain(event));
        return true;
    }

    public boolean onMotionEvent(MotionEvent event) {
        toPage.add(MotionEvent.obtain(event));
        return true;
    }
}

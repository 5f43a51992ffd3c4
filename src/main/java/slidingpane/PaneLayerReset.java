/*
 * Only if the child is still attached to this SlidingPaneLayout, this drops the child's layer type
 * to none and reapplies its layout params' d as the layer paint. It then removes itself from
 * sp.s_3. That removal happens even when the child has been detached.
 */
package slidingpane;

import android.view.View;

import androidx.slidingpanelayout.widget.SlidingPaneLayout;

public final class PaneLayerReset implements Runnable {
    public final SlidingPaneLayout sp;
    public final View childView;

    public PaneLayerReset(SlidingPaneLayout sp, View childView) {
        this.sp = sp;
        this.childView = childView;
    }

    @Override
    public final void run() {
        if (childView.getParent() == sp) {
            childView.setLayerType(View.LAYER_TYPE_NONE, null);
            childView.setLayerPaint(((SlidingPaneLayout.LayoutParams) childView.getLayoutParams()).d);
        }
        sp.s_3.remove(this);
    }
}

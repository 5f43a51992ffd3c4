/*
 * A FrameLayout that redraws its children into a separate Surface instead of its own window
 * canvas. draw locks a hardware canvas on the surface, optionally clears it, and scales from view
 * size to surface size. It then draws the view tree and posts the frame. While no surface is set,
 * draw paints nothing at all. setSurface and setTransparent change how later draws behave.
 */
package com.garsanix.browser_module;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.Surface;
import android.widget.FrameLayout;

import app.touch.Lifecycle;

public class SurfaceFrameLayout extends FrameLayout {
    public Surface surface;
    public boolean transparent;

    public SurfaceFrameLayout(Context context) {
        super(context);
        setWillNotDraw(false);
    }

    public SurfaceFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public SurfaceFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setWillNotDraw(false);
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        throw null;
    }

    public void setTransparent(boolean transparent) {
        this.transparent = transparent;
    }

    /**
     * The first argument clears ANTI_ALIAS_FLAG and the second sets no flags, so content drawn to
     * the surface is not antialiased.
     */
    public final PaintFlagsDrawFilter drawFilter = new PaintFlagsDrawFilter(Paint.ANTI_ALIAS_FLAG, 0);

    @Override
    public final void draw(Canvas canvas) {
        if (surface != null) {
            // Locking on this view serialises draws on one instance while the surface canvas is
            // locked.
            synchronized (this) {
                try {
                    Canvas target = surface.lockHardwareCanvas();

                    if (transparent) {
                        // CLEAR with colour 0 wipes every pixel to fully transparent, so the
                        // previous frame does not show through under translucent children.
                        target.drawColor(0, PorterDuff.Mode.CLEAR);
                    }
                    // Maps view pixels onto surface pixels. For example, a 1080-wide view drawn
                    // into a 540-wide surface gives scaleX 0.5.
                    float scaleX = (float)target.getWidth() / this.getWidth();
                    float scaleY = (float)target.getHeight() / this.getHeight();
                    target.scale(scaleX, scaleY);
                    target.setDrawFilter(drawFilter);
                    // This inner catch lets the canvas still be unlocked and posted when drawing a
                    // child throws.
                    try {
                        super.draw(target);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    surface.unlockCanvasAndPost(target);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void setListener(Lifecycle mSurfaceLifecycleHandler) {
    }

    public void setSurface(Surface surface) {
        this.surface = surface;
    }
}

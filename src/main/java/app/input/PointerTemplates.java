/*
 * Each array wraps the single matching object, so writing coords or props before
 * MotionEvent.obtain changes what the arrays passed to it contain. Being abstract with only static
 * members, it has no instances.
 */
package app.input;

import android.view.MotionEvent;

/**
 * These objects are used as cached temporary objects for MotionEvent.obtain()
 */
public abstract class PointerTemplates {
    public static final MotionEvent.PointerCoords[] coordsArray;
    public static final MotionEvent.PointerCoords coords;
    public static final MotionEvent.PointerProperties props;
    public static final MotionEvent.PointerProperties[] propsArray;

    static {
        coords = new MotionEvent.PointerCoords();
        coordsArray = new MotionEvent.PointerCoords[]{coords};
        props = new MotionEvent.PointerProperties();
        propsArray = new MotionEvent.PointerProperties[]{props};
    }
}

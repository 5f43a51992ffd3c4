package app.touch;

/**
 * Told about the surface of a SurfaceFrameLayout (SurfaceFrameLayout.setListener).
 */
public interface Lifecycle {
}

/*
 * Scene lifecycle and per-frame callbacks, each defaulting to a no-op.
 */
package app.download;

public interface DeployListener {

    default void onStart() { }

    default void onPause() { }

    default void onResume() { }

    default void onDrawFrame() { }

    default void onVisibilityChanged(boolean visible) { }

}

/*
 * Whenever the system UI visibility changes, sets the watched view's flags back to one fixed set,
 * so any change is overwritten at once.
 */
package app.download;

import android.view.View;

public final class SystemUiListener implements View.OnSystemUiVisibilityChangeListener {
    public final View systemUiView;

    public SystemUiListener(View systemUiView) {
        this.systemUiView = systemUiView;
    }

    @Override
    public final void onSystemUiVisibilityChange(int newVisibility) {
        systemUiView.setSystemUiVisibility(6918);
    }
}

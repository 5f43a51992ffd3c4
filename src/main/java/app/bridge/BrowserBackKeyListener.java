/*
 * Consumes both the down and the up event of the Back key, so the key never reaches other
 * handlers. goBackTask is posted to the view's queue only on key-up, so one press goes back once.
 * Every other key returns false.
 */
package app.bridge;

import android.view.KeyEvent;
import android.view.View;

import com.garsanix.vr_desktop.Applications.BrowserApplication;

/**
 * The Back key goes back in the browser's history.
 */
public final class BrowserBackKeyListener implements View.OnKeyListener {
	public final BrowserApplication application;

	public BrowserBackKeyListener(BrowserApplication app) {
		application = app;
	}

	@Override
	public boolean onKey(View view, int keyCode, KeyEvent event) {
		if (keyCode != KeyEvent.KEYCODE_BACK) return false;
		if (event.getAction() == KeyEvent.ACTION_UP) view.post(application.goBackTask);
		return true;
	}
}

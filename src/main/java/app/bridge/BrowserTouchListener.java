/*
 * Consumes only the press of the mouse's Back button and posts goBackTask to the view's queue. The
 * matching release and every other touch or button event return false and reach the view as usual.
 */
package app.bridge;

import android.view.MotionEvent;
import android.view.View;

import com.garsanix.vr_desktop.Applications.BrowserApplication;

/**
 * The mouse's Back button goes back in the browser's history.
 */
public final class BrowserTouchListener implements View.OnTouchListener {
	public final BrowserApplication application;

	public BrowserTouchListener(BrowserApplication app) {
		application = app;
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		if (event.getActionMasked() != MotionEvent.ACTION_BUTTON_PRESS || event.getActionButton() != MotionEvent.BUTTON_BACK)
			return false;
		view.post(application.goBackTask);
		return true;
	}
}

/*
 * Forwards media-button key events from a MediaSession to the controller's key handler, passing
 * the event's action, key code and repeat count. Intents with another action, or without a
 * KeyEvent extra, fall back to the default MediaSession.Callback handling, whose result is
 * returned.
 */
package app.input;

import android.content.Intent;
import android.media.session.MediaSession;
import android.view.KeyEvent;

public final class MediaButtonCallback extends MediaSession.Callback {
    public final InputController app;

    public MediaButtonCallback(InputController app) {
        this.app = app;
    }

    @Override
    public final boolean onMediaButtonEvent(Intent intent) {
        if ("android.intent.action.MEDIA_BUTTON".equals(intent.getAction())) {
            KeyEvent event = intent.getParcelableExtra("android.intent.extra.KEY_EVENT");
            if (event != null) {
                return this.app.keyHandler.dispatchKey(event.getAction(), event.getKeyCode(), event.getRepeatCount(), false, false, true);
            }
        }
        return super.onMediaButtonEvent(intent);
    }
}

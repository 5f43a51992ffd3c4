/*
 * Dialog click action holding the Intent it was built with; performAction checks that Intent when
 * the button is clicked.
 */
package app.gms.bridge;

import android.content.Intent;
import host.LifecycleHolder;

public final class IntentClickAction extends DialogClickHandler {

    public final Intent intent;

    public IntentClickAction(Intent intent, LifecycleHolder holder) {
        super();
        this.intent = intent;
    }

    @Override
    public final void performAction() {
        if (intent != null) {
            throw null;
        }
    }
}

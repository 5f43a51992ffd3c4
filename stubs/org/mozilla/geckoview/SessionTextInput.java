// Stands in for GeckoView (org.mozilla.geckoview.SessionTextInput): holds the page's editable text
// (the private mEditable that the app reads) and the text-input delegate a session calls, and
// passes the key events a view hands it on toward the page (recorded in toPage).
package org.mozilla.geckoview;

import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.List;

public final class SessionTextInput {
    public final GeckoSession session;
    private final Editable mEditable = new SpannableStringBuilder();
    // The key events passed on, oldest first.
    public final List<KeyEvent> toPage = new ArrayList<>();
    private GeckoSession.TextInputDelegate delegate;

    SessionTextInput(GeckoSession session) {
        this.session = session;
    }

    public void setDelegate(GeckoSession.TextInputDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * This gives null until a delegate is set, while GeckoView's getDelegate falls back to its
     * built-in default delegate.
     */
    public GeckoSession.TextInputDelegate getDelegate() {
        return delegate;
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        toPage.add(event);
        return true;
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        toPage.add(event);
        return true;
    }
}

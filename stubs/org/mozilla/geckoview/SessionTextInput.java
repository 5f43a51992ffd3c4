// Stands in for GeckoView (org.mozilla.geckoview.SessionTextInput): holds the page's editable text
// (the private mEditable that the app reads) and the text-input delegate a session calls.
package org.mozilla.geckoview;

import android.text.Editable;
import android.text.SpannableStringBuilder;

public final class SessionTextInput {
    public final GeckoSession session;
    private final Editable mEditable = new SpannableStringBuilder();
    private GeckoSession.TextInputDelegate delegate;

    SessionTextInput(GeckoSession session) {
        this.session = session;
    }

    public void setDelegate(GeckoSession.TextInputDelegate delegate) {
        this.delegate = delegate;
    }

    public GeckoSession.TextInputDelegate getDelegate() {
        return delegate;
    }
}

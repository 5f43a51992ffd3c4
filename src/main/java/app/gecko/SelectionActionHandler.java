package app.gecko;

import org.mozilla.geckoview.GeckoSession;

/**
 * Uses the default behaviour for every selection action callback.
 */
public final class SelectionActionHandler implements GeckoSession.SelectionActionDelegate {
}

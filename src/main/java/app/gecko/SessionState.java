/*
 * Saved view state that carries a GeckoSession next to the parent view's state; writeToParcel puts
 * the session after the superclass data, and the Parcel constructor reads it back in that same
 * order.
 */
package app.gecko;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import app.parcel.SessionStateCreator;
import org.mozilla.geckoview.GeckoSession;

public final class SessionState extends View.BaseSavedState {
    public final GeckoSession session;

    public SessionState(Parcelable superState, GeckoSession session) {
        super(superState);
        this.session = session;
    }

    public SessionState(Parcel in) {
        super(in);
        // Uses this class's loader to rebuild the session.
        session = in.readParcelable(SessionState.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeParcelable(session, flags);
    }

    public static final Parcelable.Creator<SessionState> CREATOR =
            new SessionStateCreator(6);
}

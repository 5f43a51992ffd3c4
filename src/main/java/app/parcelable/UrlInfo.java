/*
 * Parcelable link entry holding a Frame id, a description and a url; it round-trips through a
 * Parcel and compares by all three fields.
 */
package app.parcelable;

import a1.SessionStateCreator;
import android.os.Parcel;
import android.os.Parcelable;
import h4.Constants;

public final class UrlInfo extends Frame {
    public static final Parcelable.Creator<UrlInfo> CREATOR = new SessionStateCreator(22);
    public final String description;
    public final String url;

    /**
     * The read order here must match writeToParcel: id, description, url.
     */
    public UrlInfo(Parcel parcel) {
        super(parcel.readString());
        // Reading the field makes sure Constants is initialized.
        int version = Constants.VERSION;
        this.description = parcel.readString();
        this.url = parcel.readString();
    }

    @Override  // Frame
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Only an exact UrlInfo matches; id must be non-null, while description and url may be
        // null.
        if (obj != null && UrlInfo.class == obj.getClass()) {
            UrlInfo urlInfo = (UrlInfo) obj;
            return this.id.equals(urlInfo.id) && Constants.areEqual(this.description, urlInfo.description) && Constants.areEqual(this.url, urlInfo.url);
        }
        return false;
    }

    @Override  // Frame
    public final int hashCode() {
        // Hashes the same three fields that equals uses, starting from 527 (17*31), with null
        // counting as 0.
        return ((((this.id.hashCode() + 527) * 31) + (this.description != null ? this.description.hashCode() : 0)) * 31) + (this.url != null ? this.url.hashCode() : 0);
    }

    @Override  // Frame
    public final String toString() {
        // The description is left out of the text form.
        return this.id + ": url=" + this.url;
    }

    @Override  // Frame, android.os.Parcelable
    public final void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(this.id);
        parcel.writeString(this.description);
        parcel.writeString(this.url);
    }

    public UrlInfo(String id, String description, String url) {
        super(id);
        this.description = description;
        this.url = url;
    }
}

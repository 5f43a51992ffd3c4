/*
 * Parcelable request holding a version, two int levels and an array of scopes, written in that
 * order as fields 1 to 4. SignInButtonFactory builds one with version 1 and a null scope array to
 * carry the size and color values.
 */
package app.gms.bridge;

import android.os.Parcel;
import android.os.Parcelable;
import com.google.android.gms.common.api.Scope;
import common.Preconditions;
import parcel.ParcelableBase;

public final class ScopeRequestParcel extends ParcelableBase {

    public final int featureLevel;

    public final Scope[] scopes;

    public final int apiLevel;

    public final int version;

    public static final Parcelable.Creator<ScopeRequestParcel> CREATOR = new android.support.v4.media.a_2(25);

    /**
     * The argument order is version, apiLevel, featureLevel, scopes, matching the field numbers
     * written below.
     */
    public ScopeRequestParcel(int i, int i2, int i3, Scope[] arr) {
        this.version = i;
        this.apiLevel = i2;
        this.featureLevel = i3;
        this.scopes = arr;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int i) {
        int l12 = Preconditions.beginHeader(parcel, 20293);
        Preconditions.writeInt(parcel, 1, this.version);
        Preconditions.writeInt(parcel, 2, this.apiLevel);
        Preconditions.writeInt(parcel, 3, this.featureLevel);
        // The scopes go out as a typed array using the caller's flags; a null array is passed to
        // writeTypedArray as is.
        Preconditions.writeTypedArray(parcel, 4, this.scopes, i);
        Preconditions.finishHeader(parcel, l12);
    }
}

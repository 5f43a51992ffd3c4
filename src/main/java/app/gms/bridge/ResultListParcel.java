/*
 * Parcelable pairing an int code with a list of entries, written as fields 1 and 2 inside one
 * header.
 */
package app.gms.bridge;

import android.os.Parcel;
import android.os.Parcelable;
import common.Preconditions;
import java.util.List;
import parcel.ParcelableBase;

public final class ResultListParcel extends ParcelableBase {

    public static final Parcelable.Creator<ResultListParcel> CREATOR = new android.support.v4.media.a_2(21);

    public List entries;

    public final int code;

    public ResultListParcel(int i5, List list) {
        this.code = i5;
        this.entries = list;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int i5) {
        int l12 = Preconditions.beginHeader(parcel, 20293);
        Preconditions.writeInt(parcel, 1, this.code);
        // entries is not final, so the list written is whatever the field holds when writeToParcel
        // runs.
        Preconditions.writeList(parcel, 2, this.entries);
        Preconditions.finishHeader(parcel, l12);
    }
}

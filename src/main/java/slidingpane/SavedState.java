/*
 * Pane state that adds an open flag to the superclass state. The flag is written as an int after
 * the b parcelable and read back in the same order, with any nonzero value meaning open.
 */
package slidingpane;

import android.os.Parcel;
import android.os.Parcelable;

import ui.support.TypedParcelableCreator;

public final class SavedState extends v.b_2 {
    public static final Parcelable.Creator<SavedState> CREATOR = new TypedParcelableCreator(3);
    public boolean isOpen;

    public SavedState(Parcel in) {
        super(in, null);
        isOpen = in.readInt() != 0;
    }

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        out.writeParcelable(b, flags);
        out.writeInt(isOpen ? 1 : 0);
    }
}

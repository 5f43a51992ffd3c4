/*
 * Parcelable value pairing an id, inherited from Frame, with a description and a value; it
 * round-trips through a Parcel and compares by all three fields.
 */
package app.parcelable;

import a1.SessionStateCreator;
import android.os.Parcel;
import android.os.Parcelable;
import h4.Constants;

public final class DescriptionValue extends Frame {
    public static final Parcelable.Creator<DescriptionValue> CREATOR = new SessionStateCreator(21);
    public final String description;
    public final String value;

    /**
     * Reads id, description and value in the same order writeToParcel writes them; changing one
     * order without the other mixes up the fields.
     */
    public DescriptionValue(Parcel parcel) {
        super(parcel.readString());
        // Reading the field makes sure Constants is initialized.
        int version = Constants.VERSION;
        this.description = parcel.readString();
        this.value = parcel.readString();
    }

    @Override  // Frame
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Exact class match, so a subclass or another Frame is never equal; id is compared with
        // equals and so must not be null, while the other two fields may be.
        if (obj != null && DescriptionValue.class == obj.getClass()) {
            DescriptionValue descriptionValue = (DescriptionValue) obj;
            return this.id.equals(descriptionValue.id) && Constants.areEqual(this.description, descriptionValue.description) && Constants.areEqual(this.value, descriptionValue.value);
        }
        return false;
    }

    @Override  // Frame
    public final int hashCode() {
        // Combines the same fields that equals compares, starting from 17*31=527, so equal objects
        // share a hash; null fields count as 0.
        return ((((this.id.hashCode() + 527) * 31) + (this.description != null ? this.description.hashCode() : 0)) * 31) + (this.value != null ? this.value.hashCode() : 0);
    }

    @Override  // Frame
    public final String toString() {
        return this.id + ": description=" + this.description + ": value=" + this.value;
    }

    @Override  // Frame, android.os.Parcelable
    public final void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(this.id);
        parcel.writeString(this.description);
        parcel.writeString(this.value);
    }

    public DescriptionValue(String id, String description, String value) {
        super(id);
        this.description = description;
        this.value = value;
    }
}

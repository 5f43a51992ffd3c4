/*
 * Parcelable carrying a version, an account, a session flag value and a sign-in account.
 * writeToParcel writes them as fields 1 to 4 inside one header; changing a field number changes
 * the wire format.
 */
package app.gms.bridge;

import android.accounts.Account;
import android.os.Parcel;
import android.os.Parcelable;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import common.Preconditions;
import parcel.ParcelableBase;

public final class AccountRequestParcel extends ParcelableBase {

    public final Account account;

    public final int version;

    public final int sessionFlags;

    public final GoogleSignInAccount signInAccount;

    public static final Parcelable.Creator<AccountRequestParcel> CREATOR = new android.support.v4.media.a_2(23);

    public AccountRequestParcel(int i, Account account, int i2, GoogleSignInAccount googleSignInAccount) {
        this.version = i;
        this.account = account;
        this.sessionFlags = i2;
        this.signInAccount = googleSignInAccount;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int i5) {
        int l12 = Preconditions.beginHeader(parcel, 20293);
        Preconditions.writeInt(parcel, 1, this.version);
        // Both nested parcelables receive the caller's write flags unchanged.
        Preconditions.writeParcelable(parcel, 2, this.account, i5);
        Preconditions.writeInt(parcel, 3, this.sessionFlags);
        Preconditions.writeParcelable(parcel, 4, this.signInAccount, i5);
        Preconditions.finishHeader(parcel, l12);
    }
}

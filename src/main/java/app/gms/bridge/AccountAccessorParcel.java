/*
 * Carries an account-accessor binder together with a connection status and two flags across a
 * Parcel. writeToParcel emits them as numbered fields 1 to 5 inside one header opened by
 * beginHeader and closed by finishHeader, and CREATOR rebuilds instances. equals compares the
 * connection status first. It then turns each binder into an AccountAccessor, reusing the local
 * interface object when the binder lives in this process and wrapping it in a new
 * AccountAccessorProxy otherwise.
 */
package app.gms.bridge;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import common.Preconditions;
import connection.ConnectionStatus;
import parcel.ParcelableBase;

public final class AccountAccessorParcel extends ParcelableBase {

    public static final Parcelable.Creator<AccountAccessorParcel> CREATOR = new android.support.v4.media.a_2(24);

    public final int version;

    public final IBinder accountAccessor;

    public final ConnectionStatus connectionResult;

    public final boolean saveDefault;

    public final boolean accountSaved;


    public AccountAccessorParcel(int i5, IBinder iBinder, ConnectionStatus c2, boolean z, boolean z2) {
        this.version = i5;
        this.accountAccessor = iBinder;
        this.connectionResult = c2;
        this.saveDefault = z;
        this.accountSaved = z2;
    }

    @Override
    public final boolean equals(Object o11) {
        if(o11 == null) {
            return false;
        }
        if(this == o11) {
            return true;
        }
        if(!(o11 instanceof AccountAccessorParcel)) {
            return false;
        }
        AccountAccessorParcel other = (AccountAccessorParcel)o11;
        // The status is compared before any binder is queried, so differing statuses return false
        // without touching either binder.
        if(this.connectionResult.equals(other.connectionResult)) {
            AccountAccessor otherAccessor = null;
            IBinder binder = this.accountAccessor;
            AccountAccessor accessor;
            // A null binder maps to a null accessor, and that null is what gets passed to
            // Preconditions.areEqual.
            if(binder == null) {
                accessor = null;
            }
            else {
                int marker = AccountAccessorStub.marker;
                // queryLocalInterface yields the in-process object only for a binder that lives
                // here; a remote binder gets a fresh proxy on every call to equals.
                IInterface localInterface = binder.queryLocalInterface("com.google.android.gms.common.internal.IAccountAccessor");
                if(localInterface instanceof AccountAccessor) {
                    accessor = (AccountAccessor)localInterface;
                }
                else {
                    accessor = new AccountAccessorProxy(binder);
                }
            }
            IBinder otherBinder = other.accountAccessor;
            if(otherBinder != null) {
                int marker = AccountAccessorStub.marker;
                IInterface otherInterface = otherBinder.queryLocalInterface("com.google.android.gms.common.internal.IAccountAccessor");
                if(otherInterface instanceof AccountAccessor) {
                    otherAccessor = (AccountAccessor)otherInterface;
                }
                else {
                    otherAccessor = new AccountAccessorProxy(otherBinder);
                }
            }
            if(Preconditions.areEqual(accessor, otherAccessor)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int i5) {
        // The position returned here is handed to finishHeader at the end, so every field write
        // must sit between the two calls.
        int l12 = Preconditions.beginHeader(parcel, 20293);
        Preconditions.writeInt(parcel, 1, this.version);
        IBinder i = this.accountAccessor;
        // Field 2 is written only when a binder is present; a null accessor leaves the field out
        // of the parcel entirely instead of writing a null binder.
        if(i != null) {
            int v3 = Preconditions.beginHeader(parcel, 2);
            parcel.writeStrongBinder(i);
            Preconditions.finishHeader(parcel, v3);
        }
        Preconditions.writeParcelable(parcel, 3, this.connectionResult, i5);
        Preconditions.writeBoolean(parcel, 4, this.saveDefault);
        Preconditions.writeBoolean(parcel, 5, this.accountSaved);
        Preconditions.finishHeader(parcel, l12);
    }
}

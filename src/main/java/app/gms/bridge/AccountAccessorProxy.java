/*
 * Client side of the account-accessor binder interface: getAccount sends a request holding only
 * the interface token as transaction 2 and reads an Account back from the reply.
 */
package app.gms.bridge;

import android.accounts.Account;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import app.remote.AbstractBinderProxy;
import binder.ParcelReader;

public final class AccountAccessorProxy extends AbstractBinderProxy implements AccountAccessor {

    public AccountAccessorProxy(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.common.internal.IAccountAccessor", 1);
    }

    public final Account getAccount() throws RemoteException {
        Parcel parcelObtain = Parcel.obtain();
        parcelObtain.writeInterfaceToken(this.descriptor);
        Parcel parcelObtain2 = Parcel.obtain();
        try {
            // On a RuntimeException, including one raised by readException, the reply is recycled
            // before rethrowing; on success it stays open until the Account has been read. The
            // request is recycled in the finally block.
            this.binder.transact(2, parcelObtain, parcelObtain2, 0);
            parcelObtain2.readException();
        } catch (RuntimeException r0) {
            parcelObtain2.recycle();
            throw r0;
        } finally {
            parcelObtain.recycle();
        }
        Account account = (Account)ParcelReader.readParcelable(parcelObtain2, Account.CREATOR);
        parcelObtain2.recycle();
        return account;
    }
}

/*
 * Base for Binder client proxies: createInterfaceParcel starts a request stamped with the
 * interface descriptor, and transactAndRead sends it synchronously, rethrows any exception the
 * remote side wrote into the reply, and hands the reply back.
 */
package app.remote;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class AbstractBinderProxy implements IInterface {
    public final IBinder binder;
    public final String descriptor;

    public AbstractBinderProxy(IBinder iBinder, String descriptor, int i) {
        this.binder = iBinder;
        this.descriptor = descriptor;
    }

    @Override
    public final IBinder asBinder() {
        return this.binder;
    }

    public final Parcel createInterfaceParcel() {
        Parcel obtain = Parcel.obtain();
        obtain.writeInterfaceToken(this.descriptor);
        return obtain;
    }

    public final Parcel transactAndRead(Parcel parcel, int proxyMethod) throws RemoteException {
        Parcel reply = Parcel.obtain();
        // The request parcel is recycled on every path; on a RuntimeException the reply is
        // recycled too, otherwise the caller owns the returned reply.
        try {
            this.binder.transact(proxyMethod, parcel, reply, 0);
            reply.readException();
            return reply;
        } catch (RuntimeException e) {
            reply.recycle();
            throw e;
        } finally {
            parcel.recycle();
        }
    }
}

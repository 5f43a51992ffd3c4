/*
 * Client for the sign-in button creator binder. createButton sends a context holder and a
 * ScopeRequestParcel, then turns the returned binder into a HeldObject. It reuses a local
 * object-wrapper implementation when the binder lives in this process and wraps the binder in a
 * HeldObjectProxy otherwise. SignInButtonFactory obtains instances of this class and unwraps the
 * result into a View.
 */
package app.gms.bridge;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import app.remote.AbstractBinderProxy;
import app.remote.ParcelWriter;
import wrapper.HeldObject;
import wrapper.HeldObjectProxy;
import wrapper.ObjectHolder;

public final class SignInButtonCreatorProxy extends AbstractBinderProxy {

    public SignInButtonCreatorProxy(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.common.internal.ISignInButtonCreator", 0);
    }

    /**
     * Uses transaction code 2. The request parcel is always recycled; the reply is recycled on a
     * RemoteException or RuntimeException, otherwise after the binder is read.
     */
    public final HeldObject createButton(ObjectHolder holder, ScopeRequestParcel scopeRequestParcel) throws RemoteException {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(this.descriptor);
        int writerMarker = ParcelWriter.marker;
        data.writeStrongBinder(holder);
        // The 1 precedes the request's own fields, and writeToParcel is called directly on the
        // request, so scopeRequestParcel must not be null.
        data.writeInt(1);
        scopeRequestParcel.writeToParcel(data, 0);
        Parcel reply = Parcel.obtain();
        try {
            this.binder.transact(2, data, reply, 0);
            reply.readException();
        } catch (RemoteException | RuntimeException r0) {
            reply.recycle();
            throw r0;
        } finally {
            data.recycle();
        }
        // The reply binder is read only after readException has succeeded; a null binder yields a
        // null result rather than a proxy.
        IBinder remoteObject = reply.readStrongBinder();
        int holderMarker = ObjectHolder.marker;
        HeldObject result;
        if (remoteObject == null) {
            result = null;
        } else {
            IInterface localInterface = remoteObject.queryLocalInterface("com.google.android.gms.dynamic.IObjectWrapper");
            result = localInterface instanceof HeldObject ? (HeldObject) localInterface : new HeldObjectProxy(remoteObject);
        }
        reply.recycle();
        return result;
    }
}

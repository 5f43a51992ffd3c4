/*
 * Client for the service broker binder: getService sends transaction 46 carrying the callbacks
 * binder and a request written by a_2.a, and rethrows any failure as unchecked.
 */
package app.gms.bridge;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

public final class ServiceBrokerProxy implements IInterface {

    public final IBinder remote;

    public ServiceBrokerProxy(IBinder iBinder) {
        this.remote = iBinder;
    }

    @Override
    public final IBinder asBinder() {
        return this.remote;
    }

    public final void getService(ServiceCallbacks callbacks, SceneRenderer scenePainterArr) {
        try {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken("com.google.android.gms.common.internal.IGmsServiceBroker");
                data.writeStrongBinder(callbacks);
                data.writeInt(1);
                android.support.v4.media.a_2.a(scenePainterArr, data, 0);
                this.remote.transact(46, data, reply, 0);
                reply.readException();
            } finally {reply.recycle(); data.recycle();}
        } catch (Throwable thrown) {
            // RemoteException and other checked throwables leave the method unwrapped, through the
            // generic cast below.
            throw rethrowUnchecked(thrown);
        }
    }

    // lets a checked exception pass through without being declared
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable throwable) throws T {
        // The cast to T is erased at runtime, so the original throwable is thrown unchanged and no
        // value is ever returned.
        throw (T) throwable;
    }
}

/*
 * Marshals IRenderer calls into binder transactions. asInterface returns a local object directly
 * or wraps the binder. Each method writes the interface token and its arguments, transacts, waits
 * for the reply, and rethrows any exception the service wrote into it.
 */
package app.renderer;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.view.Surface;

/**
 * Client side of the IRenderer binder: writes the parcels RendererStub.dispatchTransact reads.
 */
public final class RendererProxy implements IRenderer
{
	public final IBinder remote;

	public RendererProxy(IBinder remote)
	{
		this.remote = remote;
	}

	/**
	 * The service's own stub when it lives in this process, otherwise a proxy over the binder.
	 */
	public static IRenderer asInterface(IBinder binder)
	{
		if (binder == null) return null;

		final android.os.IInterface local = binder.queryLocalInterface("nom.vrd.IRenderer");
		if (local instanceof IRenderer) return (IRenderer) local;

		return new RendererProxy(binder);
	}

	@Override
	public IBinder asBinder()
	{
		return remote;
	}

	@Override
	public void setSurface(Surface s, int generation) throws RemoteException
	{
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		try
		{
			data.writeInterfaceToken("nom.vrd.IRenderer");
			if (s != null)
			{
				// A 1 or 0 flag comes before the surface so the reader knows whether a Surface
				// follows; a null surface is sent as the 0 alone.
				data.writeInt(1);
				s.writeToParcel(data, 0);
			} else
			{
				data.writeInt(0);
			}
			data.writeInt(generation);
			// setSurface uses FIRST_CALL_TRANSACTION and clearSurface uses the next code, so the
			// stub must number them the same way. Flag 0 makes the call wait for the reply.
			remote.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0);
			reply.readException();
		} finally
		{
			// The parcels are recycled in finally, so they go back to the pool even when the
			// transaction throws.
			reply.recycle();
			data.recycle();
		}
	}

	@Override
	public void clearSurface(int generation) throws RemoteException
	{
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		try
		{
			data.writeInterfaceToken("nom.vrd.IRenderer");
			data.writeInt(generation);
			remote.transact(IBinder.FIRST_CALL_TRANSACTION + 1, data, reply, 0);
			reply.readException();
		} finally
		{
			reply.recycle();
			data.recycle();
		}
	}
}

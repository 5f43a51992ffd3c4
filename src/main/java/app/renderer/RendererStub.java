/*
 * Binder that implements IRenderer inside the render service. Transaction 1 decodes a nullable
 * Surface and a generation, and transaction 2 decodes a generation alone. Both update the render
 * thread's surface fields under its lock and wake it. A generation lower than the current serial
 * is dropped, so late calls cannot undo newer ones.
 */
package app.renderer;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.view.Surface;

public final class RendererStub extends Binder implements IRenderer
{
	public final RenderService service;
	public static final int VERSION = 0;

	public RendererStub(RenderService service)
	{
		this.service = service;
		// Registering the descriptor lets queryLocalInterface return this object, so same-process
		// callers skip parceling.
		attachInterface(this, "nom.vrd.IRenderer");
	}

	@Override
	public IBinder asBinder()
	{
		return this;
	}

	@Override
	public void setSurface(Surface s, int generation)
	{
		EglRenderThread t = service.renderThread;

		if (t == null) return;

		synchronized (t.lock)
		{
			// Equal generations pass. With serial 5, a call with 4 is ignored, while 5 or 6
			// replaces the surface.
			if (generation < t.serial) return;

			t.serial = generation;
			t.surface = s;
			t.surfaceChanged = true;
			t.lock.notifyAll();
		}
	}

	@Override
	public void clearSurface(int generation)
	{
		EglRenderThread t = service.renderThread;

		if (t == null) return;

		synchronized (t.lock)
		{
			if (generation < t.serial) return;

			t.serial = generation;
			t.surface = null;
			t.surfaceChanged = true;
			t.lock.notifyAll();
		}
	}

	public final boolean dispatchTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
	{
		// Checks the interface token the caller wrote first; other codes, such as the interface
		// query, skip this check.
		if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION)
		{
			data.enforceInterface("nom.vrd.IRenderer");
		}

		if (code == INTERFACE_TRANSACTION)
		{
			reply.writeString("nom.vrd.IRenderer");
			return true;
		}

		switch (code)
		{
			// setSurface
			case 1:
			{
				Surface _arg0;

				// A non-zero int marks a Surface parcel that follows, and zero means null. The
				// generation int is read after it, so the caller must write them in that order.
				if (0 != data.readInt()) {
					_arg0 = (Surface) Surface.CREATOR.createFromParcel(data);
				} else {
					_arg0 = null;
				}

				int _arg1 = data.readInt();
				setSurface(_arg0, _arg1);
				reply.writeNoException();
				return true;
			}
			// clearSurface
			case 2:
			{
				int _arg0 = data.readInt();
				clearSurface(_arg0);
				reply.writeNoException();
				return true;
			}
			default:
			{
				// Other codes fall through to the base Binder handling.
				return super.onTransact(code, data, reply, flags);
			}
		}
	}

	@Override
	public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
	{
		return dispatchTransact(code, data, reply, flags);
	}
}

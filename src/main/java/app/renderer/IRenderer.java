/*
 * Binder interface for handing the render service a Surface or withdrawing it, tagged with a
 * generation.
 */
package app.renderer;

import android.os.IInterface;
import android.os.RemoteException;
import android.view.Surface;

public interface IRenderer extends IInterface
{
	public void setSurface(Surface s, int generation) throws RemoteException;
	public void clearSurface(int generation) throws RemoteException;
}

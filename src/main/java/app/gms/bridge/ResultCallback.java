/*
 * Base for callbacks that turn a stored error code and extras into a connection status. complete
 * reports through onResolution either the stored error with any pending intent found in the
 * extras, or code 8 when the subclass says it is not connected.
 */
package app.gms.bridge;

import android.app.PendingIntent;
import android.os.Bundle;
import connection.ConnectionStatus;
import java.util.Objects;

public abstract class ResultCallback {

    public Object result;
    public boolean completed;
    public final StatusNotifier listener;
    public final StatusNotifier notifier;
    public final int errorCode;
    public final Bundle extras;


    /**
     * listener and notifier refer to the same object; requireNonNull makes a null listener fail
     * here rather than later in complete.
     */
    public ResultCallback(StatusNotifier listener, int errorCode, Bundle extras) {
        this.listener = Objects.requireNonNull(listener);
        this.result = Boolean.TRUE;
        this.notifier = listener;
        this.completed = false;
        this.errorCode = errorCode;
        this.extras = extras;
    }

    public final void complete(Object obj) {
        ConnectionStatus connectionResult;
        Boolean bool = (Boolean) obj;
        StatusNotifier listener = this.listener;
        int errorCode = this.errorCode;

        // A non-zero errorCode takes precedence over the connection check. The state moves to 1,
        // and the status carries the "pendingIntent" extra, or null when extras are absent.
        if(errorCode != 0) {
            listener.updateState(1, null);
            Bundle extras = this.extras;
            PendingIntent pi = extras != null ? (PendingIntent)extras.getParcelable("pendingIntent") : null;
            connectionResult = new ConnectionStatus(errorCode,pi,null);
            onResolution(connectionResult);
            return;
        }

        // With errorCode 0, a connected subclass gets no callback at all; otherwise the status has
        // code 8 and no intent.
        if(! isConnected()) {
            listener.updateState(1,null);
            connectionResult = new ConnectionStatus(8,null,null);
            onResolution(connectionResult);
        }
    }

    public abstract boolean isConnected();
    public abstract void onResolution(ConnectionStatus c2);

}

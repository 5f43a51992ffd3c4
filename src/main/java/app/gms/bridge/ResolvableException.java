/*
 * Checked exception wrapping a connection status that has a resolution attached.
 */
package app.gms.bridge;

import connection.ConnectionStatus;

public final class ResolvableException extends Exception {

    public final ConnectionStatus connectionResult;

    public ResolvableException(ConnectionStatus c2) {
        boolean saver = false;
        // Only a non-zero code with a non-null resolution is accepted; code 0 or a missing
        // resolution throws IllegalArgumentException, and a null status throws
        // NullPointerException.
        if(c2.statusCode != 0 && c2.resolution != null) {
            saver = true;
        }

        if(!saver) {
            throw new IllegalArgumentException("ResolvableConnectionException can only be created with a connection result containing a resolution.");
        }
        this.connectionResult = c2;
    }
}

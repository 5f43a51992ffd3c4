/*
 * Binder interface for certificate data, implemented by CertDataStub; it declares no methods of
 * its own.
 */
package app.gms.bridge;

import android.os.IInterface;

public interface CertDataInterface extends IInterface {}

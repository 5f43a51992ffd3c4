/*
 * Server side of the certificate-data binder interface. dispatchTransaction answers code 1 with
 * the certificate bytes wrapped in an ObjectHolder binder and code 2 with the hash int.
 */
package app.gms.bridge;

import android.os.Parcel;
import binder.BinderStub;
import binder.ParcelReader;
import connection.CertificateData;
import wrapper.ObjectHolder;

public abstract class CertDataStub extends BinderStub implements CertDataInterface {

    public CertDataStub() {
        super("com.google.android.gms.common.internal.ICertData");
    }

    @Override
    public final boolean dispatchTransaction(int i5, Parcel parcel, Parcel parcel2) {
        ObjectHolder holder;
        // Any code other than 1 or 2 returns false, reporting the transaction as unhandled.
        if (i5 != 1) {
            if(i5 != 2) return false;
            // Both branches cast this to CertificateData, so a subclass of any other type fails
            // with ClassCastException here.
            int i52 = ((CertificateData)this).hash;
            parcel2.writeNoException();
            parcel2.writeInt(i52);
        }
        else {
            byte[] d = ((CertificateData)this).getBytes();
            holder = new ObjectHolder((Object)d);
            parcel2.writeNoException();
            int i = ParcelReader.marker;
            parcel2.writeStrongBinder(holder);
        }
        return true;
    }
}

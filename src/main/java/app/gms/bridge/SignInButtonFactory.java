/*
 * Singleton loader for the sign-in button creator. createSignInButton builds a request from the
 * size and color, wraps the context in an ObjectHolder and gets the creator from the inherited
 * getCreator. It then unwraps the returned object into a View. createInterface turns the raw
 * binder into the proxy.
 */
package app.gms.bridge;

import android.content.Context;
import android.os.IBinder;
import android.os.IInterface;
import android.view.View;
import wrapper.CreatorException;
import wrapper.CreatorLoader;
import wrapper.ObjectHolder;

public final class SignInButtonFactory extends CreatorLoader {

    public static final SignInButtonFactory INSTANCE = new SignInButtonFactory();

    public static View createSignInButton(Context context, int int1, int int2) throws CreatorException {
        CreatorLoader factory = INSTANCE;
        try {
            // Version 1 with no scopes; int1 and int2 become apiLevel and featureLevel, which the
            // error message calls size and color.
            ScopeRequestParcel request = new ScopeRequestParcel(1, int1, int2, null);
            ObjectHolder objectWrapper = new ObjectHolder(context);
            SignInButtonCreatorProxy proxy = (SignInButtonCreatorProxy) factory.getCreator(context);
            return (View)ObjectHolder.unwrap(proxy.createButton(objectWrapper, request));
        } catch (Exception e) {
            throw new CreatorException("Could not get button with size " + int1 + " and color " + int2, e);
        }
    }

    @Override
    public final SignInButtonCreatorProxy createInterface(IBinder iBinder) {
        // A null binder gives null. A local object is reused only when it is already a
        // SignInButtonCreatorProxy; otherwise a new proxy wraps the binder.
        if (iBinder == null) return null;
        IInterface v0 = iBinder.queryLocalInterface("com.google.android.gms.common.internal.ISignInButtonCreator");
        if (v0 instanceof SignInButtonCreatorProxy) {
            return (SignInButtonCreatorProxy) v0;
        } else {
            return new SignInButtonCreatorProxy(iBinder);
        }
    }
}

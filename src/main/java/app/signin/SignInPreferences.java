/*
 * Process-wide holder of one SharedPreferences file, created lazily on the first getInstance call
 * and reused by all later calls.
 */
package app.signin;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.locks.ReentrantLock;

import app.billing.AppUtils;

public final class SignInPreferences {

    public static final ReentrantLock instanceLock = new ReentrantLock();
    public static SignInPreferences instance;
    public final SharedPreferences prefs;
    public final ReentrantLock lock = new ReentrantLock();

    public SignInPreferences(Context context) {
        // Mode 0 is Context.MODE_PRIVATE.
        this.prefs = context.getSharedPreferences("com.google.android.gms.signin", 0);
    }

    public static SignInPreferences getInstance(Context context) {
        AppUtils.requireNonNullRef(context);
        // The static lock ensures that concurrent first calls create only one instance; the
        // application context is used rather than the caller's.
        instanceLock.lock();
        try {
            if (instance == null)
                instance = new SignInPreferences(context.getApplicationContext());
            SignInPreferences result = instance;
            return result;
        } finally {
            instanceLock.unlock();
        }
    }
}

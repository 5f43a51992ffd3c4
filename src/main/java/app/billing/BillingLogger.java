/*
 * Sends billing events through an event transport and otherwise does nothing. The Context
 * constructor builds the transport with a "proto" encoding and records whether that setup failed.
 * The other constructor stores the Linux application as the target instead. log drops the event
 * after a failed setup and swallows any error thrown while sending.
 */
package app.billing;

import android.content.Context;

import com.google.android.gms.internal.play_billing.o4_2;
import com.google.android.gms.internal.play_billing.u_2;
import com.garsanix.vr_desktop.Applications.Linux.LinuxApplication;

public final class BillingLogger {
    // Holds the event transport, or the Linux application when built from one.
    public Object target;
    public boolean initFailed;

    public BillingLogger(Context context) {
        try {
            o0.p_2.b(context);
            this.target = o0.p_2.a()
                    .c(m0.a_2.e)
                    .f(new l0.b_2("proto"), new c3.i_2(12, null));
        } catch (Throwable th) {
            // Setup stopped before target was assigned, so log returns early instead of using it.
            this.initFailed = true;
        }
    }

    public BillingLogger(LinuxApplication application) {
        this.target = application;
    }

    public final void log(o4_2 event) {
        if (this.initFailed) {
            int i = u_2.a;
            return;
        }
        // The cast and the send share one catch, so no Throwable reaches the caller.
        try {
            ((EventTransport) this.target).send(new l0.a_2(event));
        } catch (Throwable th) {
            int i = u_2.a;
        }
    }
}

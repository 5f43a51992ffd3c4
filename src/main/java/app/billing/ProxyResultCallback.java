/*
 * Handles activity results for the proxy billing activity. Each instance is bound to one activity
 * and a kind. When a result arrives, it reads a billing response code from the result intent and
 * sends that code with a bundle to the activity's ResultReceiver chosen by kind. It then finishes
 * the activity. Kinds 2 and 3 first add error details to the bundle when the activity result is
 * not RESULT_OK.
 */
package app.billing;

import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import androidx.activity.result.a_2;
import androidx.activity.result.b_2;
import com.android.billingclient.api.ProxyBillingActivityV2;
import com.google.android.gms.internal.play_billing.u_2;

final public  class ProxyResultCallback implements b_2 {
    /**
     * Kind picks the receiver field: o, p, q, r and s for kinds 0 to 4, and t for any other value.
     */
    final public int kind;
    final public ProxyBillingActivityV2 activity;

    public ProxyResultCallback(ProxyBillingActivityV2 activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    // Forwards an activity result to the result receiver selected by kind, then closes the activity.
    public final void a(Object input) {
        int kind = this.kind;
        // Bundle stays null when there is no result intent, so the receiver then gets null extras.
        Bundle bundle = null;
        ProxyBillingActivityV2 it = this.activity;
        switch (kind) {
            case 0:
                a_2 activityResult = (a_2) input;
                Intent data = activityResult.c;
                int responseCode = u_2.e(data, "ProxyBillingActivityV2").a;
                ResultReceiver resultReceiver = it.o;
                // The receiver may be unset; the activity is finished either way, so the proxy
                // never lingers.
                if (resultReceiver != null) {
                    resultReceiver.send(responseCode, data != null ? data.getExtras() : bundle);
                }
                it.finish();
                break;
            case 1:
                a_2 activityResult2 = (a_2) input;
                Intent data2 = activityResult2.c;
                int responseCode2 = u_2.e(data2, "ProxyBillingActivityV2").a;
                ResultReceiver resultReceiver2 = it.p;
                if (resultReceiver2 != null) {
                    resultReceiver2.send(responseCode2, data2 != null ? data2.getExtras() : bundle);
                }
                int resultCode2 = activityResult2.b;
                // The value -1 is Activity.RESULT_OK and 0 is the billing success code. The
                // message is formatted only when either of the two is not a success.
                if (!(resultCode2 == -1 && responseCode2 == 0)) {
                    String.format("External offer dialog finished with resultCode: %s and billing's responseCode: %s", new Object[]{Integer.valueOf(resultCode2), Integer.valueOf(responseCode2)});
                }
                it.finish();
                break;
            case 2:
                a_2 activityResult3 = (a_2) input;
                Intent data3 = activityResult3.c;
                // The extras are taken before the result code is checked, so the error keys are
                // added to the caller's own data instead of a new bundle.
                if (data3 != null) {
                    bundle = data3.getExtras();
                }
                int resultCode3 = activityResult3.b;
                // For example, a cancelled flow with resultCode 0 and no intent gets a new bundle
                // holding reason 134 and the text "External offer flow finished with error
                // resultCode: 0".
                if (resultCode3 != -1) {
                    if (bundle == null) {
                        bundle = new Bundle();
                    }
                    String.format("External offer flow finished with resultCode: %s", new Object[]{Integer.valueOf(resultCode3)});
                    int level = u_2.a;
                    bundle.putInt("INTERNAL_LOG_ERROR_REASON", 134);
                    bundle.putString("INTERNAL_LOG_ERROR_ADDITIONAL_DETAILS", String.format("External offer flow finished with error resultCode: %s", new Object[]{Integer.valueOf(resultCode3)}));
                }
                // The response code is read after the bundle is prepared, so the receiver gets the
                // possibly extended bundle rather than the raw extras.
                int responseCode3 = u_2.e(data3, "ProxyBillingActivityV2").a;
                ResultReceiver resultReceiver3 = it.q;
                if (resultReceiver3 != null) {
                    resultReceiver3.send(responseCode3, bundle);
                }
                if (responseCode3 != 0) {
                    String.format("External offer flow finished with billing responseCode: %s", new Object[]{Integer.valueOf(responseCode3)});
                }
                it.finish();
                break;
            case 3:
                a_2 activityResult4 = (a_2) input;
                Intent data4 = activityResult4.c;
                if (data4 != null) {
                    bundle = data4.getExtras();
                }
                int resultCode4 = activityResult4.b;
                // This is the same error extension as kind 2, here for the external-link flow and
                // sent to receiver r.
                if (resultCode4 != -1) {
                    if (bundle == null) {
                        bundle = new Bundle();
                    }
                    String.format("Launch external link flow finished with resultCode: %s", new Object[]{Integer.valueOf(resultCode4)});
                    int level = u_2.a;
                    bundle.putInt("INTERNAL_LOG_ERROR_REASON", 134);
                    bundle.putString("INTERNAL_LOG_ERROR_ADDITIONAL_DETAILS", String.format("Launch external link flow finished with error resultCode: %s", new Object[]{Integer.valueOf(resultCode4)}));
                }
                int responseCode4 = u_2.e(data4, "ProxyBillingActivityV2").a;
                ResultReceiver resultReceiver4 = it.r;
                if (resultReceiver4 != null) {
                    resultReceiver4.send(responseCode4, bundle);
                }
                if (responseCode4 != 0) {
                    String.format("Launch external link flow finished with billing responseCode: %s", new Object[]{Integer.valueOf(responseCode4)});
                }
                it.finish();
                break;
            case 4:
                a_2 activityResult5 = (a_2) input;
                Intent data5 = activityResult5.c;

                // Kind 4 forwards the response code and extras without looking at the activity's
                // result code.
                int responseCode5 = u_2.e(data5, "ProxyBillingActivityV2").a;

                ResultReceiver resultReceiver5 = it.s;
                if (resultReceiver5 != null) {
                    resultReceiver5.send(responseCode5, data5 != null ? data5.getExtras() : bundle);
                }
                it.finish();
                break;
            default:
                // Any kind outside 0 to 4 lands here and reports to receiver t.
                a_2 activityResult6 = (a_2) input;
                Intent data6 = activityResult6.c;
                int responseCode6 = u_2.e(data6, "ProxyBillingActivityV2").a;
                ResultReceiver resultReceiver6 = it.t;
                if (resultReceiver6 != null) {
                    resultReceiver6.send(responseCode6, data6 != null ? data6.getExtras() : bundle);
                }
                int resultCode6 = activityResult6.b;
                // As in kind 1, the subscription-management message is built only when the
                // activity result or the billing response is not a success.
                if (!(resultCode6 == -1 && responseCode6 == 0)) {
                    String.format("Subscription management action finished with resultCode: %s and billing's responseCode: %s", new Object[]{Integer.valueOf(resultCode6), Integer.valueOf(responseCode6)});
                }
                it.finish();
                break;
        }
    }
}

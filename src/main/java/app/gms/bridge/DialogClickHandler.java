/*
 * Dialog click listener that runs the subclass action and then dismisses the dialog, even when the
 * action throws.
 */
package app.gms.bridge;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.os.Build;

public abstract class DialogClickHandler implements DialogInterface.OnClickListener {

    public abstract void performAction();

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        try {
            try {
                this.performAction();
            }catch(android.content.ActivityNotFoundException activityNotFoundException) {
              Build.FINGERPRINT.contains("generic");
            }
        } finally {
            dialogInterface.dismiss();
        }
    }
}

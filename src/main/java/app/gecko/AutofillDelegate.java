/*
 * Passes GeckoView autofill events on to the Android AutofillManager for the wrapping view, using
 * each virtual node's id. It needs the UI thread and API level O or above. Entering a field also
 * reports the node's screen rectangle, which getAutofillBounds computes.
 */
package app.gecko;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.view.autofill.AutofillManager;
import android.view.autofill.AutofillValue;

import com.garsanix.GeckoView.MyGeckoView;

import org.mozilla.gecko.util.ThreadUtils;
import org.mozilla.geckoview.Autofill;
import org.mozilla.geckoview.GeckoSession;

/**
 * Forwards Gecko autofill notifications to the Android autofill manager.
 */
public final class AutofillDelegate implements Autofill.Delegate {
    // Reference to the view associated with this autofill delegate.
    public final MyGeckoView view;

    public AutofillDelegate(MyGeckoView v) {
        view = v;
    }


    @Override
    public final void onAutofill(GeckoSession session, int event, Autofill.Node virtualNode) {
            // Autofill calls are only valid on the UI thread, so this asserts before doing any
            // work.
            ThreadUtils.assertOnUiThread();

        // AutofillManager was added in API level 26, so older devices ignore all events.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        final AutofillManager afm = view.getContext().getSystemService(AutofillManager.class);
        if (afm == null) {
            return;
        }

        // Event numbers 0 and 2 both cancel the autofill session; any number not listed here is
        // ignored.
        switch (event) {
            case 0:
            case 2:
                afm.cancel();
            break;
            case 1:
                afm.commit();
            break;
            case 6:
                afm.notifyViewEntered(view, virtualNode.getId(), getAutofillBounds(virtualNode, session));
            break;
            case 7:
                afm.notifyViewExited(view, virtualNode.getId());
            break;
            case 5:
                afm.notifyValueChanged(view, virtualNode.getId(), AutofillValue.forText(virtualNode.getValue()));
            break;
        }
    }

    /**
     * Maps the node's page-space dimensions through the session's page-to-screen matrix, then
     * roundOut grows the result to whole pixels; for example, a left of 10.2 and a right of 20.7
     * become 10 and 21.
     */
    private Rect getAutofillBounds(Autofill.Node node, GeckoSession session) {
        final Matrix matrix = new Matrix();
        final RectF bounds = new RectF(node.getDimensions());
        session.getPageToScreenMatrix(matrix);
        matrix.mapRect(bounds);
        final Rect roundBounds = new Rect();
        bounds.roundOut(roundBounds);
        return roundBounds;
    }
}

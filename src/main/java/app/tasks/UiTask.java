package app.tasks;

import android.widget.TextView;

import com.garsanix.vr_desktop.PhantomProcessKillingDisablingGuide.PhantomProcessKillingDisablingGuideActivity;

import org.mozilla.gecko.process.GeckoProcessManager;
import org.mozilla.gecko.process.ServiceAllocator;

public final class UiTask implements Runnable {

    // Selects which action run() performs.
    public final int kind;
    public final Object target;
    public final int index;
    public final Object value;

    public UiTask(int index, int kind, Object target, Object value) {
        this.kind = kind;
        this.target = target;
        this.index = index;
        this.value = value;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                ((AssetExtractor) target).listener.onResult(index, value);
                break;
            case 1:
                ((ExtractListener) target).onResult(index, value);
                break;
            case 2: {
                PhantomProcessKillingDisablingGuideActivity activity = (PhantomProcessKillingDisablingGuideActivity) target;
                TextView view = (TextView) value;
                // A zero resource id clears the error, anything else shows it and focuses the field.
                if (index == 0) {
                    view.setError(null);
                } else {
                    view.setError(activity.getResources().getString(index));
                    view.setFocusable(true);
                    view.setFocusableInTouchMode(true);
                    view.requestFocus();
                }
                break;
            }
            default:
                GeckoProcessManager.h((GeckoProcessManager.Selector) target, (ServiceAllocator.PriorityLevel) value, index);
                break;
        }
    }

    public UiTask(GeckoProcessManager.Selector target, ServiceAllocator.PriorityLevel value, int index) {
        this.kind = 3;
        this.target = target;
        this.value = value;
        this.index = index;
    }
}

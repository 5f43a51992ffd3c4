// Stands in for GeckoView (org.mozilla.geckoview.GeckoResult): a value that is given now or later.
// Listeners added to a done result run at once on the caller's thread; the others run when
// complete() gives the value.
package org.mozilla.geckoview;

import java.util.ArrayList;
import java.util.List;

public class GeckoResult<T> {
    public interface OnValueListener<T, U> {
        GeckoResult<U> onValue(T value) throws Throwable;
    }

    public interface Consumer<T> {
        void accept(T value);
    }

    private boolean done;
    private T value;
    private final List<Runnable> waiting = new ArrayList<>();

    public GeckoResult() {
    }

    public static <U> GeckoResult<U> fromValue(U value) {
        GeckoResult<U> result = new GeckoResult<>();
        result.complete(value);
        return result;
    }

    public void complete(T newValue) {
        List<Runnable> toRun;
        synchronized (this) {
            if (done) {
                throw new IllegalStateException("result already complete");
            }
            value = newValue;
            done = true;
            toRun = new ArrayList<>(waiting);
            waiting.clear();
        }
        for (Runnable r : toRun) {
            r.run();
        }
    }

    public synchronized T poll() {
        return value;
    }

    public <U> GeckoResult<U> then(OnValueListener<T, U> listener) {
        GeckoResult<U> next = new GeckoResult<>();
        whenDone(() -> {
            GeckoResult<U> inner;
            // A listener's exception reaches the caller of complete() and next never completes;
            // GeckoView completes next exceptionally instead.
            try {
                inner = listener.onValue(value);
            } catch (RuntimeException e) {
                throw e;
            } catch (Throwable t) {
                throw new RuntimeException(t);
            }
            if (inner == null) {
                next.complete(null);
            } else {
                inner.whenDone(() -> next.complete(inner.value));
            }
        });
        return next;
    }

    public GeckoResult<Void> accept(Consumer<T> consumer) {
        return then(v -> {
            consumer.accept(v);
            return null;
        });
    }

    /**
     * Runs r on the calling thread; GeckoView dispatches listeners on the Looper the result was
     * created on.
     */
    private void whenDone(Runnable r) {
        synchronized (this) {
            if (!done) {
                waiting.add(r);
                return;
            }
        }
        r.run();
    }
}

/*
 * Holds a port value and a success flag, and passes both to ConnectionCallback.onConnectionResult
 * when run, so that call can be posted to another thread. The cast makes run fail for any other
 * PageContainer.
 */
package app.pairing;

public final class CallbackInvokeRunnable implements Runnable {
    public final PageContainer callback;
    public final boolean enabled;
    public final int value;

    public CallbackInvokeRunnable(PageContainer callback, int value, boolean enabled) {
        this.callback = callback;
        this.value = value;
        this.enabled = enabled;
    }

    @Override
    public final void run() {
        ((ConnectionCallback) this.callback).onConnectionResult(this.value, this.enabled);
    }
}

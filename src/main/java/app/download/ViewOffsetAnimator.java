/*
 * Eases the host's cursor offsets toward targetX and targetY by one step per run. It re-enqueues
 * itself on the dispatcher until both offsets are close enough, and asks for a render after every
 * step.
 */
package app.download;

public final class ViewOffsetAnimator implements Runnable {
    public boolean animating;
    public final LicenseManager host;
    public float targetX;
    public float targetY;

    public ViewOffsetAnimator(LicenseManager host) {
        this.host = host;
    }

    @Override
    public final void run() {
        synchronized (this) {
            // Each step closes 12% of the gap: going from 0 toward 1, the offset reads 0.12, then
            // 0.2256, and so on. Once both gaps are under 0.001224, the offsets snap to the
            // targets and animating goes false.
            if (Math.max(
                    Math.abs(this.targetX - host.cursorState.offsetX),
                    Math.abs(this.targetY - host.cursorState.offsetY)) < 0.001224f) {
                this.animating = false;
                host.cursorState.offsetX = this.targetX;
                host.cursorState.offsetY = this.targetY;
            } else {
                this.animating = true;
                host.cursorState.offsetX += (this.targetX - host.cursorState.offsetX) * 0.12F;
                host.cursorState.offsetY += (this.targetY - host.cursorState.offsetY) * 0.12F;
                VrScene.dispatcher.enqueue(this);
            }
        }
        host.scene.requestRender();
    }
}

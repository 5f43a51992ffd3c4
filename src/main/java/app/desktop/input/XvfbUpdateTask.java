/*
 * Paces frame copies for an XvfbWindow by re-queueing itself on the scene dispatcher after each
 * run until the window is stopped. Each run stores the rate between runs in owner.fps and counts
 * frameCountdown down. At zero it sets frameReady, reloads the countdown from latencyFrames and
 * requests a render, which lets XvfbFrameSource copy the next frame.
 */
package app.desktop.input;

import app.download.VrScene;

public final class XvfbUpdateTask implements Runnable {
    public final XvfbWindow owner;
    public final VrScene app;
    public long lastFrameTime;

    public XvfbUpdateTask(XvfbWindow window, VrScene app) {
        this.owner = window;
        this.app = app;
        this.lastFrameTime = System.nanoTime();
    }

    @Override
    public final void run() {
        long currentTime = System.nanoTime();
        float deltaTimeMs = (float) (currentTime - this.lastFrameTime) / 1000000.0f;
        // A 16.67 ms gap gives about 60; a zero gap falls back to 60 to avoid dividing by zero.
        float currentFps = deltaTimeMs > 0.0f ? 1000.0f / deltaTimeMs : 60.0f;
        this.owner.fps = currentFps;
        this.lastFrameTime = currentTime;

        if (this.owner.frameCountdown > 0) {
            this.owner.frameCountdown--;
            // During the countdown a render is requested only when custom rendering is on.
            if (this.owner.customRenderEnabled) {
                this.app.requestRender();
            }
        } else {
            this.owner.frameReady = true;
            this.owner.frameCountdown = this.owner.latencyFrames;
            this.app.requestRender();
        }

        if (!this.owner.stopped) {
            VrScene.dispatcher.enqueue(this);
        }
    }
}

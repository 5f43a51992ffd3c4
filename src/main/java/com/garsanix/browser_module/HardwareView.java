/*
 * Sets up a GL surface view that draws through a HardwareRenderer bound to itself, with OpenGL ES
 * 2, a custom EGL config chooser and an opaque surface, and keeps a settable HardwareListener.
 */
package com.garsanix.browser_module;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.view.SurfaceHolder;

import gl.EglConfigChooser;
import gl.HardwareListener;
import gl.HardwareRenderer;

public class HardwareView extends GLSurfaceView {

    public HardwareListener listener;

    public HardwareView(Context context) {
        super(context);

        // GLSurfaceView accepts these settings only before setRenderer, and setRenderMode only
        // after it.
        setEGLContextClientVersion(2);
        setEGLConfigChooser(new EglConfigChooser());
        getHolder().setFormat(PixelFormat.OPAQUE);
        setPreserveEGLContextOnPause(false);
        setRenderer (new HardwareRenderer(this));
        // Frames are drawn only on request, not continuously.
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }
    public void setListener(HardwareListener listener) {
        this.listener = listener;
    }

    @Override
    public final void surfaceCreated(SurfaceHolder holder) {
        super.surfaceCreated(holder);
    }

    @Override
    public final void surfaceDestroyed(SurfaceHolder holder) {
        super.surfaceDestroyed(holder);
    }

}

/*
 * Runnable for an OpenGLView's GL thread. Kind 0 binds the view's EGL context and surface to the
 * calling thread. Any other kind runs the render loop. Under queueLock, the loop runs and clears
 * pendingEvents and then waits for a notify. A frame is drawn only when the wait ends with the
 * surface ready and stopped set. The loop ends once surfaceReady is false.
 */
package app.touch;

import android.opengl.EGL14;

import com.garsanix.browser_module.OpenGLView;

import java.util.ArrayList;

public final class GlThreadTask implements Runnable {
   public final int kind;
   public final OpenGLView view;

   public GlThreadTask(OpenGLView view, int kind) {
      super();
      this.kind = kind;
      this.view = view;
   }

   public final void run() {
      switch(this.kind) {
      case 0:
         EGL14.eglMakeCurrent(this.view.eglDisplay, this.view.eglSurface, this.view.eglSurface, this.view.eglContext);
         break;
      default:
         do {
            synchronized(this.view.queueLock) {
               boolean ready;
               do {
                  synchronized(this.view.pendingEvents) {
                     for (Runnable runnable : (ArrayList<Runnable>) this.view.pendingEvents) {
                        runnable.run();
                     }

                     this.view.pendingEvents.clear();
                     // running is true only across the wait, so other threads can tell the loop is
                     // parked on queueLock.
                     this.view.running = true;
                  }

                  try {
                     // An interrupt is swallowed; the loop simply re-reads the flags.
                     this.view.queueLock.wait();
                  } catch (InterruptedException e) {
                  }

                  this.view.running = false;
                  ready = this.view.surfaceReady;
               } while(ready && !this.view.stopped);

               this.view.stopped = false;
               this.view.renderRequested = false;
               if (ready) {
                  FrameRenderer listener = this.view.listener;
                  if (listener != null) {
                     listener.renderFrame();
                     // Buffers are swapped only after a frame was drawn, so no empty frame is
                     // presented.
                     EGL14.eglSwapBuffers(this.view.eglDisplay, this.view.eglSurface);
                  }
               }
            }
         } while(this.view.surfaceReady);

         AppLog.error("sdf", "GLThread concluded...");
      }

   }
}

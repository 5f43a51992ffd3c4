/*
 * Shows queued text messages in a TextView over a FrameLayout. The constructor creates, sizes and
 * styles the view hidden, and sets the container's appear and disappear transitions. enqueue adds
 * entries under the queue lock and posts postDeferred only when none is already pending. showText
 * makes the view visible with its text and caps its width. updatePosition then places it near the
 * scene's eye centre, inside the container margins.
 */
package app.touch;

import android.content.res.Resources;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.download.LicenseManager;
import app.download.VrScene;

import java.util.ArrayList;

public final class ToastOverlay {
   public FrameLayout containerView;
   public TextView toastView;
   public int margin;
   public int verticalOffset;
   public boolean showing;
   public int displayTime;
   public NamedSlot current;
   public final ArrayList queue = new ArrayList();
   public final ReleaseTask repositionTask;
   public boolean scheduled = false;
   public final androidx.activity.ToastDrainTask postDeferred;
   public final androidx.fragment.app.MultiRoleHolder depthHost;

   public ToastOverlay(FrameLayout container, androidx.fragment.app.MultiRoleHolder depthHost) {
      super();
      this.repositionTask = new ReleaseTask(this);
      this.postDeferred = new androidx.activity.ToastDrainTask(this, 13);
      if (this.toastView == null) {
         this.toastView = new TextView(container.getContext());
         // Starts as GONE (8) until showText makes it visible; -2 is WRAP_CONTENT on both axes.
         this.toastView.setVisibility(8);
         container.addView(this.toastView);
         FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-2, -2);
         Resources res = container.getContext().getResources();
         this.margin         = (int)res.getDimension(DimenRes.toast_margins);
         this.verticalOffset = (int)res.getDimension(DimenRes.toast_vertical_offset);
         int padding = (int)res.getDimension(DimenRes.toast_padding);
         this.toastView.setLayoutParams(params);
         this.toastView.setPadding(padding, padding, padding, padding);
         this.toastView.setBackgroundResource(BorderRes.border);
         this.toastView.setTextColor(-3355444);
         // Unit 0 is pixels, so the resource dimension is used as-is without another scaling step.
         this.toastView.setTextSize(0, res.getDimension(DimenRes.toast_text_size));
         this.toastView.addOnLayoutChangeListener(new ToastLayoutListener(this));
      } else {
         this.containerView.removeView(this.toastView);
         container.addView(this.toastView);
      }
      this.containerView = container;
      // Transition types 3 and 2 are disappearing and appearing: no start delay and 200 ms each.
      // The container must have a LayoutTransition, or these calls fail.
      this.containerView.getLayoutTransition().setStartDelay(3, 0);
      this.containerView.getLayoutTransition().setStartDelay(2, 0);
      this.containerView.getLayoutTransition().setDuration(3, 200);
      this.containerView.getLayoutTransition().setDuration(2, 200);
      this.depthHost = depthHost;
   }

   public static void showText(ToastOverlay overlay, String text) {
      overlay.toastView.setVisibility(View.VISIBLE);
      overlay.toastView.setText(text);
      // Example: a host width of 1000 and a margin of 20 give 960 * 0.701224, about 673 pixels.
      float maxWidth = (float)(((FrameLayout)overlay.depthHost.k).getWidth() - overlay.margin * 2) * 0.701224F;
      overlay.toastView.setMaxWidth((int)maxWidth);
      overlay.updatePosition();
   }

   // Centers the toast over the eye view and keeps it inside the container margins.
   public final void updatePosition() {
      VrScene scene = ((LicenseManager)this.depthHost.l).scene;
      // Example: eye width 1200 gives a centre of 600 with scrollOffset 0, and 480 with
      // scrollOffset 0.2.
      float centerX = (1.0F - scene.scrollOffset) * scene.getEyeWidth() * 0.5F;
      float top = ((LicenseManager)this.depthHost.l).scene.screenHeight * 0.7F;
      float toastWidth = (float)this.toastView.getWidth();
      float toastHeight = (float)this.toastView.getHeight();
      float containerWidth = (float)this.containerView.getWidth();
      float containerHeight = (float)this.containerView.getHeight();
      float left = centerX - (float)this.toastView.getWidth() * 0.5F;
      float clampedLeft = left < (float)this.margin ? (float)this.margin : left;
      // The right clamp runs after the left one, so it wins when the toast is wider than the space
      // between the margins. Example: container 800, margin 20, toast 300 and left 600 give 480.
      if (toastWidth + clampedLeft > containerWidth - (float)this.margin) {
         clampedLeft = containerWidth - (float)this.margin - toastWidth;
      }

      if ((top += (float)this.verticalOffset) < (float)this.margin) {
         top = (float)this.margin;
      }

      // As horizontally, the bottom clamp comes last and overrides the top margin for tall toasts.
      if (top + toastHeight > containerHeight - (float)this.margin) {
         top = containerHeight - (float)this.margin - toastHeight;
      }

      this.toastView.setTranslationX(clampedLeft);
      this.toastView.setTranslationY(top);
   }

   public final void show(int duration, String text) {
      this.enqueue(new NamedSlot(text, duration), false);
   }

   public final void enqueue(NamedSlot entry, boolean dropDuplicate) {
      synchronized (this.queue) {
         if (dropDuplicate) {
            // current is compared by identity but the queue by equals. show passes false, so
            // repeated messages are always queued again.
            if (this.current == entry) {
               return;
            }

            if (this.queue.contains(entry)) {
               return;
            }
         }

         this.queue.add(entry);
         // Only an enqueue that finds scheduled false posts postDeferred, so at most one post is
         // pending from here.
         if (!this.scheduled) {
            this.containerView.post(this.postDeferred);
            this.scheduled = true;
         }
      }

   }
}

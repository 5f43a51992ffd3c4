/*
 * Shows a Gecko session as a framed window surface and turns pointer events into moves and
 * resizes. onPointer hit-tests a press against the frame metrics to pick a resize anchor or start
 * a title-bar drag, then onMove applies each motion to target: pixel offsets plus requestSize for
 * an orthographic target, yaw and pitch changes for a perspective one. requestSize clamps to a
 * density-scaled minimum, and setContentSize resizes the viewport, derives mScaleX/mScaleY and
 * reports frame insets through applyScale. filter picks the rectangle to redraw each frame, which
 * drawFront and drawBack then use. Settings listeners added in the constructor are removed in
 * fireCallback.
 */
package app.window;

import android.graphics.Rect;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import androidx.fragment.app.MultiRoleHolder;

import com.garsanix.GeckoView.MyGeckoView;
import com.garsanix.vr_desktop.Applications.SettingsApplication;
import com.garsanix.vr_desktop.LaunchActivity;

import org.mozilla.geckoview.GeckoSession;

import app.bridge.ActionRouter;
import app.desktop.input.SettingsCallback;
import app.download.VrScene;
import app.input.CursorMotionState;
import app.input.CursorState;
import app.input.MessageFormat;
import app.jobs.InputEventHandler;
import app.metrics.ViewMetrics;
import app.projection.Coordinates;
import app.projection.LatLong;
import app.projection.OrthoProjection;
import app.projection.PerspectiveProjection;
import app.projection.Point2F;
import app.projection.Projection;
import app.control.WindowController;
import app.touch.GlUtils;
import app.touch.QuadMesh;
import app.touch.SettingsStore;
import app.touch.ShaderProgram;

/**
 * Window that shows a Gecko session inside a drawn frame and lets the pointer move or resize it.
 * Moves and resizes go to target, which is either an OrthoProjection (pixel offsets) or a
 * PerspectiveProjection (yaw and pitch). Any other projection type throws in onMove.
 */
public final class DesktopSurface extends AndroidViewWindow {
   public String title;
   /**
    * Display density seen by the last filter call; it starts at zero, so the first call only
    * records the density and does not rescale the surface.
    */
   public float mLastDensity;
   /**
    * Multiplier passed to the top-height and title-bar-height metrics, so it changes the top band
    * of the frame without touching the other borders.
    */
   public float toolbarScale;
   /**
    * Set while a title-bar move is live; moveStarted tells the next onMove to capture its starting
    * offset and touch point.
    */
   public boolean dragging;
   public boolean moveStarted;
   // Resize anchor: 1..8, see onPointer for which border or corner each value stands for.
   public int anchorMode;
   /**
    * Set while a border resize is live; needsAnchorReset is set by onPointer together with a new
    * anchor so the first onMove records the start point and base size.
    */
   public boolean resizing;
   public boolean needsAnchorReset;
   /**
    * First touch point of a perspective resize; anchors on the left or bottom rebuild the touch
    * reference from it after every event.
    */
   public float mStartX;
   public float mStartY;
   /**
    * Offset from the surface centre to the side that must stay fixed, in pixels, kept from the
    * previous perspective resize event.
    */
   public float mDragAddX;
   public float mDragAddY;
   /**
    * Per-axis factor of -1, 0 or 1 that turns pointer travel into a size change in a perspective
    * resize; 0 leaves that axis unchanged.
    */
   public int mSignX;
   public int mSignY;
   /**
    * Non-zero for anchors whose dragged edge is on the left (6 to 8) or bottom (4 to 6) in a
    * perspective resize.
    */
   public int mInvertX;
   public int mInvertY;
   /**
    * Size and yaw/pitch saved by setFullscreen when entering with remember set; leaving fullscreen
    * restores them.
    */
   public int mDesiredWidth;
   public int mDesiredHeight;
   public float mRecordedYaw;
   public float mRecordedPitch;
   /**
    * Target offset at the start of an orthographic move or resize; each new offset is computed
    * from it rather than added up.
    */
   public int mDragTouchX;
   public int mDragTouchY;
   /**
    * Touch reference for the current orthographic move; resizes that move the left or bottom edge
    * shift it by each step.
    */
   public float mTouchX0;
   public float mTouchY0;
   /**
    * Pointer travel recorded by the previous orthographic event, used to get the per-event step.
    */
   public float mDragPartialMoveX;
   public float mDragPartialMoveY;
   public final boolean enabled = true;
   public final Point2F mTouchPoint = new Point2F();
   public boolean active = true;
   /**
    * Minimum size in density-independent units; requestSize multiplies it by the global display
    * density.
    */
   public int minWidth = 200;
   public int minHeight = 200;
   /**
    * Content scale relative to baseWidth/baseHeight; baseScaleX/baseScaleY hold the scale in force
    * when the base size was taken and are reset to 1 at each resize start.
    */
   public float mScaleX = 1.0f;
   public float mScaleY = 1.0f;
   public float baseScaleX = 1.0f;
   public float baseScaleY = 1.0f;
   public boolean fullscreen = false;
   /**
    * Registered for eight settings keys in the constructor and removed from the same keys in
    * fireCallback, so the same instance must be used for both.
    */
   public final SettingsCallback mSettingsUpdate = new SettingsCallback(this, 2);
   public final Point2F mDragStart = new Point2F();
   public final LatLong mPitchYaw = new LatLong();
   public final Point2F mPoint2F = new Point2F();
   public final LatLong mCurrentPitchYaw = new LatLong();
   /**
    * Border band rectangles filled by filter and handed to the redraw region.
    */
   public final Rect mRectRight = new Rect();
   public final Rect mRectBottom = new Rect();
   public final Rect mRectLeft = new Rect();
   public final Rect mRectTop = new Rect();
   /**
    * Area filter decides to redraw; drawFront and drawBack draw nothing while it is empty. The
    * constructor hands this same Rect to dirtyRegion.bounds.
    */
   public final Rect mVisibleRect = new Rect();
   public final Rect mOldVisibleRect = new Rect();
   /**
    * Damage from moves and resizes, built up by markBoundsDirty until drawBack empties it.
    */
   public final Rect mDirtyRect = new Rect();
   public final Rect mTargetRect = new Rect();
   public final TransparencyShader mRenderProgram;
   /**
    * When set, drawTexture sends 0 instead of the negative top inset in the border uniform.
    */
   public boolean flipY;
   public final QuadMesh mQuadMesh;
   public final ViewMetrics metrics;
   public final WindowController controller;
   /**
    * Size the content scale is measured against; set from the first projection and again at the
    * start of each resize.
    */
   public int baseWidth;
   public int baseHeight;
   /**
    * Receives moves and resizes; starts as the projection passed to the constructor, so onMove
    * uses pixel offsets until it is replaced.
    */
   public Projection target;

   public DesktopSurface(VrScene scene, OrthoProjection projection, ViewMetrics viewMetrics, WindowController sessionManager) {
      super(scene, MyGeckoView.create(scene), projection);
      this.view.getContext();
      this.mRenderProgram = new TransparencyShader(this);
      this.mQuadMesh = new QuadMesh();
      this.metrics = viewMetrics;
      this.controller = sessionManager;
      this.ready = true;
      GeckoSession session = this.view.getSession();
      LaunchActivity activity = scene.activity;
      // Loads the start page, sets the compositor clear colour, then opens the session with a
      // runtime built for the general scale setting.
      session.loadUri(viewMetrics.getStartUrl(activity));
      session
            .getCompositorController()
            .setClearColor(viewMetrics.getBackgroundColor());
      session.open(MyGeckoView.getRuntime(activity, SettingsApplication.getGeneralScale(scene)));
      // The base size equals the starting size, so applyScale(1, 1) sends the initial frame insets
      // to the controller.
      this.baseWidth = projection.width;
      this.baseHeight = projection.height;
      this.applyScale(1.0f, 1.0f);
      this.resizeState = new InputEventHandler(6, this, projection);
      // The region reads mVisibleRect directly, so each filter update is seen without copying.
      this.dirtyRegion.bounds = this.mVisibleRect;
      this.view.addMessageListener(new ActionRouter(this, 3));
      this.target = projection;
      // The callback is added for eight keys here; fireCallback removes the same eight.
      SettingsStore.addListener("Settings_General_LookingAround", this.mSettingsUpdate);
      SettingsStore.addListener("Settings_FullscreenWidth", this.mSettingsUpdate);
      SettingsStore.addListener("Settings_FullscreenHeight", this.mSettingsUpdate);
      SettingsStore.addListener("Settings_VR_Stereo", this.mSettingsUpdate);
      SettingsStore.addListener("Settings_VR_LookingAround", this.mSettingsUpdate);
      SettingsStore.addListener("Settings_VR_FullscreenWidth", this.mSettingsUpdate);
      SettingsStore.addListener("Settings_VR_FullscreenHeight", this.mSettingsUpdate);
      SettingsStore.addListener("DesktopMode_Fullscreen", this.mSettingsUpdate);
   }

   /**
    * VR mode gives 0.8 when not animating and the VR width setting (default 1.3) when animating;
    * outside VR it gives 1.0, or the width setting (default 1.3) when animating.
    */
   public static float computeFullscreenWidth(VrScene scene) {
      boolean vrMode = scene.isVrMode;
      boolean animating = scene.isAnimating();
      if (vrMode) {
         if (animating) {
            String pageUrl = SettingsApplication.PAGE_URL;
            return SettingsStore.getFloat("Settings_VR_FullscreenWidth", 1.3F);
         }
         return 0.8F;
      }
      if (animating) {
         String pageUrl = SettingsApplication.PAGE_URL;
         return SettingsStore.getFloat("Settings_FullscreenWidth", 1.3F);
      }
      return 1.0F;
   }

   @Override
   public final void release() {
      super.release();
      // Drops the shader's linked flag once the base class has released its resources.
      this.mRenderProgram.linked = false;
   }

   @Override
   public final boolean drawFront(ShaderProgram program) {
      // An empty visible rect means filter found nothing to redraw this frame.
      if (this.mVisibleRect.isEmpty()) {
         return false;
      } else {
         // Border bands are cleared to transparent only when the surface is shown and the metrics
         // ask for it.
         boolean clearBorders = this.isShown() && this.metrics.shouldClearBorders();
         if (clearBorders) {
            this.clearAnchorRegions();
         }

         this.draw(program);
         return false;
      }
   }

   @Override
   public final boolean drawBack(ShaderProgram program) {
      if (this.mVisibleRect.isEmpty()) {
         return false;
      } else {
         boolean clearBorders = this.isShown() && this.metrics.shouldClearBorders();
         if (clearBorders) {
            this.clearAnchorRegions();
         }

         // The back pass consumes the damage collected since the last frame; the front pass leaves
         // it in place.
         this.mDirtyRect.setEmpty();
         this.draw(program);
         return false;
      }
   }

   @Override
   public final void drawTexture(ShaderProgram program, int textureId) {
      OrthoProjection projection = this.viewport;
      int width = projection.width;
      int height = projection.height;
      float scaleX = this.getScaleX();
      float scaleY = this.getScaleY();
      ViewMetrics metrics = this.metrics;
      // Frame insets are scaled by the snapped effective scale so the drawn frame matches the
      // border bands used by filter and clearAnchorRegions.
      int frameLeft = (int)(metrics.getFrameLeft() * scaleX);
      int frameRight = (int)(metrics.getFrameRight() * scaleX);
      int frameTop = (int)(metrics.getFrameTop() * scaleY);
      int titleBarHeight = (int)(metrics.getTitleBarHeight(this.toolbarScale) * scaleY);
      int rightEdge = (int)(metrics.getRightEdge() * scaleX);
      int topEdge = (int)(metrics.getTopEdge() * scaleY);
      int leftEdge = (int)(scaleX * metrics.getLeftEdge());
      int bottomEdge = (int)(scaleY * metrics.getBottomEdge());
      TransparencyShader renderProgram = this.mRenderProgram;
      renderProgram.use();
      // Border uniform holds the left and bottom insets, then the right and top insets as negative
      // distances from the far edges. With flipY set, the top inset is 0.
      GLES20.glUniform4f(renderProgram.bordersLocation, leftEdge, bottomEdge, -(width - rightEdge), renderProgram.owner.flipY ? 0.0f : -(height - topEdge));
      // The sampler is set to unit 1 to match GL_TEXTURE1 bound next; the texture is an external
      // OES texture, as Gecko surfaces need.
      GLES20.glUniform1i(renderProgram.textureLocation, 1);
      GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
      GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
      float heightF = height;
      // Four quads share this shader and texture, each sized from the insets as fractions of the
      // viewport; for example a 60 px title bar, a 12 px top frame and a 600 px height give
      // titleFraction 0.1, headerFraction 0.12 and sideOffsetY 0.12 - 0.2 = -0.08.
      float titleFraction = titleBarHeight / heightF;
      this.mQuadMesh.setGeometry(1.0f, titleFraction, 1.0f, 0.0f, 1.0F - titleFraction, 1.0f, 1.0f, titleFraction, 0.0f, 0.0f);
      this.drawShader(renderProgram);
      float widthF = width;
      // With frameRight 20 on an 800 px width, rightFraction is 0.025 and rightOffset 0.975.
      float rightFraction = frameRight / widthF;
      float rightOffset = 1.0F - rightFraction;
      float headerFraction = (titleBarHeight + frameTop) / heightF;
      float headerOffset = 1.0F - headerFraction;
      QuadMesh mesh = this.mQuadMesh;
      float sideOffsetY = headerFraction - 2.0F * titleFraction;
      mesh.setGeometry(rightFraction, headerOffset, 1.0F, rightOffset, sideOffsetY, 1.0f, rightFraction, headerOffset, rightOffset, titleFraction);
      this.drawShader(renderProgram);
      float leftFraction = frameLeft / widthF;
      this.mQuadMesh.setGeometry(leftFraction, headerOffset, 1.0F, -(1.0F - leftFraction), sideOffsetY, 1.0f, leftFraction, headerOffset, 0.0f, titleFraction);
      this.drawShader(renderProgram);
      float topFraction = frameTop / heightF;
      float topOffset = 1.0F - topFraction;
      this.mQuadMesh.setGeometry(1.0f, topFraction, 1.0f, 0.0f, -topOffset, 1.0f, 1.0f, topFraction, 0.0f, topOffset);
      drawShader(renderProgram);
      // Attributes are turned off after the last quad so later draws with other programs do not
      // read them.
      renderProgram.disableAttribs();
   }

   /**
    * Adds the current bounds, offset into host coordinates, to mDirtyRect; callers run it before
    * and after a size or offset change so both the old and new areas are redrawn.
    */
   public final void markBoundsDirty() {
      OrthoProjection projection = this.viewport;
      int width = projection.width;
      int height = projection.height;
      Rect rect = this.mTargetRect;
      rect.set(0, 0, width, height);
      if (projection != null) {
         rect.offset(projection.offsetX, projection.offsetY);
      }

      this.mDirtyRect.union(rect);
   }

   /**
    * Clears the four border bands to transparent black through scissor rectangles, and changes the
    * GL clear colour while doing so. GL scissor y grows upward, so the bottom band starts at
    * offsetY and the top band at offsetY + height - topHeight. The scissor test is off again
    * afterwards, so later draws are not cut to the last band.
    */
   public final void clearAnchorRegions() {
      GLES20.glEnable(GLES20.GL_SCISSOR_TEST);
      GLES20.glClearColor(0.0F, 0.0F, 0.0F, 0.0F);
      OrthoProjection projection = this.viewport;
      int x = projection.offsetX;
      int y = projection.offsetY;
      int width = projection.width;
      int height = projection.height;
      float scaleX = this.getScaleX();
      float scaleY = this.getScaleY();
      ViewMetrics metrics = this.metrics;
      int rightWidth = metrics.getRightWidth(scaleX);
      int leftWidth = metrics.getLeftWidth(scaleX);
      int bottomHeight = metrics.getBottomHeight(scaleY);
      int topHeight = metrics.getTopHeight(scaleY, this.toolbarScale);
      GLES20.glScissor(x, y, width, bottomHeight);
      GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
      GLES20.glScissor(x, y + height - topHeight, width, topHeight);
      GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
      GLES20.glScissor(x, y, leftWidth, height);
      GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
      GLES20.glScissor(x + width - rightWidth, y, rightWidth, height);
      GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
      GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
   }

   /**
    * Draws mQuadMesh with the viewport matrix and its default matrix; the geometry must be set by
    * the caller first.
    */
   public final void drawShader(TransparencyShader program) {
      OrthoProjection projection = this.viewport;
      MultiRoleHolder matrix = projection.matrix;
      MultiRoleHolder defaultMatrix = projection.getDefaultMatrix();
      GlUtils.drawQuad(this.mQuadMesh, matrix, defaultMatrix, program, false);
   }

   // Snaps the effective scale to the nearest whole number when it is very close to it.
   public final float getScaleX() {
      float scale = this.view.getScale() * this.mScaleX;
      float rounded = (float)((int)(0.5F + scale));
      return Math.abs(rounded - scale) < 0.006 ? rounded : scale;
   }

   /**
    * Same snapping as getScaleX: 1.996 becomes 2 since it is within 0.006, while 1.99 stays as is.
    */
   public final float getScaleY() {
      float scale = this.view.getScale() * this.mScaleY;
      float rounded = (float)((int)(0.5F + scale));
      return Math.abs(rounded - scale) < 0.006 ? rounded : scale;
   }

   /**
    * Applies one pointer move to the current drag or resize. It changes nothing unless onPointer
    * set resizing or dragging.
    */
   public final void onMove(CursorMotionState event) {
      Coordinates coordinates = event.coordinates;
      OrthoProjection projection = this.viewport;
      Point2F point = this.mTouchPoint;
      // Converts the event into viewport-local pixels; local y grows toward the title bar, as the
      // hit tests in onPointer show.
      projection.convert(coordinates, point);
      Projection moveTarget = this.target;
      int offsetX = 0;
      if (moveTarget instanceof OrthoProjection) {
         if (this.resizing) {
            float x = point.x;
            float y = point.y;
            // First event of a resize: record the start offset, touch point and base size, so
            // every later event measures travel from here.
            if (this.needsAnchorReset) {
               OrthoProjection ortho = (OrthoProjection)moveTarget;
               this.mDragTouchX = ortho.offsetX;
               this.mDragTouchY = ortho.offsetY;
               this.mTouchX0 = x;
               this.mTouchY0 = y;
               this.mDragPartialMoveX = x - this.mTouchX0;
               this.mDragPartialMoveY = 0.0F;
               this.baseWidth = projection.width;
               this.baseHeight = projection.height;
               this.baseScaleY = 1.0F;
               this.baseScaleX = 1.0F;
               this.needsAnchorReset = false;
            }

            // moveX/moveY are total travel since the start; stepX/stepY are only this event's
            // part, used to shift the reference when an edge at the origin moves.
            float moveX = x - this.mTouchX0;
            float moveY = y - this.mTouchY0;
            float stepX = moveX - this.mDragPartialMoveX;
            float stepY = moveY - this.mDragPartialMoveY;
            this.mDragPartialMoveX = moveX;
            this.mDragPartialMoveY = moveY;
            // Old bounds are marked here; setContentSize marks the new ones after resizing.
            if (moveTarget == projection) {
               this.markBoundsDirty();
            }

            // Travel is truncated to whole pixels. Top-side anchors (1, 2, 8) add moveY to the
            // height; bottom-side anchors (4, 5, 6) subtract it and move the offset by it;
            // right-side anchors (2, 3, 4) add moveX to the width; left-side anchors (6, 7, 8)
            // subtract it and move the offset by it.
            int deltaWidth = (int)moveX;
            int offsetY = (int)moveY;
            int deltaHeight;
            switch(this.anchorMode) {
            case 1:
               deltaHeight = offsetY;
               deltaWidth = 0;
               offsetY = 0;
               break;
            case 2:
               deltaHeight = offsetY;
               offsetY = 0;
               break;
            case 3:
               offsetY = 0;
               deltaHeight = 0;
               break;
            case 4:
               deltaHeight = -offsetY;
               break;
            case 5:
               deltaHeight = -offsetY;
               deltaWidth = 0;
               break;
            case 6:
               deltaHeight = -offsetY;
               offsetX = deltaWidth;
               deltaWidth = -deltaWidth;
               break;
            case 7:
               deltaHeight = 0;
               offsetX = deltaWidth;
               deltaWidth = -deltaWidth;
               offsetY = 0;
               break;
            case 8:
               offsetX = deltaWidth;
               deltaWidth = -deltaWidth;
               deltaHeight = offsetY;
               offsetY = 0;
               break;
            default:
               throw new RuntimeException("Don't know how to handle this anchor value");
            }

            ((OrthoProjection) this.target).setOffset(this.mDragTouchX + offsetX, this.mDragTouchY + offsetY);
            // When the left or bottom edge moved, the surface moved with it, so the reference
            // shifts by this step and moveX/moveY keep the total travel against the fixed side.
            if (offsetX != 0) {
               this.mTouchX0 -= stepX;
            }

            if (offsetY != 0) {
               this.mTouchY0 -= stepY;
            }

            // Size comes from the base size plus total travel, so rounding does not add up across
            // events; requestSize may clamp it to the minimum.
            this.requestSize(this.baseWidth + deltaWidth, this.baseHeight + deltaHeight);
         } else if (this.dragging) {
            float x = point.x;
            float y = point.y;
            // First motion of a drag: take the target offset and touch point as the origin, with
            // no travel yet.
            if (this.moveStarted) {
               OrthoProjection ortho = (OrthoProjection)moveTarget;
               this.mDragTouchX = ortho.offsetX;
               this.mDragTouchY = ortho.offsetY;
               this.mTouchX0 = x;
               this.mTouchY0 = y;
               this.mDragPartialMoveY = 0.0F;
               this.mDragPartialMoveX = 0.0F;
               this.moveStarted = false;
            }

            // The touch point is relative to this surface, which moves along when it is the target.
            this.mDragPartialMoveX = x - this.mTouchX0 + this.mDragPartialMoveX;
            // For example with mTouchX0 = 50, a move to local x = 60 adds 10 and moves the surface
            // 10 right; the next event at the same screen point reads about 50 and adds nothing.
            this.mDragPartialMoveY = y - this.mTouchY0 + this.mDragPartialMoveY;
            // Marking before and after setOffset covers both where the surface was and where it is
            // now.
            if (moveTarget == projection) {
               this.markBoundsDirty();
            }

            ((OrthoProjection) this.target).setOffset(this.mDragTouchX + (int)this.mDragPartialMoveX, this.mDragTouchY + (int)this.mDragPartialMoveY);
            if (this.target == projection) {
               this.markBoundsDirty();
            }
         }
      } else {
         // A perspective target is moved through setVelocity, whose velocityYaw and velocityPitch
         // act here as its yaw and pitch.
         if (!(moveTarget instanceof PerspectiveProjection)) {
            throw new RuntimeException("Don't know how to handle this type of transformation");
         }

         boolean resizing = this.resizing;
         LatLong pitchYaw = this.mPitchYaw;
         Point2F scratch = this.mPoint2F;
         if (resizing) {
            float x = point.x;
            float y = point.y;
            PerspectiveProjection perspective = (PerspectiveProjection)moveTarget;
            // First event of a perspective resize: record the start, take the base size and set
            // per-axis signs and inversion flags from the anchor.
            if (this.needsAnchorReset) {
               this.mTouchX0 = x;
               this.mStartX = x;
               this.mTouchY0 = y;
               this.mStartY = y;
               int baseWidth = this.baseWidth = projection.width;
               int baseHeight = this.baseHeight = projection.height;
               this.baseScaleY = 1.0F;
               this.baseScaleX = 1.0F;
               this.needsAnchorReset = false;
               this.mInvertY = 0;
               this.mInvertX = 0;
               this.mSignY = 0;
               this.mSignX = 0;
               switch(this.anchorMode) {
               case 1:
                  this.mSignY = 1;
                  break;
               case 2:
                  this.mSignX = 1;
                  this.mSignY = 1;
                  break;
               case 3:
                  this.mSignX = 1;
                  break;
               case 4:
                  this.mSignX = 1;
                  this.mSignY = -1;
                  this.mInvertY = 1;
                  break;
               case 5:
                  this.mSignY = -1;
                  this.mInvertY = 1;
                  break;
               case 6:
                  this.mSignX = -1;
                  this.mSignY = -1;
                  this.mInvertX = 1;
                  this.mInvertY = 1;
                  break;
               case 7:
                  this.mSignX = -1;
                  this.mInvertX = 1;
                  break;
               case 8:
                  this.mSignX = -1;
                  this.mSignY = 1;
                  this.mInvertX = 1;
                  break;
               default:
                  throw new RuntimeException("Don't know how to handle this anchor value");
               }

               // The fixed side is opposite the dragged one: anchor 3 (right edge) gives signX 1
               // and mDragAddX = -halfWidth, the left edge seen from the centre.
               float halfWidth = baseWidth * 0.5F;
               float halfHeight = baseHeight * 0.5F;
               this.mDragAddX = -(this.mSignX * halfWidth);
               this.mDragAddY = -(this.mSignY * halfHeight);
            }

            float moveX = x - this.mTouchX0;
            float moveY = y - this.mTouchY0;
            if (moveTarget == projection) {
               this.markBoundsDirty();
            }

            // Signs turn travel into growth: dragging the right edge right or the top edge up
            // grows the surface, and dragging the left or bottom edge the other way does too.
            int deltaWidth = (int)(this.mSignX * moveX);
            int deltaHeight = (int)(this.mSignY * moveY);
            // The resize comes first so halfWidth and halfHeight below are the new size.
            this.requestSize(this.baseWidth + deltaWidth, this.baseHeight + deltaHeight);
            int width = projection.width;
            int height = projection.height;
            float halfWidth = width * 0.5F;
            float halfHeight = height * 0.5F;
            // Old and new positions of the fixed side are both taken about the new centre. For a
            // right-edge resize from 400 to 440 px, the old point is -200 + 220 = 20 and the new
            // one 0; their yaw difference is added so the left edge stays put.
            scratch.x = this.mDragAddX + halfWidth;
            scratch.y = this.mDragAddY + halfHeight;
            perspective.convert(scratch, pitchYaw);
            float oldYaw = pitchYaw.longitude;
            float oldPitch = pitchYaw.latitude;
            float anchorX = -(this.mSignX * halfWidth);
            float anchorY = -(this.mSignY * halfHeight);
            scratch.x = halfWidth + anchorX;
            scratch.y = halfHeight + anchorY;
            perspective.convert(scratch, pitchYaw);
            float newYaw = pitchYaw.longitude;
            float newPitch = pitchYaw.latitude;
            // Keep the anchored side of the surface in place while its size changes.
            perspective.setVelocity(oldYaw - newYaw + perspective.velocityYaw, oldPitch - newPitch + perspective.velocityPitch);
            this.mDragAddX = anchorX;
            this.mDragAddY = anchorY;
            // For left or bottom anchors the dragged edge is at the local origin, so the reference
            // is rebuilt from the start point plus the size change rather than left fixed.
            if (this.mInvertX != 0) {
               this.mTouchX0 = this.mStartX + deltaWidth;
            }

            if (this.mInvertY != 0) {
               this.mTouchY0 = this.mStartY + deltaHeight;
            }
         } else if (this.dragging) {
            float x = point.x;
            float y = point.y;
            Point2F dragStart = this.mDragStart;
            // dragStart stays at the first local touch point; since the surface follows the added
            // yaw and pitch, later events land near it and add only the remaining difference.
            if (this.moveStarted) {
               dragStart.x = x;
               dragStart.y = y;
               this.moveStarted = false;
            }

            PerspectiveProjection perspective = (PerspectiveProjection)moveTarget;
            perspective.convert(dragStart, pitchYaw);
            scratch.x = x;
            scratch.y = y;
            LatLong currentPitchYaw = this.mCurrentPitchYaw;
            perspective.convert(scratch, currentPitchYaw);
            float deltaYaw = currentPitchYaw.longitude - pitchYaw.longitude;
            float deltaPitch = currentPitchYaw.latitude - pitchYaw.latitude;
            perspective.setVelocity(perspective.velocityYaw + deltaYaw, perspective.velocityPitch + deltaPitch);
         }
      }

   }

   public final void setContentSize(int width, int height) {
      OrthoProjection projection = this.viewport;
      projection.setSize(width, height);
      // For example baseWidth 800 and width 1000 with baseScaleX 1 give mScaleX 1.25, so borders
      // and frame insets grow with the content.
      this.mScaleX = this.baseScaleX * width / this.baseWidth;
      this.mScaleY = this.baseScaleY * height / this.baseHeight;
      Projection moveTarget = this.target;
      // When the target is the viewport the new bounds are marked dirty; otherwise the target is
      // resized to match.
      if (moveTarget == projection) {
         this.markBoundsDirty();
      } else {
         moveTarget.setSize(width, height);
      }

      this.applyScale(this.mScaleX, this.mScaleY);
   }

   public final void requestSize(int width, int height) {
      // For example at density 2 the 200 px minimum becomes 400, so a requested width of 350 is
      // raised to 400.
      float density = MyGeckoView.getGlobalDisplayDensity() * 1.0F;
      int minWidth = this.minWidth;
      int clampedWidth = width < minWidth * density ? (int)(minWidth * density) : width;
      float heightF = height;
      int minHeight = this.minHeight;
      this.setContentSize(clampedWidth, heightF < minHeight * density ? (int)(minHeight * density) : height);
   }

   /**
    * Acts only while active, and only on a change unless force is set. target must be a
    * PerspectiveProjection, or the cast throws. Leaving fullscreen restores the size and yaw/pitch
    * last recorded with remember set; if none was recorded, those fields still hold zero.
    */
   public final void setFullscreen(boolean fullScreen, boolean force, boolean remember) {
      if (this.active && (this.fullscreen != fullScreen || force)) {
         PerspectiveProjection perspective = (PerspectiveProjection)this.target;
         VrScene scene = this.host;
         if (fullScreen) {
            if (remember) {
               this.mDesiredWidth = perspective.width;
               this.mDesiredHeight = perspective.height;
               this.mRecordedYaw = perspective.velocityYaw;
               this.mRecordedPitch = perspective.velocityPitch;
            }

            // Border sizes here use the view scale alone, without mScaleX/mScaleY.
            float scale = this.view.getScale();
            ViewMetrics metrics = this.metrics;
            int leftWidth = metrics.getLeftWidth(scale);
            int bottomHeight = metrics.getBottomHeight(scale);
            int verticalBorders = metrics.getTopHeight(scale, this.toolbarScale) + bottomHeight;
            int horizontalBorders = metrics.getRightWidth(scale) + leftWidth;
            // Height uses the same branching as computeFullscreenWidth but with its own keys. It
            // has a VR default of 1.2 and uses 1.0 in VR when not animating.
            float widthScale = computeFullscreenWidth(scene);
            boolean vrMode = scene.isVrMode;
            boolean animating = scene.isAnimating();
            float heightScale;
            if (vrMode) {
               if (animating) {
                  String pageUrl = SettingsApplication.PAGE_URL;
                  heightScale = SettingsStore.getFloat("Settings_VR_FullscreenHeight", 1.2F);
               } else {
                  heightScale = 1.0F;
               }
            } else if (animating) {
               String pageUrl = SettingsApplication.PAGE_URL;
               heightScale = SettingsStore.getFloat("Settings_FullscreenHeight", 1.3F);
            } else {
               heightScale = 1.0F;
            }

            // The content area fills the scaled eye width and screen height, with the frame added
            // around it; an eye width of 1000, a scale of 1.3 and 20 px of side borders give 1320.
            this.setContentSize((int)(scene.getEyeWidth() * widthScale) + horizontalBorders, (int)(scene.screenHeight * heightScale) + verticalBorders);
            // Height of a top band with 2.1 times the toolbar scale plus 14 px, added to the
            // bottom band; only the part above the bottom band is used for the pitch shift.
            int toolbarHeight = metrics.getTopHeight(scale, this.toolbarScale * 2.1F) + 14 + bottomHeight;
            // Find the nearest enclosing TouchGroup.
            WindowGroup component;
            for (component = this.parent; component != null && !(component instanceof TouchGroup); component = component.getParent()) {
            }

            TouchGroup group = (TouchGroup)component;
            if (group != null) {
               // Faces the group's yaw and shifts pitch by half that extra height as a share of
               // the screen height, scaled by the group's maximum pitch; with no TouchGroup
               // ancestor the yaw and pitch are kept.
               float pitch = PerspectiveProjection.getMaxPitch(group.offsetX) * -((toolbarHeight - bottomHeight) / 2.0F) / scene.screenHeight;
               perspective.setVelocity(-group.offsetX, pitch - group.offsetY);
            }

            // Cursor bounds start past the left and bottom borders and span the content area, so
            // the pointer stays on the page while fullscreen.
            CursorState cursorState = new CursorState(perspective);
            cursorState.startX = leftWidth;
            cursorState.startY = bottomHeight;
            cursorState.width = scene.getEyeWidth() * widthScale;
            cursorState.height = scene.screenHeight * heightScale;
            scene.inputController.setBounds(cursorState);
         } else {
            int width = this.mDesiredWidth;
            int height = this.mDesiredHeight;
            float yaw = this.mRecordedYaw;
            float pitch = this.mRecordedPitch;
            // Clearing the cursor bounds before restoring size lets the pointer reach the frame
            // again.
            scene.inputController.setBounds((CursorState)null);
            this.setContentSize(width, height);
            perspective.setVelocity(yaw, pitch);
         }

         // The state changes and a render is requested only after a real change or a forced call.
         this.fullscreen = fullScreen;
         scene.requestRender();
      }

   }

   public final void applyScale(float scaleX, float scaleY) {
      this.mScaleX = scaleX;
      this.mScaleY = scaleY;
      // Inset sizes use the snapped scale, so they match what drawTexture and filter compute.
      float effectiveScaleX = this.getScaleX();
      float effectiveScaleY = this.getScaleY();
      OrthoProjection projection = this.viewport;
      int width = projection.width;
      int height = projection.height;
      ViewMetrics metrics = this.metrics;
      int rightWidth = metrics.getRightWidth(effectiveScaleX);
      int leftWidth = metrics.getLeftWidth(effectiveScaleX);
      int bottomHeight = metrics.getBottomHeight(effectiveScaleY);
      int topHeight = metrics.getTopHeight(effectiveScaleY, this.toolbarScale);
      WindowController sessionManager = this.controller;
      // The controller gets the content origin (left and bottom insets) and both sizes; an 800x600
      // surface with 10 px sides, a 50 px top and a 10 px bottom gives an inner area of 780x540.
      sessionManager.onSizeChanged(leftWidth, bottomHeight);
      sessionManager.onBoundsChanged(width, height, width - (rightWidth + leftWidth), height - (topHeight + bottomHeight));
   }

   public final void setTitle(String title) {
      this.title = title;
      // The title goes into a JavaScript template literal, so escape what could end or expand it.
      String text = title == null ? "" : title.replace("\\", "\\\\").replace("`", "\\`").replace("$", "\\$");
      // Sets the title bar text in the page through a script run in the view.
      String formatted = MessageFormat.concat(new StringBuilder("document.getElementById('titleBar').textContent = `"), text, "`");
      this.view.runScript(formatted);
   }

   @Override
   public final boolean filter(MultiRoleHolder region) {
      float scale = this.view.getScale();
      float density = MyGeckoView.getGlobalDisplayDensity() * scale;
      float lastDensity = this.mLastDensity;
      OrthoProjection projection = this.viewport;
      // A density change rescales the surface by the ratio; going from 2 to 3 turns 800x600 into
      // 1200x900.
      if (density != lastDensity) {
         float factor;
         if (lastDensity > 0.0F) {
            factor = density / lastDensity;
         } else {
            factor = 1.0F;
         }

         this.setContentSize((int)(projection.width * factor), (int)(projection.height * factor));
         this.mLastDensity = density;
      }

      Rect oldVisible = this.mOldVisibleRect;
      Rect visible = this.mVisibleRect;
      oldVisible.set(visible);
      int state = this.state;
      Rect left = this.mRectLeft;
      Rect top = this.mRectTop;
      Rect bottom = this.mRectBottom;
      Rect right = this.mRectRight;
      Rect dirty = this.mDirtyRect;
      computeVisible: {
         // In state 1 the surface is redrawn only if the region touches a border band or damage is
         // pending; otherwise the visible rect is emptied and both draw passes skip.
         if (state == 1) {
            int x = projection.offsetX;
            int y = projection.offsetY;
            int width = projection.width;
            int height = projection.height;
            float scaleX = this.getScaleX();
            float scaleY = this.getScaleY();
            ViewMetrics metrics = this.metrics;
            int rightWidth = metrics.getRightWidth(scaleX);
            int leftWidth = metrics.getLeftWidth(scaleX);
            int bottomHeight = metrics.getBottomHeight(scaleY);
            int topHeight = metrics.getTopHeight(scaleY, this.toolbarScale);
            int maxX = width + x;
            int rightX = maxX - rightWidth;
            int maxY = height + y;
            right.set(rightX, y, rightWidth + rightX, maxY);
            boolean bordersVisible;
            if (region.intersects(right)) {
               bordersVisible = true;
            } else {
               int topY = maxY - topHeight;
               bottom.set(x, topY, maxX, topHeight + topY);
               if (region.intersects(bottom)) {
                  bordersVisible = true;
               } else {
                  top.set(x, y, maxX, bottomHeight + y);
                  if (region.intersects(top)) {
                     bordersVisible = true;
                  } else {
                     left.set(x, y, leftWidth + x, maxY);
                     bordersVisible = region.intersects(left);
                  }
               }
            }

            if (!bordersVisible && dirty.isEmpty()) {
               visible.setEmpty();
               break computeVisible;
            }
         }

         // Otherwise the whole surface plus any pending damage is to be redrawn.
         visible.set(0, 0, projection.width, projection.height);
         if (projection != null) {
            visible.offset(projection.offsetX, projection.offsetY);
         }
         visible.union(dirty);
      }

      // State 2 lasts a single filter call before moving to 3.
      if (this.state == 2) {
         this.state = 3;
      }

      // A changed visible rect returns true after passing every band and the dirty rect to
      // region.add. Pending damage with no change returns false without touching the region.
      // Otherwise the rects go to region.clip.
      if (!oldVisible.equals(visible)) {
         region.add(right);
         region.add(bottom);
         region.add(left);
         region.add(top);
         region.add(dirty);
         return true;
      } else if (!dirty.isEmpty()) {
         return false;
      } else {
         region.clip(right);
         region.clip(bottom);
         region.clip(left);
         region.clip(top);
         region.clip(dirty);
         return false;
      }
   }

   @Override
   public final boolean onPointer(CursorMotionState event) {
      if (this.enabled) {
         int action = event.action;
         boolean handled = false;
         // Action 5 ends any move or resize at once, before the hit test.
         if (action == 5) {
            this.dragging = false;
            this.resizing = false;
         }

         hitTest: {
            // Only action 4 is hit-tested; points outside the viewport leave handled false.
            if (action == 4) {
               Coordinates coordinates = event.coordinates;
               OrthoProjection projection = this.viewport;
               Point2F point = this.mTouchPoint;
               projection.convert(coordinates, point);
               float x = point.x;
               float y = point.y;
               int width = projection.width;
               int height = projection.height;
               float scaleX = this.getScaleX();
               float scaleY = this.getScaleY();
               if (!(x < 0.0F)) {
                  float widthF = width;
                  if (!(x >= widthF) && !(y < 0.0F)) {
                     float heightF = height;
                     if (!(y >= heightF)) {
                        // The border zones reach 3 density units past the frame edges into the
                        // content; with a top edge of 8, density 2, scale 1 and height 600 the top
                        // zone starts above y = 586.
                        float margin = MyGeckoView.getGlobalDisplayDensity() * 3.0F;
                        ViewMetrics metrics = this.metrics;
                        anchorFound: {
                           int anchor;
                           // Corners are checked before plain edges: top-right gives 2, top-left
                           // 8, the rest of the top 1.
                           if (y > heightF - (metrics.getTopEdge() + margin) * scaleY) {
                              if (x > widthF - (metrics.getRightEdge() + margin) * scaleX) {
                                 anchor = 2;
                              } else {
                                 if (!(x < (margin + metrics.getLeftEdge()) * scaleX)) {
                                    if (this.active) {
                                       this.anchorMode = 1;
                                       this.needsAnchorReset = true;
                                       this.resizing = true;
                                    }
                                    break anchorFound;
                                 }
                                 anchor = 8;
                              }
                           } else if (x > widthF - (metrics.getRightEdge() + margin) * scaleX) {
                              // On the right edge, points above the bottom zone give 3 and points
                              // in it the corner 4.
                              anchor = y > (margin + metrics.getBottomEdge()) * scaleY ? 3 : 4;
                           } else if (x < (metrics.getLeftEdge() + margin) * scaleX) {
                              // On the left edge, points above the bottom zone give 7 and points
                              // in it the corner 6.
                              anchor = y > (margin + metrics.getBottomEdge()) * scaleY ? 7 : 6;
                           } else {
                              if (!(y < (margin + metrics.getBottomEdge()) * scaleY)) {
                                 // Inside the title bar: start moving the surface.
                                 if (y > heightF - scaleY * metrics.getTitleBarHeight(0.0F)) {
                                    this.resizing = false;
                                    this.moveStarted = true;
                                    this.dragging = true;
                                    handled = true;
                                 }
                                 break hitTest;
                              }
                              // The bottom edge between the two corners.
                              anchor = 5;
                           }

                           if (this.active) {
                              this.anchorMode = anchor;
                              this.needsAnchorReset = true;
                              this.resizing = true;
                           }
                        }

                        // For a border hit, handled follows active, so inactive surfaces pass the
                        // event on without starting a resize.
                        handled = this.active;
                     }
                  }
               }
            }
         }

         // A handled press runs onMove once so the new drag or resize records its start before the
         // base class sees the event.
         if (handled) {
            this.onMove(event);
            return super.onPointer(event);
         }
      }

      // While a resize or drag is live, later action 2 events go straight to onMove and are
      // consumed. The grouping is resizing || (dragging && target != null).
      if ((this.resizing || this.dragging && this.target != null) && event.action == 2) {
         this.onMove(event);
         return true;
      }

      return super.onPointer(event);
   }

   @Override
   public final void fireCallback() {
      super.fireCallback();
      // The same callback instance and keys used in the constructor are removed, which stops
      // settings changes reaching this surface.
      SettingsCallback singletonCallback = this.mSettingsUpdate;
      SettingsStore.removeListener("Settings_General_LookingAround", singletonCallback);
      SettingsStore.removeListener("Settings_FullscreenWidth", singletonCallback);
      SettingsStore.removeListener("Settings_FullscreenHeight", singletonCallback);
      SettingsStore.removeListener("Settings_VR_Stereo", singletonCallback);
      SettingsStore.removeListener("Settings_VR_LookingAround", singletonCallback);
      SettingsStore.removeListener("Settings_VR_FullscreenWidth", singletonCallback);
      SettingsStore.removeListener("Settings_VR_FullscreenHeight", singletonCallback);
      SettingsStore.removeListener("DesktopMode_Fullscreen", singletonCallback);
   }
}

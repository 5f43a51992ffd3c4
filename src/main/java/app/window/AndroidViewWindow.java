/*
 * Hosts a Gecko content view inside the scene's Android container and draws its TextureView's
 * SurfaceTexture as a quad through the window's orthographic viewport. The constructor registers a
 * surface callback that turns on textureMode and a message listener, and schedules the
 * loading-animation flag. Until textureMode is on and drawCountdown reaches zero, draw counts
 * frames down and may paint the loading shader instead of the page. Size changes seen in draw go
 * through applySize, which updates the viewport, layout params, surface buffer and Gecko display,
 * with later changes throttled. Redraws are tracked by the state field and host.requestRender.
 */
package app.window;

import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.view.KeyEvent;
import android.view.TextureView;
import android.widget.FrameLayout;

import androidx.lifecycle.MultiRoleProvider;

import com.garsanix.GeckoView.MyGeckoView;

import app.bridge.ActionRouter;
import app.download.LoadingShader;
import app.download.PostedTask;
import app.download.VrScene;
import app.download.ViewPoseProvider;
import app.gecko.ActionRunnable;
import app.input.CursorMotionState;
import app.input.KeyEventHolder;
import app.input.TouchDispatcher;
import app.jobs.InputEventHandler;
import app.projection.OrthoProjection;
import app.projection.Projection;
import app.region.DirtyRegion;
import app.touch.AppLog;
import app.touch.GlUtils;
import app.touch.QuadMesh;
import app.touch.ShaderProgram;
import app.touch.TextureRecord;

public class AndroidViewWindow implements RenderableWindow {
	/**
	 * isShown needs both attached and visible; isClickable reports touchable.
	 */
	public boolean attached = true, textureMode = false, visible = true, touchable = true, ready;
	/**
	 * Set by the delayed ViewTask 1; draw paints the loading shader while it is set and textured
	 * drawing has not started, and once textureMode is on it triggers one requestRedraw and is
	 * cleared.
	 */
	public boolean needsRedraw;
	public WindowGroup parent;
	public ShaderProgram textureProgram;
	/**
	 * skipFrames is set to 12 by applySize, and each textured draw after that decrements it
	 * instead of calling updateTexImage; textureWidth and textureHeight come from resize() and
	 * feed the loading shader's resolution.
	 */
	public int textureId, viewWidth, viewHeight, textureWidth, textureHeight, skipFrames;
	/**
	 * Decremented on each draw that does not take the textured path, so textured drawing starts
	 * only after 12 such frames, even when textureMode is already on.
	 */
	public int drawCountdown = 12;

	public CursorHoverTask cursorRunnable;
	public final OrthoProjection viewport;
	public final MyGeckoView view;
	public final DirtyRegion dirtyRegion;
	public final TouchDispatcher input;
	public ViewPoseProvider poseProvider;
	public final FrameLayout.LayoutParams layoutParams;
	public SurfaceListener inputHandler;
	public SurfaceTexture surfaceTexture;
	public long lastFrameNanos;
	/**
	 * requestRedraw sets 2, filter turns 2 into 3, and draw turns 3 into 1; draw calls
	 * host.requestRender again whenever state is not 1 at its end, for example when it requested a
	 * redraw itself.
	 */
	public int state = 3;
	/**
	 * Its width and height hold the last viewport size draw reacted to; it is also the lock for
	 * that check and the runnable posted for throttled resizes.
	 */
	public final ResizeTask resizeTask = new ResizeTask(this, 0);
	/**
	 * Number of resizes draw applies at once before it hands later ones to the dispatcher.
	 */
	public int resizeThrottle = 3;
	public final VrScene host;
	/**
	 * The long-press timer that toggles fullscreen (InputEventHandler kind 5).
	 */
	public final ViewPoseProvider queue;
	/**
	 * Sends the hover position to the page at most every 200 ms (InputEventHandler kind 5).
	 */
	public PostedTask rootWindow;
	public int cursorType = 1;
	public boolean surfaceCreationPending;
	/**
	 * Guards surfaceCreationPending and re-adding the TextureView, shared between release() and
	 * ViewTask 10 on the view's thread.
	 */
	public final Object surfaceLock = new Object();
	/**
	 * When set, applySize also posts SurfaceResizeTask action 0, which reads a DesktopSurface and
	 * an OrthoProjection from it.
	 */
	public InputEventHandler resizeState;

	public AndroidViewWindow(VrScene controller, MyGeckoView contentView, OrthoProjection viewport) {
		this.viewport = viewport;
		host = controller;
		view = contentView;
		ViewTask surfaceCallback = new ViewTask(this, 2);
		contentView.addSurfaceCallback(surfaceCallback);
		viewWidth = viewport.width;
		viewHeight = viewport.height;
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(viewWidth, viewHeight);
		layoutParams = params;
		contentView.setLayoutParams(params);
		// Index 0 places the content view below the container's existing children.
		controller.container.addView(contentView, 0);
		this.queue = new ViewPoseProvider(new ViewTask(this, 0));
		this.dirtyRegion = new DirtyRegion(new MultiRoleProvider(this, viewport), viewport);
		final TouchDispatcher inputController = new TouchDispatcher(controller, this, viewport, new InputEventHandler(5, this, contentView));
		this.input = inputController;
		// The page starts the texture drawing with "Start drawing frame" or "Start drawing content".
		contentView.addMessageListener(new ActionRouter(this, 2));
		
		final ViewTask loadingAnimationTask = new ViewTask(this, 1);
		// One second later ViewTask 1 sets needsRedraw, which starts the loading shader in draw.
		VrScene.dispatcher.postDelayed(loadingAnimationTask, "Enable loading animation", 1000L);
	}

	 /**
	  * Does nothing when the size already matches the layout params. Example: params 800×600 and a
	  * call with 1024×768 set skipFrames to 12 so frames at the old size are not shown, resize the
	  * viewport, post the Gecko display change, set the buffer size now, then update and repost
	  * the layout params.
	  */
	 public static void applySize(final AndroidViewWindow aWindow, final int aWidth, final int aHeight) {
		 final FrameLayout.LayoutParams params = aWindow.layoutParams;
		 if (aWidth == params.width && aHeight == params.height) {
			 return;
		 }
		 aWindow.skipFrames = 12;
		 final OrthoProjection viewport = aWindow.viewport;
		 viewport.setSize(aWidth, aHeight);
		 aWindow.viewWidth = aWidth;
		 aWindow.viewHeight = aHeight;
		 SurfaceResizeTask gwSizeRunnable = new SurfaceResizeTask(aWindow, aWidth, aHeight, 1);
		 final MyGeckoView view = aWindow.view;
		 view.post(gwSizeRunnable);
		 // Mode 0 runs on the caller's thread; if no SurfaceTexture exists yet it reposts itself
		 // to the view.
		 new ResizeTask(aWindow, aWidth, aHeight).run();
		 params.width = aWidth;
		 params.height = aHeight;
		 // The params object is changed in place, and ViewTask 7 sets it again on the view so the
		 // new size takes effect.
		 view.post(new ViewTask(aWindow, 7));
		 aWindow.requestRedraw();
		 if (aWindow.resizeState != null) {
			 gwSizeRunnable = new SurfaceResizeTask(aWindow, aWidth, aHeight, 0);
			 view.post(gwSizeRunnable);
		 }
	 }
	
	 /**
	  * Returns false on every path.
	  */
	 public final boolean draw(final ShaderProgram renderer) {
		if (textureMode && needsRedraw) {
			requestRedraw();
			needsRedraw = false;
		}
		// release() refreshes surfaceTexture from the TextureView or schedules a new one; the
		// second check stops the frame if there is still none.
		if (surfaceTexture == null) {
			release();
		}
		if (surfaceTexture == null) {
			return false;
		}
		if (!isShown()) {
			return false;
		}
		if (((Rect) dirtyRegion.bounds).isEmpty()) {
			return false;
		}
		final long now = System.nanoTime();
		final long elapsedMs = (now - this.lastFrameNanos) / 1000000;
		this.lastFrameNanos = now;
		final FrameLayout.LayoutParams params = layoutParams;
		final OrthoProjection projection = viewport;
		// A mismatch means the viewport changed since the last applySize.
		if (params.width != projection.width || params.height != projection.height) {
			final ResizeTask gwResizeRunnable = resizeTask;
			synchronized (gwResizeRunnable) {
				final AndroidViewWindow gw = gwResizeRunnable.window;
				final OrthoProjection size = gw.viewport;
				final int newWidth = size.width;
				final int newHeight = size.height;
				// Reacting only when the size differs from the one stored in resizeTask keeps one
				// change from being applied on every frame.
				if (newWidth != gwResizeRunnable.width || newHeight != gwResizeRunnable.height) {
					gwResizeRunnable.width = newWidth;
					gwResizeRunnable.height = newHeight;
					// A few resizes are applied at once, later ones are delayed
					int throttle = gw.resizeThrottle;
					// Example: with resizeThrottle at 3 the first three new sizes are applied at
					// once; from the fourth on, resizeTask goes to the dispatcher now and again
					// after 312 ms, and its default mode re-reads the viewport so the latest size
					// is used.
					if (throttle > 0) {
						throttle--;
						gw.resizeThrottle = throttle;
						applySize(gw, newWidth, newHeight);
					} else {
						VrScene.dispatcher.runNow(gwResizeRunnable);
						VrScene.dispatcher.postDelayed(gwResizeRunnable, "Throttled resize", 312L);
					}
				}
			}
		}
		final boolean isDesktop = this instanceof DesktopSurface;
		if (isDesktop) {
			GLES20.glDisable(3042);
		}
		GLES20.glDisable(3089);
		if (this.textureMode && this.drawCountdown == 0) {
			// The texture name is created lazily, again after release() resets it to 0, and
			// registered in GlUtils.textures unless already listed.
			if (this.textureId == 0) {
				final int newId = GlUtils.generateTextureId();
				this.textureId = newId;
				if (newId == 0) {
					AppLog.error("sdf", "Couldn't create texture for texture surface (GeckoViewWindow)");
				} else if (GlUtils.findTexture(newId) == null) {
					GlUtils.textures.add(new TextureRecord(newId));
				}
			}
			GLES20.glActiveTexture(33985);
			GLES20.glBindTexture(36197, this.textureId);
			int id = this.textureId;
			try {
				// The SurfaceTexture is attached to the GL context only for this frame and
				// detached after the quad is drawn.
				surfaceTexture.attachToGLContext(id);
				id = this.skipFrames;
				// While frames are skipped the previous image is drawn again and another redraw is
				// requested.
				if (id > 0) {
					this.skipFrames = --id;
					this.requestRedraw();
				} else {
					surfaceTexture.updateTexImage();
				}
			} catch (Exception ex) {}
			this.drawTexture(this.textureProgram, this.textureId);
			try {
				surfaceTexture.detachFromGLContext();
			} catch (Exception ex) {}
		} else {
			int countdown = this.drawCountdown;
			if (countdown > 0) {
				this.drawCountdown = --countdown;
			}
			if (this.needsRedraw && !isDesktop) {
				final LoadingShader shFiller = this.host.loadingShader;
				// Time wraps in the range 0 to 4 seconds for the loading shader.
				final float time = (float) ((System.nanoTime() / 1E09) % 4.0);
				final float width = (float) this.textureWidth;
				final float height = (float) this.textureHeight;
				shFiller.use();
				GLES20.glUniform1f(shFiller.timeLocation, time);
				GLES20.glUniform2f(shFiller.resolutionLocation, width, height);
				GlUtils.drawQuad(viewport.frustum, viewport.matrix, viewport.getDefaultMatrix(), shFiller, false);
				shFiller.disableAttribs();
			}
			requestRedraw();
		}
		renderer.use();
		 if (state == 3) {
			 state = 1;
		 }
		 if (state != 1) {
			this.host.requestRender();
		 }
		((Rect) dirtyRegion.bounds).setEmpty();
		 return false;
	}
	
	public void drawTexture(final ShaderProgram renderer, final int textureId) {
		 renderer.use();
		 GLES20.glUniform1i(renderer.textureLocation, 1);
		 GLES20.glActiveTexture(33985);
		 GLES20.glBindTexture(36197, textureId);
		 final QuadMesh frustum = viewport.frustum;
		 final androidx.fragment.app.MultiRoleHolder defaultMatrix = viewport.getDefaultMatrix();
		 GlUtils.drawQuad(frustum, viewport.matrix, defaultMatrix, renderer, false);
		renderer.disableAttribs();
	 }
	
	public final void requestRedraw() {
		state = 2;
		host.requestRender();
	 }
	
	@Override
	public void release() {
		 dirtyRegion.dirty = true;
		 textureProgram = host.rightDrawList;
		textureId = 0;
		final MyGeckoView geckoView = view;
		final TextureView textureView = geckoView.getTextureView();
		final SurfaceTexture texture = textureView.getSurfaceTexture();
		surfaceTexture = texture;
		if (texture == null) {
			synchronized (surfaceLock) {
				if (textureView.getParent() == null && !surfaceCreationPending) {
					geckoView.post(new ViewTask(this, 10));
					surfaceCreationPending = true;
				}
			}
			return;
		}
		synchronized (surfaceLock) {
			if (textureView.getParent() == null) {
				return;
			}
			if (surfaceCreationPending) {
				return;
			}
			ViewTask gwTask = new ViewTask(this, 8);
			textureView.post(new ActionRunnable(this, textureView, gwTask, 6));
			surfaceCreationPending = true;
		}
		return;
	 }
	
	@Override
	public final boolean onMotionEvent(final KeyEventHolder h) {
		SurfaceListener listener = inputHandler;
		boolean b = false;
		if (listener != null) {
			b = listener.onKeyEvent(h);
		}
		if (!b) {
			KeyEvent event = h.event;
			b = view.dispatchKeyEvent(event);
		}
		return b;
	}

	@Override
	public final void resize(final int width, final int height) {
		textureWidth = width;
		textureHeight = height;
		viewport.setTargetSize(width, height);
	 }
	
	@Override
	public final Projection getView() {
		return viewport;
	 }
	
	@Override
	public boolean drawFront(final ShaderProgram program) {
		draw(program);
		return false;
	}
	
	@Override
	public final void onAttach() {
	}
	
	@Override
	public final WindowGroup getParent() {
		return parent;
	}
	
	@Override
	public boolean filter(final androidx.fragment.app.MultiRoleHolder matrix) {
		final DirtyRegion region = dirtyRegion;
		boolean changed = region.filter(matrix);
		// A pending redraw request moves on to state 3, which the next draw turns into 1.
		if (state == 2) {
			state = 3;
		}
		return changed;
	}

	@Override
	public final int getSlotCount() {
		return cursorType;
	}

	@Override
	public final boolean render() {
		return false;
	}
	
	@Override
	public final Rect getBounds() {
		return (Rect) dirtyRegion.bounds;
	}
	
	@Override
	public boolean onPointer(final CursorMotionState r) {
		// Events with action 8 are stored as the view's last hover event before normal dispatch.
		if (r.action == 8) {
			view.setLastHoverEvent(r);
		}
		return input.dispatch(r);
	}

	@Override
	public final void setVisible(final boolean b) {
		// Compares the current shown state with the new flag, so ViewTask 6 is scheduled only when
		// the view's visibility would change.
		boolean isShown = isShown() != b;
		visible = b;
		if (isShown) {
			VrScene.dispatcher.schedule("WebViewWindow updateVisibility", new ViewTask(this, 6));
		}
	}

	@Override
	public final boolean isShown() {
		return true & (attached & visible);
	}
	
	@Override
	public final void markDirty() {
		Component.notifyContainer(this, true);
		requestRedraw();
	}

	@Override
	public final void update() {
	}
	
	@Override
	public final void setParent(final WindowGroup viewGroup) {
		parent = viewGroup;
	}
	
	@Override
	public final boolean isClickable() {
		return touchable;
	}
	
	@Override
	public boolean drawBack(final ShaderProgram program) {
		draw(program);
		return false;
	}
	
	@Override
	public final void setCallback(final SurfaceListener callback) {
		inputHandler = callback;
	}
	
	@Override
	public void fireCallback() {
		final WindowGroup vg;
		vg = parent;
		if (vg != null) {
			vg.removeChild(this);
		}
		VrScene.dispatcher.schedule("AndroidViewWindow onDestroy", new ViewTask(this, 3));
		try {
			final SurfaceTexture vs = surfaceTexture;
			vs.release();
		} catch (Exception ex) {}
		host.queueEvent(new ViewTask(this, 4));
		final SurfaceListener listener = inputHandler;
		if (listener != null) {
			listener.onExit();
		}
	}
}

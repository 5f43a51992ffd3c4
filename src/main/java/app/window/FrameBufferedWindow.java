/*
 * Renders a stack of child windows into an offscreen framebuffer texture, then draws that texture
 * as a quad into the caller's shader program. render() lets children grow the shared clip region
 * through filter, renders each child, binds the framebuffer, clears it when needsRedraw is set and
 * draws each child's back into it. drawFront and drawBack later composite the texture for the two
 * VR eyes or as one flat rectangle. render() has to run first, because drawWindow returns false
 * while needsRedraw is set. Pointer input reaches the root in this projection's space.
 */
package app.window;

import android.graphics.Rect;
import android.opengl.GLES20;

import app.region.DirtyRegion;
import app.cache.AppSupport;
import app.download.ViewFilter;
import app.download.VrScene;
import app.framebuffer.OffscreenTarget;
import app.input.CursorMotionState;
import app.input.CursorState;
import app.input.KeyEventHolder;
import app.projection.Coordinates;
import app.projection.OrthoProjection;
import app.projection.PerspectiveProjection;
import app.projection.Point2F;
import app.projection.Projection;
import app.touch.GlUtils;
import app.touch.QuadMesh;
import app.touch.ShaderProgram;

import androidx.fragment.app.IdentityMarker;
import androidx.fragment.app.MultiRoleHolder;
import androidx.lifecycle.MultiRoleTask;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import ui.support.MultiRoleDelegate;

public final class FrameBufferedWindow implements RenderableWindow, WindowGroup
{
	/**
	 * Set at construction, by a resize seen in render() and by release(); cleared at the end of
	 * render(). While it is set, drawWindow draws nothing and render() clears the framebuffer
	 * first.
	 */
	public boolean needsRedraw;
	/**
	 * Backing store for clipRegion; render() releases all of it before each filter pass.
	 */
	public final MultiRoleDelegate tmpArray;
	public final MultiRoleHolder clipRegion;
	public final Rect tmpRect;
	public final Rect dirtyRect;
	public final OffscreenTarget fbo;
	/**
	 * Its bounds hold the area dirtied since the last composite; drawWindow empties them after
	 * drawing.
	 */
	public final DirtyRegion clipState;
	public final VrScene context;
	public final MultiRoleHolder stagingBuffer;
	public final MultiRoleHolder defaultClip;
	public final QuadMesh mvpMatrix;
	public final Projection viewport;
	public final ViewFilter root;
	public final Point2F tempRegion;
	public WindowGroup parent;
	public SurfaceListener inputHandler;
	public final ShaderProgram targetCanvas;
	/**
	 * Button state of the last pressed pointer that the root accepted; a following event with the
	 * same state skips the bounds test.
	 */
	public int lastPointerId;
	/**
	 * While false, a draw with empty clip bounds is skipped and an orthographic view is scissored
	 * to those bounds.
	 */
	public boolean hasPendingDraw;
	
	public FrameBufferedWindow(final VrScene context, final PerspectiveProjection viewport, final ShaderProgram targetCanvas)
	{
		this.needsRedraw = true;
		this.tmpArray = new MultiRoleDelegate(16, 0);
		this.clipRegion = new MultiRoleHolder(this.tmpArray);
		this.tmpRect = new Rect();
		this.dirtyRect = new Rect();
		this.stagingBuffer = new MultiRoleHolder(22);
		this.defaultClip = new MultiRoleHolder((IdentityMarker)null);
		this.mvpMatrix = new QuadMesh();
		this.tempRegion = new Point2F();
		this.context = context;
		this.viewport = viewport;
		// Sized from the projection at construction; render() compares it with getWidth and
		// getHeight on each pass and reallocates the texture when they differ.
		this.fbo = new OffscreenTarget(viewport.width, viewport.height);
		this.targetCanvas = targetCanvas;
		this.root = new ViewFilter(this, context, 1);
		// Lets the frame and content walk up past the root to this window and its containers.
		this.root.setParent(this);
		this.clipState = new DirtyRegion(new MultiRoleDelegate(this, 21), viewport);
	}
	
	/**
	 * Allocates the framebuffer on first use, when its id is still 0. It then makes the
	 * framebuffer the GL target with a viewport covering the whole projection, turns one GL
	 * capability off and activates the target shader, resetting state that a child's draw may have
	 * changed.
	 */
	public final void bindTarget()
	{
		final OffscreenTarget fbo = this.fbo;
		if (fbo.framebufferId == 0)
		{
			fbo.allocate();
		}
		GLES20.glBindFramebuffer(36160, fbo.framebufferId);
		final Projection viewport = this.viewport;
		GLES20.glViewport(0, 0, viewport.getWidth(), viewport.getHeight());
		GLES20.glDisable(3089);
		this.targetCanvas.use();
	}
	
	public final boolean drawWindow(final ShaderProgram targetCanvas, final boolean front)
	{
		if (!this.root.isShown())
		{
			return false;
		}
		if (this.needsRedraw)
		{
			return false;
		}
		final DirtyRegion clipState = this.clipState;
		final Rect clipRect = (Rect)clipState.bounds;
		if (!this.hasPendingDraw && clipRect.isEmpty())
		{
			return false;
		}
		// The result is true only when GL state was changed here, by a scissor box or by
		// re-activating the shader; render() uses it to rebind its target before the next child
		// draws.
		boolean changed;
		if (!this.hasPendingDraw && this.viewport instanceof OrthoProjection)
		{
			GLES20.glScissor(clipRect.left, clipRect.top, clipRect.width(), clipRect.height());
			changed = true;
		}
		else
		{
			changed = false;
		}
		final boolean rotated180 = AppSupport.rotated180;
		// Re-activating the program is needed only when the global 180-degree flag differs from
		// the value the program last used.
		final boolean flipChanged = targetCanvas.upsideDown != rotated180;
		targetCanvas.upsideDown = rotated180;
		if (flipChanged)
		{
			targetCanvas.use();
			changed = true;
		}
		this.fbo.begin();
		final VrScene context = this.context;
		// In VR mode the texture is drawn with the frustum and the eye's matrices: the front uses
		// the left and overlay matrices, the back the right and default ones.
		if (context.isVrMode)
		{
			GLES20.glTexParameterf(3553, 10241, 9729.0f);
			GLES20.glTexParameterf(3553, 10240, 9729.0f);
			final QuadMesh frustum = this.viewport.getFrustum();
			MultiRoleHolder eyeMatrix;
			MultiRoleHolder overlayMatrix;
			if (front)
			{
				eyeMatrix = this.viewport.getLeftMatrix();
				overlayMatrix = this.viewport.getOverlayMatrix();
			}
			else
			{
				eyeMatrix = this.viewport.getRightMatrix();
				overlayMatrix = this.viewport.getDefaultMatrix();
			}
			GlUtils.drawQuad(frustum, eyeMatrix, overlayMatrix, targetCanvas, true);
		}
		else
		{
			final QuadMesh frustum = this.viewport.getFrustum();
			final MultiRoleHolder stagingBuffer = this.stagingBuffer;
			// Each of the four frustum corners is stored as x, y, z with w set to 1, so the left
			// matrix can transform them as 4-vectors in place.
			final float[] corners = (float[])stagingBuffer.k;
			final float[] positionData = frustum.verticesdata;
			corners[0] = positionData[0];
			corners[1] = positionData[1];
			corners[2] = positionData[2];
			corners[3] = 1.0f;
			corners[4] = positionData[3];
			corners[5] = positionData[4];
			corners[6] = positionData[5];
			corners[7] = 1.0f;
			corners[8] = positionData[6];
			corners[9] = positionData[7];
			corners[10] = positionData[8];
			corners[11] = 1.0f;
			corners[12] = positionData[9];
			corners[13] = positionData[10];
			corners[14] = positionData[11];
			corners[15] = 1.0f;
			this.viewport.getLeftMatrix().multiply(stagingBuffer, stagingBuffer);
			// Perspective divide of the four transformed corners.
			final float[] projected = (float[])stagingBuffer.k;
			final float rawX0 = projected[0];
			final float w0 = projected[3];
			final float ndcX0 = rawX0 / w0;
			projected[0] = ndcX0;
			final float ndcY0 = projected[1] / w0;
			projected[1] = ndcY0;
			projected[2] /= w0;
			final float rawX1 = projected[4];
			final float w1 = projected[7];
			projected[4] = rawX1 / w1;
			projected[5] /= w1;
			projected[6] /= w1;
			final float rawX2 = projected[8];
			final float w2 = projected[11];
			projected[8] = rawX2 / w2;
			projected[9] /= w2;
			projected[10] /= w2;
			final float rawX3 = projected[12];
			final float w3 = projected[15];
			projected[12] = rawX3 / w3;
			projected[13] /= w3;
			projected[14] /= w3;
			projected[15] = 1.0f;
			projected[11] = 1.0f;
			projected[7] = 1.0f;
			projected[3] = 1.0f;
			// The corners are replaced by an axis-aligned rectangle anchored at corner 0,
			// (2w+0.5)/eyeWidth wide and (2h+0.5)/screenHeight tall in normalized units. With a
			// 400-wide view and an eye width of 800, the right edge lies 800.5/800, about 1.0006,
			// to the right of x0.
			projected[4] = ndcX0;
			projected[13] = ndcY0;
			projected[8] = projected[12] = ndcX0 + (this.viewport.getWidth() * 2 + 0.5f) / context.getEyeWidth();
			projected[5] = projected[9] = projected[1] - (this.viewport.getHeight() * 2 + 0.5f) / this.context.screenHeight;
			final QuadMesh source = this.viewport.getFrustum();
			final QuadMesh mvpMatrix = this.mvpMatrix;
			// The mesh is copied from the frustum so that its texture coordinates match, then its
			// positions are replaced by the rectangle; every w is already 1, so the divisions
			// below leave the values unchanged.
			mvpMatrix.width = source.width;
			mvpMatrix.height = source.height;
			final float[] targetPositions = mvpMatrix.verticesdata;
			System.arraycopy(source.verticesdata, 0, targetPositions, 0, targetPositions.length);
			final float[] texCoordData = mvpMatrix.texCoordsData;
			System.arraycopy(source.texCoordsData, 0, texCoordData, 0, texCoordData.length);
			final float[] flippedTexCoordData = mvpMatrix.flippedTexCoordsData;
			System.arraycopy(source.flippedTexCoordsData, 0, flippedTexCoordData, 0, flippedTexCoordData.length);
			final FloatBuffer positionBuffer = mvpMatrix.vertices;
			((Buffer)positionBuffer).clear();
			positionBuffer.put(targetPositions);
			((Buffer)positionBuffer).position(0);
			final FloatBuffer texCoordBuffer = mvpMatrix.texCoords;
			((Buffer)texCoordBuffer).clear();
			texCoordBuffer.put(texCoordData);
			((Buffer)texCoordBuffer).position(0);
			final FloatBuffer flippedTexCoordBuffer = mvpMatrix.flippedTexCoords;
			((Buffer)flippedTexCoordBuffer).clear();
			flippedTexCoordBuffer.put(flippedTexCoordData);
			((Buffer)flippedTexCoordBuffer).position(0);
			final float[] transformed = (float[])stagingBuffer.k;
			final float tx0 = transformed[0];
			final float tw0 = transformed[3];
			targetPositions[0] = tx0 / tw0;
			targetPositions[1] = transformed[1] / tw0;
			targetPositions[2] = transformed[2] / tw0;
			final float tx1 = transformed[4];
			final float tw1 = transformed[7];
			targetPositions[3] = tx1 / tw1;
			targetPositions[4] = transformed[5] / tw1;
			targetPositions[5] = transformed[6] / tw1;
			final float tx2 = transformed[8];
			final float tw2 = transformed[11];
			targetPositions[6] = tx2 / tw2;
			targetPositions[7] = transformed[9] / tw2;
			targetPositions[8] = transformed[10] / tw2;
			final float tx3 = transformed[12];
			final float tw3 = transformed[15];
			targetPositions[9] = tx3 / tw3;
			targetPositions[10] = transformed[13] / tw3;
			targetPositions[11] = transformed[14] / tw3;
			((Buffer)positionBuffer).clear();
			positionBuffer.put(targetPositions);
			((Buffer)positionBuffer).position(0);
			// The flat path sets texture filter values that differ from the VR path's, then draws
			// with the default and overlay matrices.
			GLES20.glTexParameterf(3553, 10241, 9728.0f);
			GLES20.glTexParameterf(3553, 10240, 9728.0f);
			GlUtils.drawQuad(mvpMatrix, this.defaultClip, this.viewport.getOverlayMatrix(), targetCanvas, true);
		}
		((Rect)clipState.bounds).setEmpty();
		return changed;
	}
	
	@Override
	public final void appendChild(final Component component)
	{
		// Only RenderableWindow children are accepted, since render() casts every child to call
		// filter, render, getBounds and drawBack; any other component throws.
		if (component instanceof RenderableWindow)
		{
			this.root.addChild(component, true);
			return;
		}
		throw new RuntimeException("FrameBufferedWindow can only have BufferableWindow(s) as children");
	}
	
	@Override
	public final void removeChild(final Component component)
	{
		this.root.removeChild(component);
	}
	
	@Override
	public final boolean drawBack(final ShaderProgram shaderProgram)
	{
		return this.drawWindow(shaderProgram, false);
	}
	
	@Override
	public final boolean drawFront(final ShaderProgram shaderProgram)
	{
		return this.drawWindow(shaderProgram, true);
	}
	
	@Override
	public final void fireCallback()
	{
		this.root.fireCallback();
		// Root callbacks fire first, then a task is queued on the scene, and then the input
		// handler, if one is set, is told of the exit.
		this.context.queueEvent(new MultiRoleTask(this, 23));
		final SurfaceListener inputHandler = this.inputHandler;
		if (inputHandler != null)
		{
			inputHandler.onExit();
		}
	}
	
	@Override
	public final Rect getBounds()
	{
		return (Rect)this.clipState.bounds;
	}
	
	@Override
	public final List getChildren()
	{
		return this.root.children;
	}
	
	@Override
	public final Component getFirstChild()
	{
		return this.root.focusedChild;
	}
	
	@Override
	public final WindowGroup getParent()
	{
		return this.parent;
	}
	
	@Override
	public final int getSlotCount()
	{
		return this.root.focusedChild.getSlotCount();
	}
	
	@Override
	public final Projection getView()
	{
		return this.viewport;
	}
	
	@Override
	public final boolean isClickable()
	{
		return this.root.touchable;
	}
	
	@Override
	public final boolean isShown()
	{
		return this.root.isShown();
	}
	
	@Override
	public final boolean onMotionEvent(final KeyEventHolder keyEventHolder)
	{
		final SurfaceListener inputHandler = this.inputHandler;
		boolean onPointer;
		if (inputHandler != null)
		{
			onPointer = inputHandler.onKeyEvent(keyEventHolder);
		}
		else
		{
			onPointer = false;
		}
		// The root sees the event only when there is no handler or the handler returns false.
		return onPointer || this.root.onMotionEvent(keyEventHolder);
	}
	
	@Override
	public final void onAttach()
	{
		this.root.onAttach();
	}
	
	@Override
	public final boolean onPointer(final CursorMotionState cursorMotionState)
	{
		final int buttonState = cursorMotionState.buttonState;
		// A state of 0, or one that differs from lastPointerId, counts as a new pointer. For
		// example, a press with state 1 that the root accepts sets lastPointerId to 1, so later
		// events with state 1 reach the root even outside the viewport.
		final boolean newPointer = buttonState == 0 || buttonState != this.lastPointerId;
		final CursorState pointer = this.context.inputController.screenBounds;
		final PerspectiveProjection activeProjection = pointer == null ? null : pointer.source;
		// Bounds are skipped for a captured pointer and for events aimed at this projection.
		final boolean checkBounds = activeProjection == this.viewport ? false : newPointer;
		final Coordinates coordinates = cursorMotionState.coordinates;
		if (checkBounds && !this.viewport.contains(coordinates))
		{
			return false;
		}
		final Point2F tempRegion = this.tempRegion;
		// The converted point goes into the shared tempRegion and is swapped into the event only
		// for the root call; the original coordinates are restored before returning, so callers
		// keep their own space.
		this.viewport.convert(coordinates, tempRegion);
		cursorMotionState.coordinates = tempRegion;
		final boolean onPointer = this.root.onPointer(cursorMotionState);
		if (buttonState != 0 && onPointer)
		{
			this.lastPointerId = buttonState;
		}
		cursorMotionState.coordinates = coordinates;
		return onPointer;
	}
	
	@Override
	public final boolean filter(final MultiRoleHolder region)
	{
		return this.clipState.filter(region);
	}
	
	@Override
	public final boolean render()
	{
		if (!this.root.isShown())
		{
			return false;
		}
		final ShaderProgram targetCanvas = this.targetCanvas;
		if (targetCanvas == null)
		{
			return false;
		}
		final Projection viewport = this.viewport;
		final int width = viewport.getWidth();
		final int height = viewport.getHeight();
		final OffscreenTarget fbo = this.fbo;
		// Comparing with the live projection size catches resizes: the texture storage is
		// reallocated empty at the new size, and the whole area is marked dirty.
		final boolean resized = fbo.width != width || fbo.height != height;
		final Rect dirtyRect = this.dirtyRect;
		if (resized)
		{
			fbo.width = width;
			fbo.height = height;
			final int textureId = fbo.textureId;
			final ArrayList textures = GlUtils.textures;
			GLES20.glBindTexture(3553, textureId);
			GLES20.glTexImage2D(3553, 0, 6408, width, height, 0, 6408, 5121, (Buffer)null);
			dirtyRect.set(0, 0, width, height);
			this.root.resize(width, height);
			this.needsRedraw = true;
		}
		final List children = this.root.children;
		final int count = children.size();
		// The region is rebuilt on each pass, and only a resize seeds it with the full rectangle
		// before the children's filter calls.
		this.tmpArray.releaseAll();
		final MultiRoleHolder clipRegion = this.clipRegion;
		if (resized)
		{
			clipRegion.add(dirtyRect);
		}
		// A child that changes the shared region restarts the pass from the topmost child.
		int i = count - 1;
		// Setting i to count makes the decrement restart at the topmost child, so the loop ends
		// only after a full top-to-bottom pass in which no filter returns true. With three
		// children, if child 1 returns true the scan resumes at child 2.
		while (i > -1)
		{
			if (((RenderableWindow)children.get(i)).filter(clipRegion))
			{
				i = count;
			}
			--i;
		}
		final Iterator iterator = children.iterator();
		while (iterator.hasNext())
		{
			((RenderableWindow)iterator.next()).render();
		}
		final Rect tmpRect = this.tmpRect;
		tmpRect.setEmpty();
		this.bindTarget();
		// The framebuffer is cleared to transparent only after a resize, a release or at
		// construction; otherwise its earlier contents stay under the children.
		if (this.needsRedraw)
		{
			GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
			GLES20.glClear(16384);
		}
		final Iterator drawIterator = children.iterator();
		boolean rebind = false;
		while (drawIterator.hasNext())
		{
			if (rebind)
			{
				this.bindTarget();
			}
			final RenderableWindow renderableWindow = (RenderableWindow)drawIterator.next();
			tmpRect.union(renderableWindow.getBounds());
			// A true result means the child changed GL state, so the target is bound again before
			// the next child draws.
			rebind = renderableWindow.drawBack(targetCanvas);
		}
		targetCanvas.disableAttribs();
		this.needsRedraw = false;
		return true;
	}
	
	@Override
	public final void release()
	{
		// Allocates the framebuffer again and forces both a full clear and a dirty clip state on
		// the next pass, then releases the root.
		this.fbo.allocate();
		this.needsRedraw = true;
		this.clipState.dirty = true;
		this.root.release();
	}
	
	@Override
	public final void resize(final int width, final int height)
	{
		final Projection viewport = this.viewport;
		// The root is sized from the projection's reported size after setTargetSize rather than
		// from the arguments; the framebuffer catches up on the next render().
		viewport.setTargetSize(width, height);
		this.root.resize(viewport.getWidth(), viewport.getHeight());
	}
	
	@Override
	public final void setCallback(final SurfaceListener inputHandler)
	{
		this.inputHandler = inputHandler;
	}
	
	@Override
	public final void setParent(final WindowGroup parent)
	{
		this.parent = parent;
	}
	
	@Override
	public final void setVisible(final boolean visible)
	{
		this.root.setVisible(visible);
	}
	
	@Override
	public final void update()
	{
		this.root.update();
	}
}

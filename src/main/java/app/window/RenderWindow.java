/*
 * Draws a ContentSource as a stereo layer through a PerspectiveProjection. drawBack and drawFront
 * size the projection to the content and draw one eye each when drawLeft or drawRight allow it.
 * drawEye builds the eye matrix with the shared target yaw and pitch zeroed under
 * PerspectiveProjection.lock, restores them, then binds the content and draws. computeOffsets
 * turns a yaw and pitch velocity into pixel positions for the current view size.
 */
package app.window;

import app.content.ContentSource;
import app.download.VrScene;
import app.projection.LatLong;
import app.projection.PerspectiveProjection;
import app.projection.Rotation3D;
import app.touch.GlUtils;
import app.touch.ShaderProgram;

public class RenderWindow extends BaseComponent implements CursorComponent {
	/**
	 * Pixel positions within viewWidth × viewHeight, written only by computeOffsets.
	 */
	public float centerX, centerY, skewX, skewY;
	public final PerspectiveProjection projection;
	public final Rotation3D direction = new Rotation3D();
	public boolean drawLeft = true;
	public boolean drawRight = true;
	public int viewWidth;
	public int viewHeight;
	public final LatLong directionAngles = new LatLong();
	public ContentSource content;
	
	public RenderWindow(VrScene scene, ContentSource contentSource) {
		content = contentSource;
		projection = new PerspectiveProjection(scene, 0.0F, 0.0F, 0, 0);
	}
	
	@Override
	public final boolean drawBack(ShaderProgram r) {
		if (!isShown()) {
			return false;
		}
		int width = content.getWidth();
		int height = content.getHeight();
		projection.setSize(width, height);
		if (drawLeft) {
			return drawEye(r, false);
		}
		return false;
	}
	
	@Override
	public final boolean drawFront(ShaderProgram r) {
		if (!isShown()) {
			return false;
		}
		int width = content.getWidth();
		int height = content.getHeight();
		projection.setSize(width, height);
		if (drawRight) {
			return drawEye(r, true);
		}
		return false;
	}
	
	public boolean drawEye(ShaderProgram r, boolean right) {
		final PerspectiveProjection rend = projection;
		androidx.fragment.app.MultiRoleHolder eyeMatrix;
		// The eye matrix is computed without the pending head rotation
		synchronized (PerspectiveProjection.lock) {
			final float yaw = PerspectiveProjection.targetYaw;
			final float pitch = PerspectiveProjection.targetPitch;
			PerspectiveProjection.targetPitch = 0;
			PerspectiveProjection.targetYaw = 0;
			if (right) {
				rend.updateMatrices();
				eyeMatrix = rend.leftMatrix;
			} else {
				rend.updateMatrices();
				eyeMatrix = rend.rightMatrix;
			}
			PerspectiveProjection.targetYaw = yaw;
			PerspectiveProjection.targetPitch = pitch;
		}
		content.bind();
		androidx.fragment.app.MultiRoleHolder layer;
		if (right) {
			layer = rend.host.leftLayer;
		} else {
			layer = rend.host.rightLayer;
		}
		GlUtils.drawQuad(rend.frustumParams, eyeMatrix, layer, r, true);
		return false;
	}
	
	/**
	 * Rotates the forward vector (0, 0, 1) by the velocity angles, converted from degrees to
	 * radians, projects it by dividing by z, and maps the result from −1..1 to 0..view size.
	 * Example: zero velocity gives centerX = viewWidth / 2, and a yaw velocity equal to
	 * getMaxYaw() gives skewX = 0.
	 */
	public final void computeOffsets(float yaw, float pitch) {
		projection.setVelocity(yaw, pitch);
		final float velocityYaw = projection.velocityYaw;
		final float velocityPitch = projection.velocityPitch;
		direction.x = 0;
		direction.y = 0;
		direction.z = 1;
		direction.rotateX(velocityPitch * 0.017453292f);
		direction.rotateY(0.017453292f * velocityYaw);
		final float scale = PerspectiveProjection.focalScale / direction.z;
		final float projectedX = direction.x * scale;
		final float projectedY = direction.y * scale;
		centerX = (projectedX + 1) / 2 * viewWidth;
		centerY = (projectedY + 1) / 2 * viewHeight;
		skewX = -velocityYaw / PerspectiveProjection.getMaxYaw();
		final float normalizedPitch = velocityPitch / PerspectiveProjection.getMaxPitch(velocityYaw);
		skewX = (skewX + 1) / 2 * viewWidth;
		skewY = (normalizedPitch + 1) / 2 * viewHeight;
	}

	@Override
	public final void release() {
		content.release();
	}
	
	@Override
	public void resize(int width, int height) {
		viewWidth = width;
		viewHeight = height;
		projection.setTargetSize(width, height);
	}
	
	@Override
	public final int getSlotCount() {
		return 0;
	}
}

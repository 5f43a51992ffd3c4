/*
 * Tracks how much of one window must be redrawn. On each pass filter compares the window's current
 * place with last. A change, the dirty flag or an active provider adds both rectangles to the
 * shared region; otherwise only the part the region already covers goes into bounds. bounds grows
 * by union over passes until the window empties it.
 */
package app.region;

import android.graphics.Rect;

import androidx.fragment.app.MultiRoleHolder;

import app.download.BoundsProvider;
import app.projection.OrthoProjection;
import app.projection.Projection;

/**
 * The part of one window that must be drawn again. filter runs once per render pass, top child
 * first, against the region shared by the window's siblings; bounds is emptied by the window
 * after it draws.
 */
public final class DirtyRegion {
	public final BoundsProvider provider;
	public final Projection projection;
	public Rect bounds = new Rect();
	/**
	 * Set when the whole window must be drawn again, for example after the GL context was lost.
	 */
	public boolean dirty = true;
	/**
	 * The place recorded by the previous filter call; it starts empty.
	 */
	public final Rect last = new Rect();
	public final Rect current = new Rect();
	public final Rect clip = new Rect();

	public DirtyRegion(final BoundsProvider provider, final Projection projection) {
		this.provider = provider;
		this.projection = projection;
	}

	/**
	 * The window's place on its target: the offset box of a flat projection, the whole target
	 * otherwise.
	 */
	public final void place(final Rect out) {
		final Projection projection = this.projection;
		if (projection instanceof OrthoProjection) {
			final OrthoProjection ortho = (OrthoProjection) projection;
			out.set(ortho.offsetX, ortho.offsetY, ortho.offsetX + ortho.width, ortho.offsetY + ortho.height);
		} else {
			out.set(0, 0, projection.getTargetWidth(), projection.getTargetHeight());
		}
	}

	public final boolean covers(final MultiRoleHolder region, final Rect rect) {
		// An empty rectangle counts as covered, so a hidden window's empty place never forces
		// another pass on its own.
		if (rect.isEmpty()) {
			return true;
		}
		final Rect clip = this.clip;
		clip.set(rect);
		region.clip(clip);
		return clip.equals(rect);
	}

	/**
	 * A window that moved, changed size, changed its content or was hidden adds its old and new
	 * place to the region, and redraws all of it; returns true when that grew the region, so the
	 * caller asks the windows above again. Otherwise the window redraws what the region covers of
	 * it.
	 */
	public final boolean filter(final MultiRoleHolder region) {
		final Rect current = this.current;
		if (provider.isEnabled()) {
			place(current);
		} else {
			// A disabled window gets an empty place, which differs from a non-empty last place and
			// so takes the changed branch once.
			current.setEmpty();
		}
		final Rect last = this.last;
		if (dirty || provider.isActive() || !current.equals(last)) {
			dirty = false;
			// Coverage is tested before the rectangles are added, because after adding them the
			// test would compare the region against rectangles it had just received.
			final boolean covered = covers(region, last) && covers(region, current);
			region.add(last);
			region.add(current);
			last.set(current);
			bounds.union(current);
			// For example, a window that moves onto an area the region did not hold returns true,
			// while a move inside an area already held returns false.
			return !covered;
		}
		final Rect clip = this.clip;
		clip.set(current);
		region.clip(clip);
		// Only the overlap goes into bounds: a 100x100 window under a 50x100 dirty strip redraws
		// just that strip.
		bounds.union(clip);
		return false;
	}
}

/*
 * Holds a list of child components and sends visibility, size, attach, update and release calls to
 * all of them. Pointer events are routed with hit order taken from the end of the list. A press
 * that a child accepts captures later events with the same button state into that child. The
 * innermost focused component below it sets the host's pointer slot count. Removal is queued on
 * the host, while fireCallback releases every child and empties the list before telling the
 * listener.
 */
package app.window;

import app.download.VrScene;
import app.input.CursorMotionState;
import app.input.KeyEventHolder;
import app.projection.Point2F;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Container whose later children sit on top: pointer and motion events are offered from the last
 * child to the first, and the first child that takes one stops the search.
 */
public abstract class BaseWindowGroup implements WindowGroup {
	/**
	 * Each list call is synchronized, but the index loops below are not atomic as a whole;
	 * fireCallback clears the list while holding the host lock.
	 */
	public final List children = Collections.synchronizedList(new ArrayList());
	/**
	 * Set by the containing group through setParent; addChild sets it on each new child in the
	 * same way.
	 */
	public WindowGroup parent;
	/**
	 * visible is the group's own flag, and enabled is what a parent sets through setVisible.
	 * touchable gates onPointer and is what isClickable reports.
	 */
	public boolean visible = true, enabled = true, touchable = true;
	/**
	 * Both stay at 1 until the first resize; addChild passes the current values to each new child.
	 */
	public int width = 1, height = 1;
	public final VrScene host;
	/**
	 * Listener that fireCallback tells through onExit once every child is gone; set with
	 * setCallback.
	 */
	public SurfaceListener inputHandler;
	/**
	 * Button state of the press that owns the capture; 0 means no capture is active.
	 */
	public int pressedState;
	/**
	 * focusedChild is the direct child that last took the pointer. pendingChild is the innermost
	 * non-group component below it, and it receives tempEvent when focus leaves.
	 */
	public Component focusedChild, pendingChild;
	public final CursorMotionState tempEvent;
	
	public BaseWindowGroup(VrScene controller) {
		this.host = controller;
		// Event far outside every window, sent to a child that loses the pointer
		this.tempEvent = new CursorMotionState(new Point2F(1E4F, 1E4F));
		// Action 8 is the value AndroidViewWindow.onPointer records as the last hover event; the
		// same event object is reused for every hand-off.
		tempEvent.action = 8;
		tempEvent.toolMode = 1;
		// Timestamps are in milliseconds and are set only once, here.
		long l = System.nanoTime() / 1000000;
		tempEvent.eventTime = l;
		tempEvent.startTime = l;
	}

	@Override
	public final void setCallback(SurfaceListener callback) {
		inputHandler = callback;
	}
	
	/**
	 * Every child gets the group's combined state, not its own flag. An exception from one child
	 * is swallowed so the remaining children are still updated.
	 */
	private void propagateVisibility() {
		boolean b = isShown();
		for (int i = 0; i < children.size(); i++) {
			try {
				((Component) children.get(i)).setVisible(b);
			} catch (final Exception e) {}
		}
	}
	
	/**
	 * With append false the child goes to index 0, the bottom, so it is asked last for pointer
	 * events. The child always takes the group's current size.
	 */
	public final void addChild(final Component object, final boolean append) {
		if (append) {
			children.add(object);
		} else {
			children.add(0, object);
		}
		object.setParent(this);
		object.resize(width, height);
		host.requestRender();
	}

	public final void setOwnVisibility(final boolean b) {
		// Compares the old combined state with the new flag before assigning it, so children are
		// only touched when that comparison differs.
		boolean shown = isShown() != b;
		visible = b;
		if (shown) {
			propagateVisibility();
		}
	}
	
	@Override
	public final void release() {
		// Release runs from first to last, unlike fireCallback, which runs in reverse.
		for (int i = 0; i < children.size(); i++) {
			((Component) children.get(i)).release();
		}
	}
	
	@Override
	public final boolean onMotionEvent(final KeyEventHolder keyEvent) {
		// The last child is asked first, so the topmost one gets the first chance, and the first
		// true ends the search.
		for (int i = children.size() - 1; i > -1; i--) {
			 if (((Component)children.get(i)).onMotionEvent(keyEvent)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public final void resize(final int width, final int height) {
		this.width = width;
		this.height = height;
		// Every child gets the group's full size with no offset; the count is read once before the
		// loop.
		for (int i = 0, l = children.size(); i < l; i++) {
			((Component) children.get(i)).resize(width, height);
		}
	}
	
	@Override
	public final void onAttach() {
		for (int i = 0; i < children.size(); i++) {
			((Component) children.get(i)).onAttach();
		}
	}
	
	@Override
	public final WindowGroup getParent() {
		return parent;
	}
	
	/**
	 * The parent link is cleared at once; the DeferredRemoval job is handed to
	 * host.queueEvent.
	 */
	@Override
	public final void removeChild(final Component child) {
		child.setParent(null);
		host.queueEvent(new DeferredRemoval(this, child, 0));
	}
	
	/**
	 * Reads pendingChild, which is set only after a child has accepted a pointer event.
	 */
	@Override
	public final int getSlotCount() {
		return pendingChild.getSlotCount();
	}

	@Override
	public final void appendChild(final Component child) {
		addChild(child, true);
	}
	
	@Override
	public final Component getFirstChild() {
		// Returns the focused child rather than index 0, which the descent in onPointer relies on.
		return focusedChild;
	}
	
	@Override
	public final List getChildren() {
		return children;
	}
	
	/**
	 * A buttonState of -1 is ignored. While the same nonzero button state as the press continues,
	 * events go to focusedChild wherever the pointer is; action 5 or 7 ends that capture.
	 */
	@Override
	public boolean onPointer(final CursorMotionState r) {
		if (!touchable) {
			return false;
		}
		final int i = r.buttonState;
		if (i == -1) {
			return false;
		}
		// For example, a press with buttonState 1 taken by the child at index 2 sets pressedState
		// to 1. Later events with state 1 go straight to that child even outside it. One with
		// action 5 or 7 still reaches the child but clears pressedState.
		if (i != 0 && i == pressedState) {
			final int action = r.action;
			if (action == 5 || action == 7) {
				pressedState = 0;
			}
			return focusedChild.onPointer(r);
		}
		for (int index = children.size() - 1; index > -1; index--) {
			final Component object = (Component) children.get(index);
			if (object != null && object.onPointer(r)) {
				// When a different child takes the pointer, the previous innermost target gets the
				// far-away event before it is forgotten.
				if (focusedChild != object) {
					final Component previous = pendingChild;
					if (previous != null) {
						previous.onPointer(tempEvent);
						pendingChild = null;
					}
				}
				// Button state 0 during a capture is consumed but does not move focus.
				if (i != 0 || pressedState == 0) {
					pressedState = i;
					focusedChild = object;
					pendingChild = object;
					// Descend to the innermost focused component
					Component target;
					// Each nested group's getFirstChild gives its focusedChild, so the loop
					// follows focus down until it reaches a component that is not a group.
					while (true) {
						target = pendingChild;
						if (!(target instanceof WindowGroup)) {
							break;
						}
						pendingChild = ((WindowGroup) target).getFirstChild();
					}

					// The cursor slot count comes from the innermost component, not from this
					// group.
					host.inputController.pointerController.pointerState = target.getSlotCount();
					return true;
				}
				return true;
			}
		}
		
		// No child accepted the event, so the last innermost target gets the far-away event and is
		// dropped.
		final Component previous = pendingChild;
		if (previous != null) {
			previous.onPointer(tempEvent);
			pendingChild = null;
		}
		return false;
	}
	
	@Override
	public final void setVisible(final boolean b) {
		// Changes enabled, not visible; isShown needs both to be true.
		boolean shown = isShown() != b;
		enabled = b;
		if (shown) {
			propagateVisibility();
		}
	}
	
	@Override
	public final boolean isShown() {
		return enabled && visible;
	}

	@Override
	public final void update() {
		for (int i = 0; i < children.size(); i++) {
			((Component) children.get(i)).update();
		}
	}
	
	@Override
	public final void setParent(final WindowGroup viewGroup) {
		parent = viewGroup;
	}
	
	@Override
	public final boolean isClickable() {
		return touchable;
	}
	
	/**
	 * Children are released from last to first, then the list is emptied under the host lock, and
	 * only then is the listener told.
	 */
	@Override
	public final void fireCallback() {
		for (int i = children.size() - 1; i > -1; i--) {
			final Component object = (Component) children.get(i);
			object.fireCallback();
		}
		synchronized (host) {
			children.clear();
		}
		final SurfaceListener listener = inputHandler;
		if (listener != null) {
			listener.onExit();
		}
	}
}

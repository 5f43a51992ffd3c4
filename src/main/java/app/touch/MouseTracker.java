package app.touch;

import android.content.Context;
import android.hardware.input.InputManager;
import android.view.InputDevice;
import android.view.MotionEvent;

import app.download.DeployHandler;
import app.input.ButtonTracker;

import com.garsanix.vr_desktop.LaunchActivity;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Tracks mouse devices and queues pointer samples.
 * */
public final class MouseTracker
{
	/**
	 * Static, so it is shared by all trackers and the device watcher. Entries are never removed,
	 * only marked disconnected.
	 */
	public static final ArrayList<DeviceState> devices = new ArrayList<>();
	public final ButtonTracker listener;
	public boolean captured;
	public float lastX = -1;
	public final InputManager inputManager;
	/** Used to schedule the dispatch of queued samples */
	public final FrameDispatcher dispatcher;
	/** Queued pointer samples */
	public final LinkedList<PointerSample> queue = new LinkedList<>();
	public final androidx.lifecycle.MultiRoleTask dispatchTask = new androidx.lifecycle.MultiRoleTask(
			MouseTracker.this,
			2
	);

	/**
	 * Linear search by id. An unknown id is appended, so each id appears at most once.
	 */
	public static DeviceState getOrCreateDevice(int id)
	{
		DeviceState rval = null;
		for (DeviceState state : devices) {
			if (state.deviceId == id) {
				rval = state;
				break;
			}
		}
		if (rval == null) {
			rval = new DeviceState(id);
			devices.add(rval);
		}
		return rval;
	}

	public static DeviceState findDevice(int id)
	 {
		DeviceState rval = null;
		for (DeviceState state : devices) {
			if (state.deviceId == id) {
				rval = state;
				break;
			}
		}
		return rval;
	}

	/**
	 * Registers the device of a mouse-like event.
	 *
	 * @return true if the event comes from a registered or mouse-like device
	 */
	public static boolean isMouseEvent(MotionEvent event)
	{
		// Either the absolute or the relative mouse source marks the event as coming from a mouse.
		boolean hoverElseTouch = ((event.getSource() & InputDevice.SOURCE_MOUSE)
				== InputDevice.SOURCE_MOUSE) ||
				((event.getSource() & InputDevice.SOURCE_MOUSE_RELATIVE) == InputDevice.SOURCE_MOUSE_RELATIVE);
		// Hover moves not coming from a stylus also count:
		if (!hoverElseTouch && event.getAction() == MotionEvent.ACTION_HOVER_MOVE &&
				(event.getSource() & InputDevice.SOURCE_STYLUS) != InputDevice.SOURCE_STYLUS) {
			hoverElseTouch = true;
		}
		final int deviceId = event.getDeviceId();
		boolean isMouse;
		if (hoverElseTouch) {
			getOrCreateDevice(deviceId);
			isMouse = true;
		} else {
			// Other events still count when their device was registered earlier, for example
			// through a hover move.
			isMouse = findDevice(deviceId) != null;
		}
		return isMouse;
	}

	public MouseTracker(
			LaunchActivity activity,
			DeployHandler handler,
			ButtonTracker listener
	) {
		this.listener = listener;
		// The deploy handler serves as the frame dispatcher; its handler also receives device
		// callbacks.
		this.dispatcher = handler;
		inputManager = (InputManager) activity.getSystemService(Context.INPUT_SERVICE);
		inputManager.getInputDevice(0);
		InputDeviceWatcher inputListener = new InputDeviceWatcher(
				MouseTracker.this,
				listener
		);
		inputManager.registerInputDeviceListener(
				inputListener,
				handler.handler
		);
	}

	/** Queues a sample; the first queued one schedules a dispatch. */
	public final void enqueueEvent(PointerSample sample)
	{
		synchronized (queue) {
			queue.add(sample);
			final int size = queue.size();
			// Only the first sample into an empty queue schedules a dispatch. Later samples rely
			// on that pending dispatch emptying the queue.
			if (size == 1) {
				dispatcher.schedule("dispatch mouse queued event",dispatchTask);
			}
		}
	}

	/** @return the button's new state */
	public final boolean setButton(
			boolean held,
			boolean pressed,
			boolean primary
	)
	{
		// No change: returns at once without touching the queue or the listener.
		if (held == pressed) {
			return held;
		}
		synchronized (queue) {
			// Samples queued in the old mode are dropped before switching.
			queue.clear();
		}
		if (pressed) {
			// 1 for the primary button, 2 for the secondary one.
			listener.press(primary ? 1 : 2);
		}
		else {
			listener.release(primary ? 1 : 2);
		}
		return pressed;
	}
}

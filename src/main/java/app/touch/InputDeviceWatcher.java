/*
 * Reacts to input devices coming and going. A newly added device whose sources include the mouse
 * flag gets a DeviceState, marked connected, in the static list in MouseTracker. A removed device
 * found in that list is marked disconnected but stays in the list. Changes are only logged.
 */
package app.touch;

import android.hardware.input.InputManager;
import android.view.InputDevice;

import app.input.ButtonTracker;

/** Tracks mouse devices being added or removed */
public final class InputDeviceWatcher implements InputManager.InputDeviceListener
{
	public final ButtonTracker listener;
	public final MouseTracker owner;

	public InputDeviceWatcher(MouseTracker owner,ButtonTracker listener)
	{
		this.owner = owner;
		this.listener = listener;
	}

	@Override
	public final void onInputDeviceAdded(int deviceId)
	{
		AppLog.error("sdf","Device added: "+deviceId);
		boolean mouse;
		try {
			// A null device or any failure in the lookup counts as not a mouse.
			int sources = owner.inputManager.getInputDevice(deviceId).getSources();
			mouse = (sources & InputDevice.SOURCE_MOUSE) == InputDevice.SOURCE_MOUSE;
		} catch (Exception ignored) {
			mouse = false;
		}
		if (mouse) {
			MouseTracker.getOrCreateDevice(deviceId).connected = true;
		}
	}

	@Override
	public final void onInputDeviceChanged(int i)
	{
		AppLog.error("sdf","Device changed: "+i);
	}

	@Override
	public final void onInputDeviceRemoved(int i)
	{
		AppLog.error("sdf","Device removed: "+i);
		DeviceState deviceState = MouseTracker.findDevice(i);
		if (deviceState != null) {
			deviceState.connected = false;
		}
	}
}

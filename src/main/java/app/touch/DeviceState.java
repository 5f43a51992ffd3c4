/*
 * Mutable record keyed by a fixed device id. Every flag starts false and is read and written
 * directly, with no checks or locking here.
 */
package app.touch;

/**
 * What is known about one pointing device, by its input device id: whether it is connected, and
 * which buttons and gestures it has reported, with and without pointer capture.
 */
public final class DeviceState {
	public final int deviceId;
	public boolean connected;
	public boolean initialized;
	public boolean extraButton;
	public boolean primaryHeld;
	public boolean secondaryHeld;
	public boolean gestureActive;
	public boolean capturedActive;
	public boolean capturedPressed;
	public boolean uncapturedActive;
	public boolean uncapturedPressed;

	public DeviceState(int deviceId)
	{
		this.deviceId = deviceId;
	}
}

/*
 * Base class for a textured desktop window that funnels key and pointer input into abstract slot
 * operations implemented by subclasses. Input threads call queueEvent, which records events into a
 * recycled list under the pendingEvents lock. processEvents copies them into a separate pool under
 * the same lock, clears the count, and dispatches them outside the lock by their resolved type.
 * After each event the host's cursor mode is brought back in line with the application's
 * fullscreen flag, and a timer turns on panning once the pointer keeps moving.
 */
package app.desktop.input;

import app.download.LoadingShader;
import app.download.VrScene;
import app.download.ViewPoseProvider;
import app.input.CursorMotionState;
import app.input.KeyEventHolder;
import app.input.TouchDispatcher;
import app.projection.OrthoProjection;
import app.projection.Projection;
import app.tasks.ToolModeResolver;
import app.touch.GlUtils;
import app.touch.SettingsStore;
import app.touch.ShaderProgram;
import app.transport.CctBackendTask;
import app.framebuffer.OffscreenTarget;
import app.window.TextureComponent;

import android.opengl.GLES20;
import android.view.InputDevice;
import android.view.KeyEvent;

import com.garsanix.vr_desktop.Applications.Linux.LinuxApplication;

import java.util.ArrayList;

public abstract class DesktopWindow extends TextureComponent {

	/**
	 * Last value seen per slot index, shared by every window because it is static; updateSlot
	 * grows it with zeros on demand.
	 */
	public static final ArrayList slotValues;

	public boolean isPanning;

	static {
		// True only when the text after the first hyphen of the build string equals "dev"; it
		// gates the scan code 45 remap in onMotionEvent.
		IS_DEV_BUILD = "1.9.4-nightly".split("-", 2)[1].equals("dev");
		slotValues = new ArrayList<>();
	}

	public final ModeCallback fullScreenListener;

	public final LinuxApplication app;
	public final VrScene host;
	public final ModeCallback pointerCaptureListener;

	public final TouchDispatcher inputRouter;
	/**
	 * Time in milliseconds after which sustained movement turns on panning; -1 means the timer is
	 * disarmed and the next large move arms it for one second.
	 */
	public long pendingToggleTime;
	public DesktopFrameSource frameSource;
	public static final boolean IS_DEV_BUILD;


	public int lastX;
	public int lastY;
	public boolean shiftHeld;
	public boolean keyAHeld;

	/**
	 * Producer-side queue whose entries are reused, so only the first eventCount entries are valid
	 * and the list may hold more stale objects.
	 */
	public final ArrayList pendingEvents;
	/**
	 * Consumer-side copies filled by processEvents, so dispatch can run without holding the
	 * pendingEvents lock.
	 */
	public final ArrayList eventPool;
	public int eventCount;
	public float pointerScaleX;
	public float pointerScaleY;
	public float scrollOffset;
	public float scrollDelta;
	public final ViewPoseProvider longPressDetector;
	public float verticalScrollFactor;
	public boolean scrollPending;
	public DesktopTask scrollFactorTask;
	public DesktopTask scrollResetTask;
	public DesktopTask scrollKickTask;
	public boolean redrawRequested;
	public boolean customRenderEnabled = true;
	public boolean resizable;


	public DesktopWindow(LinuxApplication linuxApplication, VrScene vrScene, OrthoProjection orthoProjection) {
		super(orthoProjection);
		this.pendingEvents = new ArrayList<InputEvent>();
		this.eventPool = new ArrayList<InputEvent>();
		this.verticalScrollFactor = SettingsStore.getFloat(
				"LinuxApplicationWindow verticalScrollFactor", 1.0F
		);
		this.longPressDetector = new ViewPoseProvider(new DesktopTask(this, 0));
		this.fullScreenListener = new ModeCallback(this, 0);
		this.pointerCaptureListener = new ModeCallback(this, 1);
		this.app = linuxApplication;
		this.host = vrScene;
		this.frameSource = null;
		this.inputRouter = new TouchDispatcher(vrScene, this, orthoProjection, new CctBackendTask(this, 16));
		// The pan timer starts armed ten seconds out, so sustained movement before then leaves
		// panning off unless something disarms the timer first.
		pendingToggleTime = System.currentTimeMillis() + 10_000L;
		SettingsStore.addListener("DesktopMode_Fullscreen", this.fullScreenListener);
		SettingsStore.addListener("Is pointer captured", this.pointerCaptureListener);
	}


	abstract public int getActiveSlot();

	abstract public int getActiveValue();

	abstract public void focusSlot(int slotIndex);

	abstract public void beginInput(int slotIndex, boolean released);

	abstract public void updateSlot();

	abstract public void refreshSlot(int dx, int dy, boolean isPan);

	abstract public void setSlotState(int slotIndex, boolean pressed);

	abstract public void releaseSlot(int slotIndex, int button, boolean pressed);

	abstract public int getPointerX();

	abstract public int getPointerY();

	abstract public void zoomSlot(int scrollAmount);

	@Override
	public boolean drawTexture(ShaderProgram shaderProgram, boolean bl) {
		if (customRenderEnabled) {
			LoadingShader p = host.loadingShader;
			// Shader time wraps every four seconds: when nanoTime reads 9.5 s the uniform is 1.5.
			float time = (float) ((System.nanoTime() / 1_000_000_000.0) % 4.0);
			float width = this.width;
			float height = this.height;
			p.use();
			GLES20.glUniform1f(p.timeLocation, time);
			GLES20.glUniform2f(p.resolutionLocation, width, height);
			Projection m = view;
			GlUtils.drawQuad(m.getFrustum(), m.getRightMatrix(), m.getDefaultMatrix(),
					p, false);
			p.disableAttribs();
			// Returns without the texture drawing in super while the custom animation is on.
			return true;
		}
		return super.drawTexture(shaderProgram, bl);
	}

	public final void processEvents() {
		int count;
		synchronized (this.pendingEvents) {
			// Grows the pool to at least as many objects as queued events; it never shrinks.
			int n_pools_req = this.eventCount - this.eventPool.size();
			for (int i = 0; i < n_pools_req; i++) {
				this.eventPool.add(new InputEvent(this));
			}

			count = this.eventCount;
			for (int n_events = count; n_events-- > 0; ) {
				InputEvent pooledEvent = (InputEvent) this.eventPool.get(n_events);
				InputEvent incomingEvent = (InputEvent) this.pendingEvents.get(n_events);
				pooledEvent.type = incomingEvent.type;
				pooledEvent.x = incomingEvent.x;
				pooledEvent.y = incomingEvent.y;
				pooledEvent.dx = incomingEvent.dx;
				pooledEvent.dy = incomingEvent.dy;
			}

			// Resetting the count lets queueEvent overwrite the same objects instead of allocating
			// new ones.
			this.eventCount = 0;
		}

		for (int i = 0; i < count; ++i) {
			InputEvent event = (InputEvent) this.eventPool.get(i);
			// Every InputEvent is created with this window as owner, so dw is this window.
			DesktopWindow dw = event.owner;
			switch (ToolModeResolver.resolve(event.type)) {
				case 0:
					updateSlot(dw, dw.getActiveSlot(), dw.getActiveValue());
					dw.setSlotState(event.x, true);
					break;
				case 1:
					dw.setSlotState(event.x, false);
					break;
				case 2:
					updateSlot(dw, dw.getActiveSlot(), dw.getActiveValue());
					// multiTouch is false only when tap-to-click is on and inputMode is not 2;
					// then movement always takes the absolute path.
					boolean multiTouch = !(dw.host.inputController.touchController.tapToClickEnabled && (dw.host.inputController.inputMode != 2));
					if (!dw.isPanning || !multiTouch) {
						dw.updateSlot();
						// Distance from the last recorded position: pointer at (106,108) with last
						// (100,100) gives exactly 10, which is not enough to touch the timer.
						float diffX = dw.getPointerX() - dw.lastX;
						float diffY = dw.getPointerY() - dw.lastY;
						float distance = (float) Math.sqrt(diffY * diffY + diffX * diffX);
						if (distance > 10) {
							// pointer moved noticeably: arm the timer, or switch to panning once it has run out
							long now = System.currentTimeMillis();
							if (dw.pendingToggleTime == -1) {
								dw.pendingToggleTime = now + 1000L;
							} else {
								dw.isPanning = now >= dw.pendingToggleTime;
							}
						}

						dw.refreshSlot(event.x, event.y, false);
					} else {
						// keep the larger of the queued and the measured movement
						int dx = event.x - dw.lastX;
						int dy = event.y - dw.lastY;
						// Only a same-sign measured delta replaces the queued one: queued dx 3
						// with measured 7 becomes 7, while measured -7 leaves 3.
						if (Math.signum(dx) == Math.signum(event.dx) && Math.abs(dx) > Math.abs(event.dx))
							event.dx = dx;
						if (Math.signum(dy) == Math.signum(event.dy) && Math.abs(dy) > Math.abs(event.dy))
							event.dy = dy;
						dw.refreshSlot(event.dx, event.dy, true);
					}
					// Both paths record the event position so the next event measures from it.
					dw.lastX = event.x;
					dw.lastY = event.y;
					break;
				case 3:
					dw.zoomSlot(event.x);

					break;
				case 4:
					dw.releaseSlot(event.x, event.y, true);
					break;
				case 5:
					dw.releaseSlot(event.x, event.y, false);
					break;
			}
			// Type 7 forces windowed mode and disarms panning whatever the fullscreen state.
			boolean forceWindowed = event.type == 7;
			if (forceWindowed) {
				dw.isPanning = false;
				dw.pendingToggleTime = -1L;
				dw.setWindowMode(true);
			} else {
				boolean isFullscreen = dw.app.frame.fullscreen;
				boolean windowedMode = dw.host.inputController.cursorMode != 3;
				// Fullscreen must pair with cursor mode 3; when the two disagree, panning is reset
				// and setWindowMode restores the pairing.
				if (windowedMode == isFullscreen) {
					dw.isPanning = false;
					dw.pendingToggleTime = -1L;
					dw.setWindowMode(!isFullscreen);
				}
			}

		}

	}

	/**
	 * prevSlot is the index into slotValues and newSlot the value to store; on a change the new
	 * value gets beginInput true, the old one beginInput false, then focus moves and the store is
	 * updated.
	 */
	public static void updateSlot(DesktopWindow window, int prevSlot, int newSlot) {
		// Pads with zeros: index 2 on an empty list adds three entries.
		while (slotValues.size() < prevSlot + 1) {
			slotValues.add(0);
		}
		int currentSlot = (Integer) slotValues.get(prevSlot);
		if (currentSlot != newSlot) {
			window.beginInput(newSlot, true);
			window.beginInput(currentSlot, false);
			window.focusSlot(newSlot);
			slotValues.set(prevSlot, newSlot);
		}

	}

	/**
	 * Leaves the fullscreen flag unchanged and resyncs cursor mode to it; with d true it also
	 * gives immediate haptic feedback and a second pulse 100 ms later via DesktopTask kind 3.
	 */
	public final void toggleFullScreen(boolean d) {
		if (d) {
			this.host.container.performHapticFeedback(1);
			VrScene.dispatcher.postDelayed(new DesktopTask(this, 3), "toggleFullScreenTask haptic feedback", 100L);
		}

		this.isPanning = false;
		this.pendingToggleTime = -1L;
		this.setWindowMode(!this.app.frame.fullscreen);
	}

	public final void queueEvent(int type, int x, int y, int dx, int dy) {
		synchronized (this.pendingEvents) {
			// Reuses the entry at position eventCount when one exists, else appends a new one.
			if (this.eventCount < this.pendingEvents.size()) {
				InputEvent slot = (InputEvent) this.pendingEvents.get(this.eventCount);
				slot.type = type;
				slot.x = x;
				slot.y = y;
				slot.dx = dx;
				slot.dy = dy;
			} else
				this.pendingEvents.add(new InputEvent(this, type, x, y, dx, dy));

			this.eventCount++;
		}
	}

	public void onInputChanged(OffscreenTarget preference) {
	}

	public final void setWindowMode(boolean windowed) {
		// Windowed maps to cursor mode 1, otherwise 3, the value processEvents expects while the
		// application is fullscreen.
		this.host.inputController.cursorMode = windowed ? 1 : 3;
		this.host.inputController.updateCursorVisibility();
	}

	@Override
	public final boolean onMotionEvent(KeyEventHolder holder) {
		InputDevice inputDevice = holder.event.getDevice();
		// 0x22006: mouse or relative mouse source
		boolean fromMouse = ((inputDevice != null ? inputDevice.getSources() : 0) & 0x22006) != 0;
		// Back from a mouse source is consumed without queueing anything and without clearing the
		// container's focus.
		if (fromMouse && holder.keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		} else if (holder.repeatCount <= 0) {
			int type = holder.action;
			int keyCode = holder.keyCode;
			int code = holder.scanCode;

			boolean allowExternalCombos = IS_DEV_BUILD;
			// Action 0 is handled as a press and 1 as a release; any other value queues
			// nothing.
			switch (type) {
				case 0:
					// 29 and 42: scan codes of left Ctrl and left Shift
					if (code == 29) {
						this.keyAHeld = true;
					} else if (code == 42) {
						this.shiftHeld = true;
					}

					// Ctrl+Shift with scan code 45 is sent as scan code 44
					if (code == 45 && this.keyAHeld && this.shiftHeld && allowExternalCombos) {
						code = 44;
					}

					// The menu key without a scan code is queued as type 1 with x = 2 instead of
					// as an ordinary key event.
					if (code == 0 && keyCode == KeyEvent.KEYCODE_MENU) {
						this.queueEvent(1, 2, 0, 0, 0);
					} else {
						// Key events carry the scan code in x and the key code in y.
						this.queueEvent(5, code, keyCode, 0, 0);
					}
					break;
				case 1:
					if (code == 29) {
						this.keyAHeld = false;
					} else if (code == 42) {
						this.shiftHeld = false;
					}

					// The flags were already updated above, so releasing 45 after Ctrl or Shift
					// has come up is queued as 45 rather than 44.
					if (code == 45 && this.keyAHeld && this.shiftHeld && allowExternalCombos) {
						code = 44;
					}

					if (code == 0 && keyCode == KeyEvent.KEYCODE_MENU) {
						this.queueEvent(2, 2, 0, 0, 0);
					} else {
						this.queueEvent(6, code, keyCode, 0, 0);
					}
			}
		}

		// Every path except the mouse Back case ends here, so the container gives up focus after
		// each handled key.
		this.host.container.clearFocus();
		return true;
	}

	@Override
	public boolean onPointer(CursorMotionState state) {
		return inputRouter.dispatch(state);
	}

	@Override
	public final void fireCallback() {
		super.fireCallback();
		// frameSource may never have been set, since the constructor leaves it null.
		if (this.frameSource != null) {
			this.frameSource.dispose();
		}
		// Unregisters the same listener objects added in the constructor.
		SettingsStore.removeListener("DesktopMode_Fullscreen", this.fullScreenListener);
		SettingsStore.removeListener("Is pointer captured", this.pointerCaptureListener);
	}
}

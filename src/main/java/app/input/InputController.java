/*
 * Routes key, mouse, touchpad and stylus input into a virtual cursor and keeps that cursor inside
 * the current screen bounds. The constructor wires up the cursor, button tracker, mouse tracker,
 * touchpad listener, key handler, TCP and Bluetooth cursor servers and a media session, then
 * centers the cursor. handleMotionEvent and handleKeyEvent are the entry points. Mouse and
 * touchpad events go through MouseTracker and ButtonTracker, and other motion events go to the
 * stylus or touchpad listener. Cursor moves call markActivity and resetVisibilityTimer, which
 * share the mouseVisible, cursorVisible and cursorMode state with updateCursorVisibility to show
 * or hide the cursor image.
 */
package app.input;

import android.media.AudioManager;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.garsanix.vr_desktop.Applications.SettingsApplication;
import com.garsanix.vr_desktop.LaunchActivity;
import com.garsanix.vr_desktop.MyApplication;

import nom.vrd.Launch;

import app.cache.AppSupport;
import app.download.DeployHandler;
import app.download.VrScene;
import app.download.PromptDelegate;
import app.graphics.CursorImage;
import app.projection.LatLong;
import app.projection.PerspectiveProjection;
import app.projection.Point2F;
import app.touch.AppLog;
import app.touch.BluetoothConnection;
import app.touch.ButtonPointerSample;
import app.touch.DeviceState;
import app.touch.EmptyPointerSample;
import app.touch.MouseTracker;
import app.touch.SettingsStore;
import app.touch.SocketConnection;
import app.touch.TouchpadListener;
import app.util.EventContainer;
import app.window.TouchGroup;
import app.window.RenderWindow;
import app.window.CursorComponent;
import codec.CursorEventSink;

public final class InputController {
    public CursorImage fingerIcon;
    public final VrScene host;
    public final TouchGroup primaryInput;
    public final TouchGroup secondaryInput;
    public VirtualCursor pointerController;
    public CursorImage pointerIcon;
    public MouseTracker mouseTracker;
    public MediaSession mediaSession;
    public CursorImage stylusIcon;
    public KeyHandler keyHandler;
    public SocketConnection cursorTcpServer;
    public final PromptDelegate rootView;
    public RenderWindow cursorView;
    public CursorComponent activeCursor;
    public TouchpadListener touchController;
    public BluetoothConnection cursorBluetoothServer;
    public StylusTouchListener touchListener;
    public ButtonTracker buttonHandler;

    /**
     * Bounds the cursor is clamped to in moveCursor. While this is null, moveCursor returns false
     * at once and resetVisibilityTimer cannot pick the 10-second VR delay.
     */
    public CursorState screenBounds;
    public long lastActivityTime;
    /**
     * Wall-clock millisecond time of the last input, written by markActivity.
     */
    public long idleSince;
    public boolean touchSeen;
    public boolean cursorVisible;
    /**
     * pointerTrapped and releaseScheduled drive the edge release in handleMotionEvent.
     * releaseScheduled stays true from the moment releaseTask is posted until the cursor leaves
     * the top or bottom edge.
     */
    public boolean pointerTrapped;
    public boolean releaseScheduled;
    /**
     * Set while moveCursor repositions a clamped cursor. A call arriving while it is set returns
     * false at once.
     */
    public boolean moving;
    public final EventContainer keyQueue;
    public final KeyEventHolder keyEventHolder;
    public final DelayedTask releaseTask;
    public final DelayedTask visibilityResetTask;
    public float moveSpeed;
    public float scrollSpeed;
    /**
     * Fractional scroll left over after onScroll emits whole steps. It keeps its sign, for example
     * -0.5.
     */
    public float scrollRemainder;
    public boolean mouseVisible;
    public int inputMode;
    public int cursorMode;
    public final LatLong touchPoint;
    public final CursorMotionState pointerTracker;

    /**
     * Reusable scratch values for moveCursor: scratchPoint holds angles and clampedPoint holds the
     * matching screen point.
     */
    public final LatLong scratchPoint;
    public final Point2F clampedPoint;


    public InputController(VrScene r, TouchGroup primary, TouchGroup secondary, PromptDelegate promptDelegate) {
        LatLong latLong = new LatLong();
        this.touchPoint = latLong;
        // pointerTracker is built around the same LatLong instance kept in touchPoint.
        this.pointerTracker = new CursorMotionState(latLong);
        this.scratchPoint = new LatLong();
        this.clampedPoint = new Point2F();
        this.releaseTask = new DelayedTask(this, 0);
        // keyEventHolder is taken from the container once, here. handleKeyEvent fills
        // keyQueue.value and then passes keyEventHolder, so the root node sees the fields just
        // written only while the container keeps this same value.
        EventContainer eventContainer = new EventContainer(19, 0);
        this.keyQueue = eventContainer;
        this.keyEventHolder = (KeyEventHolder) eventContainer.value;
        this.visibilityResetTask = new DelayedTask(this, 1);
        // These defaults give mode 1 and cursorMode 1 with mouseVisible true, so
        // updateCursorVisibility starts with the cursor shown.
        this.inputMode = 1;
        this.cursorMode = 1;
        this.mouseVisible = true;
        this.cursorVisible = true;
        this.moveSpeed = 1.0f;
        this.scrollSpeed = 1.0f;
        this.host = r;
        this.primaryInput = primary;
        this.secondaryInput = secondary;
        this.rootView = promptDelegate;
        r.inputController = this;
        CursorEventSink resourcePool = new CursorEventSink(this);
        DeployHandler handler = r.handler;
        this.pointerController = new VirtualCursor(handler, resourcePool);
        // KeyHandler.dispatchKey intercepts cursor and volume keys only while this flag is true.
        this.pointerController.locked = true;
        this.buttonHandler = new ButtonTracker(this);
        ButtonTracker buttonTracker = this.buttonHandler;
        LaunchActivity launchActivity = r.activity;
        this.mouseTracker = new MouseTracker(launchActivity, handler, buttonTracker);
        // Builds cursorView before anything below can touch it; setInputMode, setTouchMode and
        // updateCursorVisibility dereference the cursor view.
        loadCursorImages();
        // Both casts rely on the cursor sink's data being this controller. The shorter of eye
        // width and screen height, divided by 5 with integer division, becomes the touchpad
        // distance; for example, 1280 and 1440 give 256.
        int eyeWidth = ((InputController) this.pointerController.host.data).host.getEyeWidth();
        int screenHeight = ((InputController) this.pointerController.host.data).host.screenHeight;
        int touchDistance = (eyeWidth >= screenHeight ? screenHeight : eyeWidth) / 5;
        RemoteActions remoteActions = new RemoteActions(this, 1);
        this.touchController = new TouchpadListener(launchActivity, handler, touchDistance, remoteActions);
        ThreadGroup threadGroup = ((MyApplication) launchActivity.getApplicationContext()).threadGroup;
        CursorTimeout cursorTimeout = new CursorTimeout(this, 0);
        String str = SettingsApplication.PAGE_URL;
        // The TCP port comes from settings and falls back to 12024 when none is stored.
        int tcpPort = SettingsStore.getInt("Settings_Remote_Cursor_TCP_Port", 12024);
        this.cursorTcpServer = new SocketConnection(handler, threadGroup, cursorTimeout, tcpPort);
        CursorTimeout cursorTimeout2 = new CursorTimeout(this, 1);
        this.cursorBluetoothServer = new BluetoothConnection(launchActivity, handler, threadGroup, cursorTimeout2);
        // The started flag makes the start happen once per server object.
        if (!this.cursorTcpServer.started) {
            this.cursorTcpServer.start();
            this.cursorTcpServer.started = true;
        }
        // The Bluetooth server is started only on API level 30 and below.
        if (Build.VERSION.SDK_INT <= 30 && !this.cursorBluetoothServer.started) {
            this.cursorBluetoothServer.start();
            this.cursorBluetoothServer.started = true;
        }
        KeyHandler keyHandler = new KeyHandler(this.pointerController, VrScene.dispatcher, new RemoteActions(this, 2));
        this.keyHandler = keyHandler;
        // The session uses FLAG_HANDLES_MEDIA_BUTTONS and reports a playing state with
        // ACTION_PLAY_PAUSE, so media button presses reach MediaButtonCallback.
        this.mediaSession = new MediaSession(launchActivity, "sdf");
        this.mediaSession.setCallback(new MediaButtonCallback(this));
        this.mediaSession.setFlags(1);
        this.mediaSession.setPlaybackState(new PlaybackState.Builder().setActions(512L).setState(3, 0L, 0.0f, 0L).build());
        // Runs last because resetVisibilityTimer reads touchController, which must already exist.
        centerCursor();
        ButtonReleaseAll listener = new ButtonReleaseAll(this);
        r.modeListeners.add(listener);
    }

    /**
     * The primary button shows the virtual cursor. Any other button builds a motion state with
     * action 6 and tool mode 2 and dispatches it through the cursor's sink. The press time is kept
     * in the static downTime so onCursorUp can use it as the start time of the matching release.
     */
    public static void onCursorDown(InputController inputController, boolean primaryButton) {
        inputController.markActivity();
        if (primaryButton) {
            inputController.pointerController.show();
        } else {
            VirtualCursor virtualCursor = inputController.pointerController;
            CursorEventSink resourcePool = virtualCursor.host;
            CursorMotionState motionState = virtualCursor.event;
            motionState.action = 6;
            motionState.toolMode = 2;
            // Times are milliseconds from System.nanoTime, a monotonic clock, not wall-clock time.
            long now = System.nanoTime() / 1000000L;
            CursorMotionState.downTime = now;
            motionState.eventTime = now;
            motionState.startTime = now;
            resourcePool.dispatch(motionState);
        }
        // Only a press forces visibility back on here; a release just marks activity.
        inputController.resetVisibilityTimer(true);
    }

    /**
     * Mirrors onCursorDown: the primary button hides the cursor, and other buttons send action 7
     * with the start time taken from the last press's downTime.
     */
    public static void onCursorUp(InputController inputController, boolean primaryButton) {
        inputController.markActivity();
        VirtualCursor virtualCursor = inputController.pointerController;
        if (primaryButton) {
            virtualCursor.hide();
        } else {
            CursorMotionState motionState = virtualCursor.event;
            motionState.action = 7;
            motionState.toolMode = 2;
            motionState.startTime = CursorMotionState.downTime;
            motionState.eventTime = System.nanoTime() / 1000000L;
            virtualCursor.host.dispatch(motionState);
        }
    }

    /**
     * Scales the amount by scrollSpeed and adds it to scrollRemainder. Once the total reaches 1 in
     * either direction, it asks the animator for one move per whole step (false for positive, true
     * for negative), then calls tryFinish. For example, two calls of 0.6 at speed 1 first give
     * 0.6, which emits nothing, then 1.2, which emits one step and leaves 0.2.
     */
    public static void onScroll(InputController inputController, float amount) {
        float scaled = amount * inputController.scrollSpeed;
        inputController.markActivity();
        inputController.scrollRemainder += scaled;
        if (Math.abs(inputController.scrollRemainder) < 1.0f) {
            return;
        }
        if (inputController.scrollRemainder > 0.0f) {
            VirtualCursor virtualCursor = inputController.pointerController;
            // The loop decrements before it tests, so it runs exactly i times, where i is the
            // truncated remainder, for example 2 for 2.7.
            int i = (int) inputController.scrollRemainder;
            while (true) {
                i--;
                if (i < 0) {
                    break;
                }
                Point2F position = virtualCursor.position;
                virtualCursor.animator.startMove(position.x, position.y, false);
            }
            virtualCursor.animator.tryFinish();
        } else {
            VirtualCursor virtualCursor = inputController.pointerController;
            // The value is negated so the count is positive: -2.5 truncates to -2 and gives two
            // steps.
            int i = 0 - ((int) inputController.scrollRemainder);
            while (true) {
                i--;
                if (i < 0) {
                    break;
                }
                Point2F position = virtualCursor.position;
                virtualCursor.animator.startMove(position.x, position.y, true);
            }
            virtualCursor.animator.tryFinish();
        }
        // keep only the fractional part for the next scroll event
        inputController.scrollRemainder = inputController.scrollRemainder - (int) inputController.scrollRemainder;
    }

    /**
     * Records the mode and swaps the cursor image, so cursorView must already exist. Modes 2 and 3
     * use the pointer image and 4 the stylus image, while any value outside 1 to 4 keeps the
     * current image.
     */
    public static void setInputMode(InputController inputController, int mode) {
        inputController.inputMode = mode;
        if (mode == 2 || mode == 3) {
            inputController.cursorView.content = inputController.pointerIcon;
        } else if (mode == 4) {
            inputController.cursorView.content = inputController.stylusIcon;
        } else if (mode == 1) {
            RenderWindow cursorDrawer = inputController.cursorView;
            // In mode 1 the image follows the touchpad's tap-to-click flag, matching what
            // setTouchMode shows.
            if (inputController.touchController.tapToClickEnabled) {
                cursorDrawer.content = inputController.fingerIcon;
            } else {
                cursorDrawer.content = inputController.pointerIcon;
            }
        }
    }

    /**
     * A touchpad scroll starts as the touchpad's other actions do: in touch input mode, with the
     * cursor images loaded.
     */
    public final void beginScroll() {
        // Only the first call builds the cursor view; later calls just reapply the visibility
        // flags and the active cursor.
        loadCursorImages();
        setInputMode(this, 1);
    }

    /**
     * Offers the key to KeyHandler first and to the scene's root node only if KeyHandler declines.
     * The key fields are copied into the shared holder either way.
     */
    public final boolean handleKeyEvent(KeyEvent keyEvent) {

        markActivity();
        VrScene r = this.host;
        Launch.bringFreeformWindowsToFront(r.activity);
        int keyCode = keyEvent.getKeyCode();
        // The last argument is true, so dispatchKey also consumes volume and media seek keys while
        // the cursor is locked.
        boolean dispatchKey = this.keyHandler.dispatchKey(keyEvent.getAction(), keyEvent.getKeyCode(), keyEvent.getRepeatCount(), keyEvent.isCtrlPressed(), keyEvent.isShiftPressed(), true);
        int scanCode = keyEvent.getScanCode();
        int action = keyEvent.getAction();
        int repeatCount = keyEvent.getRepeatCount();
        KeyEventHolder keyEventHolder = (KeyEventHolder) this.keyQueue.value;
        keyEventHolder.event = keyEvent;
        keyEventHolder.keyCode = keyCode;
        keyEventHolder.scanCode = scanCode;
        keyEventHolder.action = action;
        keyEventHolder.repeatCount = repeatCount;
        // Because of short-circuit evaluation, the root node never sees a key that dispatchKey
        // consumed.
        return dispatchKey || r.rootNode.onMotionEvent(this.keyEventHolder);
    }

    /**
     * Returns true for every mouse or touchpad event and for any event handed to the touchpad
     * listener. It returns false only when the stylus listener did not consume the event and no
     * touchpad listener exists.
     */
    public final boolean handleMotionEvent(MotionEvent motionEvent) {
        boolean handled = false;
        VrScene r = this.host;
        // Pointer capture and SOURCE_MOUSE_RELATIVE exist from API 26, so this capture handling is
        // skipped on older levels.
        if (Build.VERSION.SDK_INT >= 26) {
            boolean isTouchpad;
            if ((motionEvent.getSource() & InputDevice.SOURCE_TOUCHPAD) == InputDevice.SOURCE_TOUCHPAD) {
                isTouchpad = true;
            } else {
                // Pico headsets deliver touchpad input through a virtual input device
                InputDevice device = motionEvent.getDevice();
                isTouchpad = device != null && AppSupport.getDeviceModel().contains("Pico") && device.getName().contains("virtual-input");
            }
            // Touchpad input arriving while the pointer is captured releases the capture.
            if (this.mouseTracker.captured && isTouchpad) {
                r.container.releasePointerCapture();
            }
            float cursorY = this.pointerController.position.y;
            // Edge release: while trapped, in fullscreen and outside VR, a cursor within 3 px of
            // the top or bottom posts releaseTask once with a 1000 ms delay. For example, a screen
            // height of 1440 with the cursor at y 1438 leaves a gap of 2, so the task is posted.
            // Leaving the edge hands the pending task to runNow and clears the flag, so the next
            // edge visit posts it again.
            float bottomGap = r.screenHeight - cursorY;
            if (this.pointerTrapped && r.isFullscreen && ((bottomGap < 3.0f || cursorY < 3.0f) && !r.isVrMode)) {
                if (!this.releaseScheduled) {
                    this.releaseScheduled = true;
                    VrScene.dispatcher.postDelayed(this.releaseTask, "releasePointerTask", 1000L);
                }
            } else if (this.releaseScheduled) {
                VrScene.dispatcher.runNow(this.releaseTask);
                this.releaseScheduled = false;
            }
            // A mouse ACTION_UP (1) from a non-touchpad device in fullscreen requests pointer
            // capture.
            if (!isTouchpad && MouseTracker.isMouseEvent(motionEvent) && r.isFullscreen && motionEvent.getAction() == 1) {
                r.container.requestPointerCapture();
            }
        }
        Launch.bringFreeformWindowsToFront(r.activity);
        MouseTracker mouseTracker = this.mouseTracker;
        // Mouse and touchpad events are handled entirely here and never reach the stylus or
        // touchpad listener.
        if (MouseTracker.isMouseEvent(motionEvent) || (motionEvent.getSource() & InputDevice.SOURCE_TOUCHPAD) == InputDevice.SOURCE_TOUCHPAD) {
            long currentTimeMillis = SystemClock.uptimeMillis();
            // Device state is kept per device id and created the first time a device is seen.
            DeviceState deviceState = MouseTracker.findDevice(motionEvent.getDeviceId());
            if (deviceState == null) {
                deviceState = MouseTracker.getOrCreateDevice(motionEvent.getDeviceId());
            }
            ButtonTracker buttonTracker = mouseTracker.listener;
            if (!deviceState.initialized) {
                deviceState.initialized = true;
                motionEvent.getDeviceId();
            }
            int action = motionEvent.getAction();
            // ACTION_MOVE (2) and ACTION_HOVER_MOVE (7) become pointer samples in the tracker's
            // queue.
            if (action == 2 || action == 7) {
                if (deviceState.extraButton) {
                    // While extraButton is set, bit 8 (BUTTON_BACK) of the button state is tracked
                    // as the secondary button.
                    deviceState.secondaryHeld = mouseTracker.setButton(deviceState.secondaryHeld, (motionEvent.getButtonState() & 8) > 0, false);
                }
                EmptyPointerSample sample;
                // The relative-mouse source means captured deltas rather than screen positions.
                if ((motionEvent.getSource() & InputDevice.SOURCE_MOUSE_RELATIVE) == InputDevice.SOURCE_MOUSE_RELATIVE) {
                    // Captured events carry relative motion in getX and getY, which is queued as a
                    // delta sample.
                    mouseTracker.captured = true;
                    float x = motionEvent.getX() * 1.0f;
                    float y = motionEvent.getY() * 1.0f;
                    sample = new EmptyPointerSample(x, y, currentTimeMillis);
                } else {
                    mouseTracker.captured = false;
                    InputController owner = (InputController) buttonTracker.owner;
                    boolean absolute = !owner.host.isFullscreen || !owner.mouseTracker.captured;
                    // In absolute mode, the screen position is queued followed by a zero delta.
                    if (absolute) {
                        float x = motionEvent.getX();
                        float y = motionEvent.getY();
                        mouseTracker.enqueueEvent(new ButtonPointerSample(x, y, false, currentTimeMillis));
                        sample = new EmptyPointerSample(0.0f, 0.0f, currentTimeMillis);
                    } else {
                        float axisValue = motionEvent.getX();
                        // Otherwise x is treated as a delta. The change in getX since the last
                        // event is used (the -1 sentinel makes the first event give 0), scaled by
                        // 1.1 when it is larger in size than AXIS_RELATIVE_X (27). For example,
                        // lastX 100, x 110 and a relative value of 4 give dx 11.
                        if (mouseTracker.lastX == -1.0f) {
                            mouseTracker.lastX = axisValue;
                        }
                        float relativeX = motionEvent.getAxisValue(27);
                        float deltaX = axisValue - mouseTracker.lastX;
                        mouseTracker.lastX = axisValue;
                        float dx = Math.abs(deltaX) > Math.abs(relativeX) ? deltaX * 1.1f : relativeX;
                        float y = motionEvent.getY();
                        mouseTracker.enqueueEvent(new ButtonPointerSample(-1.0f, y, true, currentTimeMillis));
                        sample = new EmptyPointerSample(dx, 0.0f, currentTimeMillis);
                    }
                }
                mouseTracker.enqueueEvent(sample);
            } else if (action == 11) {
                if (mouseTracker.captured) {
                    deviceState.capturedPressed = true;
                } else {
                    deviceState.uncapturedPressed = true;
                }
                synchronized (mouseTracker.queue) {
                    mouseTracker.queue.clear();
                }
                int actionButton = motionEvent.getActionButton();
                // Action button 1 is BUTTON_PRIMARY and 2 is BUTTON_SECONDARY. A secondary press
                // clears extraButton, which ends the back-button tracking above.
                if (actionButton == 1) {
                    buttonTracker.press(1);
                } else if (actionButton == 2) {
                    deviceState.extraButton = false;
                    buttonTracker.press(2);
                }
            } else if (action == 12) {
                synchronized (mouseTracker.queue) {
                    mouseTracker.queue.clear();
                }

                int actionButton = motionEvent.getActionButton();
                if (actionButton == 1) {
                    buttonTracker.release(1);
                } else if (actionButton == 2) {
                    deviceState.extraButton = false;
                    buttonTracker.release(2);
                }
            } else if (action == 0 || action == 1) {
                // presses already reported through button press/release events are not handled again
                boolean alreadyReported;
                if (mouseTracker.captured) {
                    alreadyReported = deviceState.capturedActive || deviceState.capturedPressed;
                    // An already-reported ACTION_UP clears the active flag for the current capture
                    // state.
                    if (alreadyReported && action == 1) {
                        deviceState.capturedActive = false;
                    }
                } else {
                    alreadyReported = deviceState.uncapturedActive || deviceState.uncapturedPressed;
                    if (alreadyReported && action == 1) {
                        deviceState.uncapturedActive = false;
                    }
                }
                if (!alreadyReported) {
                    // While a gesture is active, the BUTTON_PRIMARY (1) and BUTTON_SECONDARY (2)
                    // bits decide which buttons are held. An ACTION_DOWN with neither bit set ends
                    // the gesture, and the plain path below then holds the primary button.
                    if (deviceState.gestureActive) {
                        deviceState.primaryHeld = mouseTracker.setButton(deviceState.primaryHeld, (motionEvent.getButtonState() & 1) > 0, true);
                        boolean secondaryHeld = mouseTracker.setButton(deviceState.secondaryHeld, (motionEvent.getButtonState() & 2) > 0, false);
                        deviceState.secondaryHeld = secondaryHeld;
                        if (secondaryHeld) {
                            deviceState.extraButton = false;
                        }
                        if (action == 0 && !deviceState.primaryHeld && !secondaryHeld) {
                            deviceState.gestureActive = false;
                        }
                    }
                    if (!deviceState.gestureActive) {
                        deviceState.primaryHeld = mouseTracker.setButton(deviceState.primaryHeld, action == 0, true);
                    }
                }
            } else if (action == 3) {
                AppLog.error("sdf", "Mouse gesture canceled");
                buttonTracker.release(1);
                buttonTracker.release(2);
            } else if (action == 8) {
                // ACTION_SCROLL (8) reads AXIS_VSCROLL (9) truncated to an int before scrollSpeed
                // is applied, so a wheel value of 0.5 scrolls nothing and 1.5 scrolls 1.
                int scroll = (int) motionEvent.getAxisValue(9);
                InputController inputController = (InputController) buttonTracker.owner;
                setInputMode(inputController, 2);
                onScroll(inputController, scroll);
            }
            handled = true;
        }
        if (handled) {
            return true;
        }
        // The stylus source is handled only outside VR. Its listener is
        // created on first use.
        if ((motionEvent.getSource() & InputDevice.SOURCE_STYLUS) == InputDevice.SOURCE_STYLUS && !r.isVrMode) {
            if (this.touchListener == null) {
                this.touchListener = new StylusTouchListener(r.activity, VrScene.dispatcher, new RemoteActions(this, 0));
            }
            // If the stylus listener declines the event, it falls through to the touchpad
            // listener.
            if (this.touchListener.onTouch(null, motionEvent)) {
                return true;
            }
        }
        // touchSeen is set for every event that reaches this point, whether or not it is handled.
        this.touchSeen = true;
        TouchpadListener touchpadListener = this.touchController;
        if (touchpadListener != null) {
            // The touchpad listener's own result is ignored; reaching the listener counts as
            // handled.
            touchpadListener.onTouch(null, motionEvent);
            return true;
        }
        return false;
    }

    /**
     * Replaces the clamp bounds and immediately passes the projection's velocityYaw and
     * velocityPitch to moveCursor, so the cursor is pulled inside the new bounds. activeCursor
     * must be a RenderWindow.
     */
    public final void setBounds(CursorState cursorState) {
        this.screenBounds = cursorState;
        PerspectiveProjection perspective = ((RenderWindow) this.activeCursor).projection;
        moveCursor(perspective.velocityYaw, perspective.velocityPitch);
    }

    /**
     * The first call picks the small or large images by display density (2.0 gives small, 3.0
     * gives large) and adds one cursor window to the root node; the null check keeps that single
     * window afterwards. Every call copies cursorVisible into both eye draw flags and makes
     * cursorView the active cursor.
     */
    public final void loadCursorImages() {
        if (this.cursorView == null) {
            VrScene r = this.host;
            if (r.activity.getResources().getDisplayMetrics().density < 2.75d) {
                this.pointerIcon = new CursorImage(r.activity, "cursorPointerSmall.png");
                this.fingerIcon = new CursorImage(r.activity, "cursorFingerSmall.png");
                this.stylusIcon = new CursorImage(r.activity, "cursorStylusSmall.png");
            } else {
                this.pointerIcon = new CursorImage(r.activity, "cursorPointerLarge.png");
                this.fingerIcon = new CursorImage(r.activity, "cursorFingerLarge.png");
                this.stylusIcon = new CursorImage(r.activity, "cursorStylusLarge.png");
            }
            RenderWindow cursor = new RenderWindow(r, this.pointerIcon);
            this.cursorView = cursor;
            r.rootNode.appendChild(cursor);
        }
        this.cursorView.drawLeft = this.cursorVisible;
        this.cursorView.drawRight = this.cursorVisible;
        this.activeCursor = this.cursorView;
    }

    /**
     * Converts the angles to a screen point and clamps it to screenBounds. Only if clamping
     * happened does it find the angles of the clamped point and move the cursor there, returning
     * true. An in-bounds point, missing bounds or a call during a move leaves the cursor alone and
     * returns false.
     */
    public final boolean moveCursor(float yaw, float pitch) {
        if (this.moving || this.screenBounds == null) {
            return false;
        }
        LatLong outPoint = this.scratchPoint;
        outPoint.longitude = yaw;
        outPoint.latitude = pitch;
        boolean clamped = false;
        // The global target yaw and pitch are borrowed for the conversion and restored before the
        // lock is released, so code taking the same lock sees only the saved values.
        synchronized (PerspectiveProjection.lock) {
            float orientY = PerspectiveProjection.targetYaw;
            float orientX = PerspectiveProjection.targetPitch;
            // For the first conversion, the target is the sum of both touch groups' offsets.
            PerspectiveProjection.targetYaw = secondaryInput.offsetX + primaryInput.offsetX;
            PerspectiveProjection.targetPitch = secondaryInput.offsetY + primaryInput.offsetY;
            this.screenBounds.source.convert(scratchPoint, clampedPoint);
            float clampedX = this.clampedPoint.x;
            float clampedY = this.clampedPoint.y;
            CursorState cS = this.screenBounds;
            // The low edges keep a 0.4 margin and the high edges keep a 1.0 margin. A width or
            // height of 0 means the full source size. For example, startX 0 and width 1920 limit x
            // to the range 0.4 to 1919.
            float slack = 0.4f;
            if (clampedX < cS.startX + slack) {
                clamped = true;
                this.clampedPoint.x = cS.startX + slack;
            } else if (clampedX > (cS.startX + (cS.width == 0.0f ? cS.source.width : cS.width)) - 1.0f) {
                clamped = true;
                this.clampedPoint.x = (cS.startX + (cS.width == 0.0f ? cS.source.width : cS.width)) - 1f;
            }
            if (clampedY < cS.startY + slack) {
                clamped = true;
                this.clampedPoint.y = cS.startY + slack;
            } else if (clampedY > (cS.startY + (cS.height == 0.0f ? cS.source.height : cS.height)) - 1.0f) {
                clamped = true;
                this.clampedPoint.y = (cS.startY + (cS.height == 0.0f ? cS.source.height : cS.height)) - 1f;
            }
            if (clamped) {
                // The clamped point is converted back to angles. Because the target depends on
                // those angles through transitionProgress, the loop repeats until two passes agree
                // within 0.05 in both angles, or 100 passes have run.
                cS.source.convert(this.clampedPoint, this.scratchPoint);
                float x = this.scratchPoint.longitude;
                float y = this.scratchPoint.latitude;
                // iterate until the projected angles settle for the clamped point
                for (int attempt = 0; attempt < 100; attempt++) {
                    PerspectiveProjection.targetYaw = (-this.host.transitionProgress * x) + primaryInput.offsetX;
                    PerspectiveProjection.targetPitch = (-this.host.transitionProgress * y) + primaryInput.offsetY;
                    this.screenBounds.source.convert(clampedPoint, scratchPoint);
                    if (Math.abs(this.scratchPoint.longitude - x) < 0.05f && Math.abs(this.scratchPoint.latitude - y) < 0.05f) {
                        break;
                    }
                    x = scratchPoint.longitude;
                    y = scratchPoint.latitude;
                }
            }
            PerspectiveProjection.targetYaw = orientY;
            PerspectiveProjection.targetPitch = orientX;
        }
        if (!clamped) {
            return false;
        }
        // moving stays set across the reposition, so a nested moveCursor call returns false
        // instead of clamping again.
        moving = true;
        CursorComponent tw = this.activeCursor;
        ((RenderWindow) tw).computeOffsets(scratchPoint.longitude, scratchPoint.latitude);
        RenderWindow cr = (RenderWindow) this.activeCursor;
        float cursorX = cr.skewX;
        float cursorY = cr.skewY;
        markActivity();
        resetVisibilityTimer(false);
        VirtualCursor virtualCursor = this.pointerController;
        virtualCursor.setPosition(cursorX, cursorY, true, true, virtualCursor.pressed, true);
        PromptDelegate pB = rootView;
        InputController owner = pB.host.inputController;
        // A render is requested only when the scene's input controller currently shows its cursor.
        if (owner != null && owner.cursorVisible) {
            pB.host.scene.requestRender();
        }
        moving = false;
        return true;
    }

    /**
     * Places the cursor at integer halves of one eye's width and the screen height (a width of
     * 1281 gives 640). It also zeroes the secondary input offsets that moveCursor adds into the
     * target angles.
     */
    public final void centerCursor() {
        float x = this.host.getEyeWidth() / 2;
        float y = this.host.screenHeight / 2;
        markActivity();
        resetVisibilityTimer(false);
        this.pointerController.setPosition(x, y, true, true, true, true);
        this.secondaryInput.offsetX = 0.0f;
        this.secondaryInput.offsetY = 0.0f;
    }

    public final void markActivity() {
        idleSince = System.currentTimeMillis();
    }

    /**
     * Turns tap-to-click on or off with a toast, a sound and haptic feedback; asking for the
     * current state does nothing. Enabling in VR only shows a toast and leaves the mode off, and
     * disabling recenters the cursor.
     */
    public final void setTouchMode(boolean enabled) {
        if (this.touchController.tapToClickEnabled == enabled) {
            return;
        }
        VrScene r = this.host;
        if (enabled) {
            if (r.isVrMode) {
                r.toastOverlay.show(1700, "Touch mode is not supported in VR");
                return;
            }
            r.toastOverlay.show(1000, "Touch mode enabled");
        } else {
            r.toastOverlay.show(1200, "Virtual mouse mode enabled");
            centerCursor();
        }
        ((AudioManager) r.activity.getSystemService("audio")).playSoundEffect(enabled ? 8 : 7, 1.0f);
        r.container.performHapticFeedback(1);
        this.touchController.tapToClickEnabled = enabled;
        // The image is set directly, so it changes even when inputMode is not 1, for example
        // replacing the stylus image.
        this.cursorView.content = enabled ? this.fingerIcon : this.pointerIcon;
        r.requestRender();
    }

    /**
     * Restarts visibilityResetTask with a delay chosen by state: 500 ms in mode 1 with
     * tap-to-click, 10000 ms while the scene animates in VR with bounds set, and 15000 ms
     * otherwise. The first and last cases always force mouseVisible, while the VR case honours
     * resetVisibility. For example, mode 2 in animating VR with bounds and false leaves visibility
     * unchanged and waits 10 s.
     */
    public final void resetVisibilityTimer(boolean resetVisibility) {
        boolean isTouchGesture;
        int delay;
        if (inputMode != 1 || !touchController.tapToClickEnabled) {
            isTouchGesture = false;
        } else {
            isTouchGesture = true;
        }
        boolean boundedInVr = false;
        if (host.isAnimating() && host.isVrMode && screenBounds != null) {
            boundedInVr = true;
        }
        if (isTouchGesture) {
            delay = 500;
            resetVisibility = true;
        } else if (boundedInVr) {
            delay = 10000;
        } else {
            delay = 15000;
            resetVisibility = true;
        }
        if (resetVisibility) {
            mouseVisible = true;
            updateCursorVisibility();
        }
        VrScene.dispatcher.runNow(visibilityResetTask);
        VrScene.dispatcher.postDelayed(visibilityResetTask, "mouseVisibilityResetTask", delay);
    }

    /**
     * cursorMode 2 always shows the cursor, 3 always hides it, and any other value follows
     * mouseVisible. The draw flags and a render request change only when the result differs from
     * cursorVisible.
     */
    public final void updateCursorVisibility() {
        boolean isVisible = (this.cursorMode != 2 && (this.cursorMode == 3 || !this.mouseVisible)) ? false : true;
        if (this.cursorVisible != isVisible) {
            this.cursorVisible = isVisible;
            ((RenderWindow) this.activeCursor).drawLeft = isVisible;
            ((RenderWindow) this.activeCursor).drawRight = isVisible;
            this.host.requestRender();
        }
    }
}

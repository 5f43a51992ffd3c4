/*
 * Hosts one GeckoView session inside a FrameLayout, drawn into a TextureView through a
 * SurfaceListener that holds the session's display. The session's text input, autofill, selection
 * and focus handling are all tied to this view. The page talks to the view through
 * PortMessageHandler and messageHandlers, and runScript and sendMessage send one-key JSON objects
 * back over port. All views share one static GeckoRuntime. Static fields track the view and the
 * text selection that the VR keyboard works on. Surface callbacks run on every setActive(true).
 */
package com.garsanix.GeckoView;

import android.content.Context;
import android.graphics.Rect;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.widget.FrameLayout;

import app.download.VrScene;
import app.gecko.AutofillDelegate;
import app.gecko.FocusChangeListener;
import app.gecko.MessageHandler;
import app.gecko.PortMessageHandler;
import app.gecko.SelectionActionHandler;
import app.gecko.SurfaceListener;
import app.gecko.TextInputHandler;
import app.gecko.TextureSurfaceHost;
import app.gecko.TrackingGeckoSession;
import app.gecko.ViewRunnable;
import app.gecko.WebExtensionMessaging;
import app.input.CursorMotionState;
import app.projection.Point2F;
import app.touch.AppLog;
import app.transport.CctBackendTask;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.mozilla.geckoview.GeckoRuntime;
import org.mozilla.geckoview.GeckoSessionSettings;
import org.mozilla.geckoview.SessionTextInput;
import org.mozilla.geckoview.WebExtension;

/**
 * View that shows one Gecko session through a TextureView. Pages talk to it over the messaging
 * extension's port (assets/messaging/): their messages go to messageHandlers in order, and
 * runScript and sendMessage go back to the page as {"eval": code} and {"message": text}. As a
 * GeckoView does, it takes the focus on a press and hands its motion events and keys to the session.
 */
public class MyGeckoView extends FrameLayout {
    // One runtime for every view, made by the first getRuntime call.
    public static GeckoRuntime runtime;

    // Display density the app pages are sized with.
    public static float globalDisplayDensity = 1f;

    // The page's device pixel ratio, as its content script reports it.
    public static float devicePixelRatio = 1f;

    // View, text and selection of the last text input shown, for the VR keyboard.
    public static MyGeckoView activeView;
    public static Editable activeEditable;
    public static int selectionStart, selectionEnd;

    // Numbers the views, so each gets its own label.
    public static int viewCount;

    // Tried in order on every page message until one accepts it.
    public final List<MessageHandler> messageHandlers = new ArrayList<>();

    // Port to the current page; null until it sends "Page started", and again after it goes.
    public WebExtension.Port port;

    public final TextureSurfaceHost surfaceHost;
    public final SurfaceListener display;
    public final String label;
    /**
     * While this is true, a gained focus posts no ViewRunnable.
     */
    public boolean refocusing;
    /**
     * Whether the display has a surface, as last passed to setActive.
     */
    public boolean active;
    /**
     * Each one runs in the order it was added on every setActive(true). This class never removes
     * them, so each one runs again on every later surface.
     */
    public final List<Runnable> surfaceCallbacks = new ArrayList<>();
    /**
     * Starts at (0, 0). setLastHoverEvent gives it a fresh Point2F each time, so it never shares
     * coordinates with the caller's event.
     */
    public final CursorMotionState lastHoverEvent = new CursorMotionState(new Point2F(0, 0));
    private final TrackingGeckoSession session;
    /**
     * The last value passed to setScale. It is stored even when no page was there to apply it.
     */
    private float scale = 1f;

    public MyGeckoView(Context context, VrScene scene) {
        super(context);
        // Pre-increment names the first view "MyGeckoView 1". The label is used here only in log
        // messages.
        label = "MyGeckoView " + (++viewCount);
        // Being focusable in touch mode lets a press take the focus, so keys reach onKeyDown.
        setFocusable(true);
        setFocusableInTouchMode(true);

        session = new TrackingGeckoSession(new GeckoSessionSettings());
        SessionTextInput textInput = session.getTextInput();
        // The delegate is built from the same SessionTextInput it is installed on.
        textInput.setDelegate(new TextInputHandler(textInput, this, scene));
        session.setAutofillDelegate(new AutofillDelegate(this));
        session.setSelectionActionDelegate(new SelectionActionHandler());
        setOnFocusChangeListener(new FocusChangeListener(this, scene));

        surfaceHost = new TextureSurfaceHost(context);
        // The same SurfaceListener is kept as display and set as the host's listener, so the
        // TextureView's surface events reach the object that holds the session's display.
        surfaceHost.listener = display = new SurfaceListener(this);
        addView(surfaceHost.textureView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // The display is acquired once, after the TextureView has been added to the layout.
        display.setDisplay(session.acquireDisplay());

        // Page messages reach PortMessageHandler, with VrScene.dispatcher passed along.
        WebExtensionMessaging.installMessageDelegate(session, new PortMessageHandler(this), VrScene.dispatcher);
    }

    public static MyGeckoView create(VrScene scene) {
        // The scene's activity serves as the view's Context.
        return new MyGeckoView(scene.activity, scene);
    }

    /**
     * Makes the runtime on the first call, with the given display density, and installs the
     * messaging extension on it: the installed one if its id and version match, else the built-in
     * copy from assets/messaging/. Messaging is ready once it is installed.
     */
    public static GeckoRuntime getRuntime(Context context, float displayDensity) {
        // Only the first call does anything. Later calls ignore displayDensity and return the same
        // runtime, so the density set here stays until setGlobalDisplayDensity changes it.
        if (runtime == null) {
            globalDisplayDensity = displayDensity;
            runtime = GeckoRuntime.create(context);
            // Extension setup runs asynchronously: the installed list goes to CctBackendTask, and
            // its result becomes the shared WebExtension. The runtime is returned before
            // messagingReady turns true.
            runtime.getWebExtensionController().list()
                    .then(new CctBackendTask(runtime, 13))
                    .accept(extension -> {
                        WebExtensionMessaging.webExtension = (WebExtension) extension;
                        WebExtensionMessaging.messagingReady = true;
                    });
        }
        return runtime;
    }

    public static float getGlobalDisplayDensity() {
        return globalDisplayDensity;
    }

    public static void setGlobalDisplayDensity(float density) {
        globalDisplayDensity = density;
    }

    public final TrackingGeckoSession getSession() {
        return session;
    }

    public final void addMessageListener(MessageHandler handler) {
        messageHandlers.add(handler);
    }

    /** Runs JavaScript in the current page. Dropped while no page has started. */
    public final void runScript(String script) {
        postToPage("eval", script);
    }

    /** Sends a message to the page, which gets it as an "appMessage" event. */
    public final void sendMessage(String message) {
        postToPage("message", message);
    }

    /**
     * Wraps value in a one-key JSON object; for example, runScript("x") posts {"eval":"x"}. With
     * no port the text is logged and dropped, not queued.
     */
    private void postToPage(String key, String value) {
        WebExtension.Port target = port;
        if (target == null) {
            AppLog.error("sdf", "No page to send to (" + label + "): " + value);
            return;
        }
        try {
            target.postMessage(new JSONObject().put(key, value));
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    public final float getScale() {
        return scale;
    }

    /** Zooms the page so one CSS pixel takes scale device pixels at the global density. */
    public final void setScale(float newScale) {
        // The value is stored first, so getScale reflects it even when no page is there and no
        // script is sent.
        scale = newScale;
        if (port != null) {
            // For example, setScale(1.5f) runs "document.documentElement.style.zoom = 1.5;" in the
            // page.
            runScript("document.documentElement.style.zoom = " + newScale + ";");
        }
    }

    /** The display got a surface (true) or lost it (false); getting one runs the surface callbacks. */
    public final void setActive(boolean nowActive) {
        active = nowActive;
        if (nowActive) {
            // Iterates over a copy, so a callback may add callbacks without a
            // ConcurrentModificationException. A callback added during the loop first runs on the
            // next activation.
            for (Runnable callback : new ArrayList<>(surfaceCallbacks)) {
                callback.run();
            }
        }
    }

    public final void addSurfaceCallback(Runnable callback) {
        surfaceCallbacks.add(callback);
    }

    public final TextureView getTextureView() {
        return surfaceHost.textureView;
    }

    public final Surface getSurface() {
        return surfaceHost.surface;
    }

    /** Keeps a copy: the event object passed in is reused for later events. */
    public final void setLastHoverEvent(CursorMotionState event) {
        lastHoverEvent.copyFrom(event);
        // Point2F coordinates are replaced by a new Point2F with the same x and y. Other
        // coordinate types stay as copyFrom left them.
        if (event.coordinates instanceof Point2F) {
            Point2F from = (Point2F) event.coordinates;
            lastHoverEvent.coordinates = new Point2F(from.x, from.y);
        }
    }

    public final CursorMotionState getLastHoverEvent() {
        return lastHoverEvent;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only ACTION_DOWN asks for the focus. Moves and releases go straight to the pan-zoom
        // controller.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            requestFocus();
        }
        session.getPanZoomController().onTouchEvent(event);
        // Returning true consumes every touch, so none goes on to the parent's onTouchEvent.
        return true;
    }

    /**
     * The view whose text input the VR keyboard serves takes the focus on a hover too: the keyboard
     * replays the last one before each key, so that a page the cursor reaches by messages gets it.
     */
    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        // The hasFocus check avoids a focus request, and the onFocusChanged work it sets off, on
        // every hover.
        if (this == activeView && !hasFocus()) {
            requestFocus();
        }
        // Hovers reach the session whether or not this view is activeView.
        session.getPanZoomController().onMotionEvent(event);
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The FrameLayout gets the key first. The session's text input sees only keys the layout
        // did not handle.
        return super.onKeyDown(keyCode, event) || session.getTextInput().onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return super.onKeyUp(keyCode, event) || session.getTextInput().onKeyUp(keyCode, event);
    }

    /** A gained focus is set again once the input method had its turn, if it is not attached. */
    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        if (gainFocus && !refocusing) {
            // Posting delays the check until the current focus change has finished dispatching on
            // the UI thread.
            post(new ViewRunnable(this, 2));
        }
    }
}

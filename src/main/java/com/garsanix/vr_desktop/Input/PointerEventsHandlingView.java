/*
 * Sends every motion event this view dispatches to an InputController first, and uses the View's
 * default dispatch only when no controller is set or the controller does not consume the event.
 * When pointer capture changes, it updates the controller's mouse tracker and idle timestamp,
 * shows a short toast and saves the new state in SettingsStore. When the cursor is resolved, it
 * returns either the default icon or a cached transparent icon, which hides the cursor over the
 * view.
 */
package com.garsanix.vr_desktop.Input;

import app.input.InputController;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.PointerIcon;
import android.view.View;

import app.touch.MouseTracker;
import app.touch.SettingsStore;

import app.download.VrScene;

public class PointerEventsHandlingView extends View {
    /**
     * Set through setInputManager after construction. The dispatch methods and
     * onPointerCaptureChange check it for null, but onResolvePointerIcon uses it directly.
     */
    public InputController inputManager;
    public PointerIcon pointerIcon;
    /**
     * Starts true so the first resolve that hides the cursor builds pointerIcon. Touch input sets
     * it again so the icon is rebuilt.
     */
    public boolean needsBlankIcon = true;

    public void setInputManager(InputController inputManager) {
        this.inputManager = inputManager;
    }

    public PointerEventsHandlingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public final boolean dispatchCapturedPointerEvent(MotionEvent motionEvent) {
        // Because || short-circuits, super.dispatchCapturedPointerEvent runs only when the
        // controller returns false. Each dispatch override below uses this same pattern.
        return inputManager != null ? inputManager.handleMotionEvent(motionEvent) || super.dispatchCapturedPointerEvent(motionEvent) : super.dispatchCapturedPointerEvent(motionEvent);
    }

    @Override
    public final boolean dispatchGenericMotionEvent(MotionEvent motionEvent) {
        return inputManager != null ? inputManager.handleMotionEvent(motionEvent) || super.dispatchGenericMotionEvent(motionEvent) : super.dispatchGenericMotionEvent(motionEvent);
    }

    @Override
    public final boolean dispatchGenericPointerEvent(MotionEvent motionEvent) {
        return inputManager != null ? inputManager.handleMotionEvent(motionEvent) || super.dispatchGenericPointerEvent(motionEvent) : super.dispatchGenericPointerEvent(motionEvent);
    }

    @Override
    public final boolean dispatchHoverEvent(MotionEvent motionEvent) {
        return inputManager != null ? inputManager.handleMotionEvent(motionEvent) || super.dispatchHoverEvent(motionEvent) : super.dispatchHoverEvent(motionEvent);
    }

    @Override
    public final boolean dispatchTouchEvent(MotionEvent motionEvent) {
        // For any event that is neither a mouse event per MouseTracker nor from a touchpad, the
        // cached blank icon is marked for rebuilding on the next resolve.
        if (!MouseTracker.isMouseEvent(motionEvent) && (motionEvent.getSource() & InputDevice.SOURCE_TOUCHPAD) != InputDevice.SOURCE_TOUCHPAD) {
            needsBlankIcon = true;
        }
        return inputManager != null ? inputManager.handleMotionEvent(motionEvent) || super.dispatchTouchEvent(motionEvent) : super.dispatchTouchEvent(motionEvent);
    }

    @Override
    public final void onPointerCaptureChange(boolean hasCapture)
    {
        super.onPointerCaptureChange(hasCapture);
        if (inputManager != null)
        {
            MouseTracker mouseTracker = inputManager.mouseTracker;
            if (mouseTracker != null)
            {
                // Keeps the tracker's capture flag in step with the system. onResolvePointerIcon
                // reads this flag.
                mouseTracker.captured = hasCapture;
            }
            if (hasCapture)
            {
                // With idleSince at 0, recentlyChanged in onResolvePointerIcon computes now minus
                // 0, which is far above 5000 ms. So capture turns that window off at once.
                inputManager.idleSince = 0L;
            }
            VrScene scene = inputManager.host;
            scene.toastOverlay.show(500, "Mouse ".concat(hasCapture ? "captured..." : " released..."));
            // Stores the capture state under a fixed key, so it is saved for both true and false.
            SettingsStore.putBoolean("Is pointer captured", hasCapture);
        }
    }

    @Override
    public final PointerIcon onResolvePointerIcon(MotionEvent motionEvent, int pointerIndex)
    {
        float cursorY = inputManager.pointerController.position.y;
        VrScene scene = inputManager.host;
        // Example: screenHeight 1080 and cursorY 1040 give 40, which is below 50, so the cursor
        // counts as near the bottom edge.
        float distanceFromBottom = scene.screenHeight - cursorY;
        boolean recentlyChanged = System.currentTimeMillis() - inputManager.idleSince < 5000L;
        // The non-short-circuit | evaluates both sides. The default icon is shown for an
        // uncaptured, trapped pointer within 50 px of the top or bottom in fullscreen outside VR
        // mode, or in fullscreen within 5000 ms of idleSince.
        if ((!inputManager.mouseTracker.captured && scene.isFullscreen && inputManager.pointerTrapped
                && (distanceFromBottom < 50.0f || cursorY < 50.0f) && !scene.isVrMode)
                | (recentlyChanged && scene.isFullscreen))
        {
            return super.onResolvePointerIcon(motionEvent, pointerIndex);
        }
        else
        {
            // A transparent 1x1 icon hides the system cursor
            if (needsBlankIcon)
            {
                // Pixel value 0 in ARGB_8888 has zero alpha, so the 1x1 bitmap is fully
                // transparent. The hotspot is at 0,0.
                int[] pixels = new int[1];
                pixels[0] = 0;
                Bitmap bm = Bitmap.createBitmap(pixels, 1, 1, Bitmap.Config.ARGB_8888);
                pointerIcon = PointerIcon.create(bm, 0.0f, 0.0f);
                needsBlankIcon = false;
            }

            return pointerIcon;
        }
    }
}

/*
 * A frame layout that sends captured pointer events straight to the InputController and returns
 * the controller's result without calling the default dispatch. setInputManager must be called
 * before any capture events arrive.
 */
package com.garsanix.vr_desktop.Input;

import app.input.InputController;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class RootLayout extends FrameLayout {
    public InputController inputManager;

    public void setInputManager(InputController inputManager) {
        this.inputManager = inputManager;
    }

    public RootLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public final boolean dispatchCapturedPointerEvent(MotionEvent motionEvent) {
        return this.inputManager.handleMotionEvent(motionEvent);
    }
}

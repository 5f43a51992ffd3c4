package com.garsanix.vr_desktop.Applications;

import androidx.lifecycle.MultiRoleTask;

import app.window.WindowGroup;
import app.window.RenderableWindow;
import app.window.FrameBufferedWindow;
import app.window.AndroidViewWindow;
import app.window.DesktopSurface;
import app.window.Component;
import app.window.TouchGroup;

import app.download.VrScene;

import app.bridge.ApplicationComponents;
import app.bridge.FramedWindowPageListener;
import app.bridge.FramedWindowController;
import app.bridge.MaximizeStateListener;
import app.bridge.WindowStateListener;
import app.bridge.WindowConfig;

import app.projection.PerspectiveProjection;
import app.projection.OrthoProjection;

import app.metrics.ViewMetrics;

/** A typical application is a rectangular container displaying a content to the user. The user can change the size and position of the container and interact with the contents of the app. */
public class FramedWindowApplication implements ApplicationComponents{

    public VrScene          app;
    public PerspectiveProjection viewport;
    public FrameBufferedWindow  window;
    public DesktopSurface       frame;
    public RenderableWindow     content;
    
    /**
     * When true, saved* hold the bounds from before updateLayout(), and restoreSize() may apply
     * them.
     */
    public boolean sizeSaved;
    public int savedWidth, savedHeight;
    public float savedX, savedY;

    /** Subclasses that prepare their settings first call initialize() themselves. */
    public FramedWindowApplication(){}

    /**
     * Builds the whole window immediately. Subclasses that must create content first use the
     * no-argument constructor.
     */
    public FramedWindowApplication(WindowConfig settings){
        initialize(settings);
    }

    @Override
    public final FrameBufferedWindow getWindow(){
        return window;
    }
    /** Removes the window from its parent and releases it. */
    public synchronized void close(){
        FrameBufferedWindow current = window;
        // A window that is already closed makes repeated calls no-ops.
        if(current == null)return;
        
        WindowGroup parent = current.parent;
        if(parent != null)parent.removeChild(current);
        
        // Fired before window is cleared, while getWindow() still returns it.
        current.fireCallback();
        
        // From here on getWindow() returns null. The remaining teardown runs on the render
        // thread.
        window = null;
        app.queueEvent(new MultiRoleTask(this, 6));
    }
    
    // Initialization
    public final void initialize(WindowConfig settings){
        content = settings.content;
        ViewMetrics  metrics = settings.metrics;
        // Borders are added only for visible frames. For example, content 500 wide with 8-unit
        // side borders becomes 516.
        if(settings.visible){
            /** Add the frame borders to the content size. */
            settings.width += metrics.getLeftWidth(settings.scale) + metrics.getRightWidth(settings.scale);
            settings.height += metrics.getTopHeight(settings.scale, settings.angle) + metrics.getBottomHeight(settings.scale);
        }
        
        viewport = new PerspectiveProjection(settings.app, settings.posX, settings.posY,
                                            settings.width, settings.height);
        window = new FrameBufferedWindow(app = settings.app, viewport, app.leftDrawList);
        window.hasPendingDraw = true;
        (frame = new DesktopSurface(app, new OrthoProjection(settings.width, settings.height),
                            metrics, new FramedWindowController(this, settings))).target = viewport;
        // Unfocusable settings leave the frame inactive.
        frame.active = settings.focusable;
        
        // Scale the window frame to its specified scale factor.
        frame.view.setScale(settings.scale);
        // Only AndroidViewWindow content follows the frame's scale.
        if(content instanceof AndroidViewWindow)
            ((AndroidViewWindow)content).view.setScale(settings.scale);
        
        // The frame is appended before the content.
        window.appendChild(frame);
        window.appendChild(content);
        
        frame.view.addMessageListener(new FramedWindowPageListener(this, settings.angle, settings.decorated,
                        settings.resizable));
        /** Listener for changes of the window state. */
        final MaximizeStateListener resizeListener = new MaximizeStateListener(FramedWindowApplication.this);
        // Every initialize() adds one more listener to the app-wide list.
        app.modeListeners.add(resizeListener);
        content.setCallback(new WindowStateListener(FramedWindowApplication.this, resizeListener));
    }
    @Override
    public final PerspectiveProjection getProjection(){
        return viewport;
    }
    
    // Move/Resize functions
    /** Resizes the app to fill the view width and screen height plus the frame, saving the previous bounds first. */
    public final void updateLayout(){
        
        PerspectiveProjection projection = (PerspectiveProjection)frame.target;
        /** Save the current size and position so we can restore it if necessary. */
        if(!sizeSaved){
            savedWidth = projection.width;
            savedHeight = projection.height;
            savedX = projection.velocityYaw;
            savedY = projection.velocityPitch;
            sizeSaved = true;
        }
        float scale = frame.view.getScale();
        // Height is the screen height plus the scaled border heights plus 16. At scale 1.5 with
        // borders of 30 and 10, that is screenHeight + 76.
        frame.requestSize(app.getEyeWidth() + frame.metrics.getLeftWidth(scale) +
                  frame.metrics.getRightWidth(scale), app.screenHeight +
                  (int)(scale * (frame.metrics.topBorderHeight() + frame.metrics.bottomBorderHeight())) + 16);
        /** Move the window against the offset of the enclosing touch group. */
        TouchGroup   input =  null;
        Component   parent = window;
        // Walks up to the nearest TouchGroup ancestor. When there is none the position is left as
        // is.
        while(parent != null && !(parent instanceof TouchGroup))
            parent = parent.getParent();
        input = (TouchGroup)parent;
        if(input != null)
            projection.setVelocity(-input.offsetX, -input.offsetY);
    }
    /** Restores the size and position saved by updateLayout(). */
    public final void restoreSize(){
        // Does nothing unless updateLayout() saved bounds. Clearing the flag lets the next
        // updateLayout() save again.
        if(!sizeSaved)return;
        
        frame.requestSize(savedWidth, savedHeight);
        ((PerspectiveProjection)frame.target).setVelocity(savedX, savedY);
        sizeSaved = false;
    }
    
    // Fullscreen mode
    public void setFullscreen(boolean value){
        
        frame.setFullscreen(value, false, true);
    }
}

/*
 * Owns the GL view of the desktop scene and the state shared around rendering: screen size, VR
 * split-screen mode, per-eye viewports, layer matrices, orientation and the mode listeners. The
 * constructor puts the GL view beneath the root layout's other children and registers a frame
 * callback with the Choreographer. It also stores the static dispatcher that the tasks in this
 * package post to. Switching VR mode calls onStart on every listener, applies the orientation
 * saved for the new mode, then calls onVisibilityChanged on every listener with the new state.
 */
package app.download;

import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.DisplayMetrics;
import android.view.Choreographer;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import app.cache.AppSupport;
import app.input.InputController;
import app.input.KeyboardInputController;
import app.touch.AppLog;
import app.touch.FrameDispatcher;
import app.touch.GlSurfaceCallback;
import app.touch.QuadMesh;
import app.touch.SettingsStore;
import app.touch.ShaderProgram;
import app.touch.ToastOverlay;
import app.window.ContainerComponent;
import app.window.WindowGroup;
import com.garsanix.browser_module.OpenGLView;
import com.garsanix.vr_desktop.Applications.SettingsApplication;
import com.garsanix.vr_desktop.Input.RootLayout;
import com.garsanix.vr_desktop.LaunchActivity;
import com.garsanix.vr_desktop.MyApplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ui.support.MultiRoleDelegate;

public final class VrScene {
    /**
     * This field is static and reassigned by each constructor, so classes reading
     * VrScene.dispatcher get the latest scene's dispatcher.
     */
    public static FrameDispatcher dispatcher;
    public final DeployHandler handler;

    public final LaunchActivity activity;
  public final ViewGroup container;
  public int screenHeight;
  public int screenWidth;
  public final OpenGLView view;
    public final KeyboardInputController touchInput;
    public boolean isVrMode = false;
    public float transitionProgress = 0;
  public float scrollOffset = 0;
    /**
     * A synchronized list, walked by index with its size re-read on each pass.
     */
    public final List modeListeners = Collections.synchronizedList(new ArrayList());
  public final LoadingShader loadingShader;
  public float minFrameTime = 34;
  public final ArrayList frameTasks = new ArrayList();
  public final ArrayList runningFrameTasks = new ArrayList();
  public final ShaderProgram leftDrawList = new ShaderProgram(false);
  public final ShaderProgram rightDrawList = new ShaderProgram(true);
    public final androidx.fragment.app.MultiRoleHolder uiRoot = new androidx.fragment.app.MultiRoleHolder((androidx.fragment.app.IdentityMarker) null);
    public final androidx.fragment.app.MultiRoleHolder leftLayer = new androidx.fragment.app.MultiRoleHolder((androidx.fragment.app.IdentityMarker) null);
    public final androidx.fragment.app.MultiRoleHolder rightLayer = new androidx.fragment.app.MultiRoleHolder((androidx.fragment.app.IdentityMarker) null);
    public final MultiRoleDelegate themeFiles = new MultiRoleDelegate(17, 0);
    public boolean isFullscreen;
  public boolean isDesktopMode;
    public int frameCounter;
    public long lastFrameTime;
    public QuadMesh screensaverMesh;
    public ToastOverlay toastOverlay;
    public LoadingShader overlayShader;
    public WindowGroup rootNode;
    public Runnable screensaverTask;
    public ContainerComponent leftRenderPass;
    public ContainerComponent rightRenderPass;
    public float screensaverOffset;
    public InputController inputController;

    public TaggedHolder resourceHolder;
    /** Environment variables given by launch options to the apps started from the launcher. */
    public final MultiRoleDelegate environment = new MultiRoleDelegate(17, 0);
    public boolean keepWindowPositions;

    static {
        boolean devBuild;
        // split with limit 2 keeps everything after the first hyphen together. With the suffix
        // "nightly" the equality test fails, so isDevBuild is false and the device model is never
        // read.
        String[] strArrSplit = "1.9.4-nightly".split("-", 2);
        if (strArrSplit[1].equals("dev") && !AppSupport.getDeviceModel().equals("Samsung SM-G965F")) {
            devBuild = true;
        } else {
            devBuild = false;
        }
        isDevBuild = devBuild;
    }

    public static final boolean isDevBuild;

    public VrScene(LaunchActivity activity, RootLayout rootLayout, FrameDispatcher dispatcher) {
        this.activity = activity;
    this.container = rootLayout;
        this.dispatcher = dispatcher;
        // The handler shares the dispatcher's looper, so its messages run on the dispatcher's
        // thread.
        this.handler = new DeployHandler(this, dispatcher.handler.getLooper());
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
    this.screenWidth = displayMetrics.widthPixels;
    this.screenHeight = displayMetrics.heightPixels;
        this.view = new OpenGLView(activity);
    this.view.threadGroup = ((MyApplication) activity.getApplicationContext()).threadGroup;
    this.view.getHolder().addCallback(new GlSurfaceCallback(this.view));
        // Choreographer.getInstance belongs to the calling thread and needs a Looper there, so the
        // constructor must run on a thread that has one.
        Choreographer choreographer = Choreographer.getInstance();
    this.view.choreographer = choreographer;
        app.tasks.FrameDispatcher frameDispatcher = new app.tasks.FrameDispatcher(this.view, 1);
    this.view.frameCallback = frameDispatcher;
        choreographer.postFrameCallback(frameDispatcher);
    this.view.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
        this.view.setListener(new ScreenRenderer(this));
        // Index 0 places the GL view before the layout's other children, so they are drawn above
        // it.
        rootLayout.addView(this.view, 0);
        this.touchInput = new KeyboardInputController(this);
        this.loadingShader = new LoadingShader(activity, "loadingShader.txt", false);
    }

    public final int getEyeWidth() {
        if (this.isVrMode) {
            // In VR each eye gets half the screen: a screen 2560 pixels wide gives 1280 per eye.
            return this.screenWidth / 2;
        }
    return this.screenWidth;
    }

    public final boolean isAnimating() {
        // Any nonzero transition progress, negative values included, counts as animating.
        return this.transitionProgress != 0;
    }

    public final void queueEvent(Runnable runnable)
    {
        view.queueEvent(runnable);
    }

    /**
     * Run on the GL thread after a window or panel went away: the next frame draws the scene
     * without it.
     */
    public final void dispose()
    {
        requestRender();
    }

    public final void log(String message)
    {
        AppLog.error("sdf", message);
    }

    public final void requestRender()
    {
    // Only raises the view's flag; no drawing happens in this call.
    this.view.renderRequested = true;
    }

    public final void prepareViewport(boolean isRightEye, boolean clearBuffers)
    {
        // Draws to the default framebuffer. The scissor box matches the viewport, so the clear
        // touches only this eye's area.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);

    int pass_width = getEyeWidth(); // Ширина прохода
    int pass_height = this.screenHeight;       // Высота прохода

        if (isRightEye) {
            float offsetX = 0;
            // В VR-режиме правый глаз сдвигается на ширину прохода
      if (this.isVrMode) offsetX += pass_width;

            GLES20.glViewport((int)offsetX, 0, pass_width, pass_height);
            GLES20.glScissor((int)offsetX, 0, pass_width, pass_height);
        } else {
            // Левый глаз всегда (0, 0)
            GLES20.glViewport(0, 0, pass_width, pass_height);
            GLES20.glScissor(0, 0, pass_width, pass_height);
        }

        GLES20.glEnable(GLES20.GL_SCISSOR_TEST);
        if (clearBuffers) {
            GLES20.glClearColor(0, 0, 0, 0);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        }
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
    // leftDrawList is made current for both eyes.
    leftDrawList.use();
    }

    public final void setScrollOffset(float newOffset)
    {
        this.scrollOffset = newOffset;
        androidx.fragment.app.MultiRoleHolder surfacePassLeft = this.leftLayer;
        // Both layer matrices are reset before translating, so the offset is absolute rather than
        // added to the previous one. The left layer moves by +offset and the right layer by
        // -offset.
        Matrix.setIdentityM((float[])surfacePassLeft.k, 0);
        androidx.fragment.app.MultiRoleHolder surfacePassRight = this.rightLayer;
        Matrix.setIdentityM((float[])surfacePassRight.k, 0);
        surfacePassLeft.translate(this.scrollOffset, 0.0f);
        surfacePassRight.translate(-this.scrollOffset, 0.0f);
    this.requestRender();
    }

    public final void setOrientation(int orientation, boolean notify) {
        LaunchActivity activity = this.activity;
        AppSupport.applyOrientation(activity, orientation);
    this.requestRender();
  dispatcher.postDelayed(new androidx.lifecycle.MultiRoleTask(this, 11), "requestRender() after changing orientation", 250L);
        // The activity's requested orientation is captured the first time this runs while the
        // stored value is -1; this method does not refresh it afterwards.
        if (AppSupport.requestedOrientation == -1) {
            AppSupport.requestedOrientation = activity.getRequestedOrientation();
        }
        // With notify set, listeners are told only when the orientation differs from that captured
        // value; without notify they are never told here.
        if (AppSupport.requestedOrientation == orientation) {
            if (notify) return;
        }
        if (notify) {
            // All onStart calls finish before any onVisibilityChanged call, which passes the
            // current isVrMode.
            for (int i = 0; i < this.modeListeners.size(); ++i) {
                ((DeployListener)modeListeners.get(i)).onStart();
            }
            for (int i = 0; i < this.modeListeners.size(); ++i) {
                ((DeployListener)modeListeners.get(i)).onVisibilityChanged(this.isVrMode);
            }
        }
    }

    public final void setVrMode(boolean nextIsVrMode) {
        // Asking for the mode already in force does nothing and notifies no one.
        if (this.isVrMode == nextIsVrMode) return;

        for (int i = 0; i < this.modeListeners.size(); ++i) {
            ((DeployListener)this.modeListeners.get(i)).onStart();
        }

        // The mode is flipped only after every listener's onStart, so those calls still see the
        // old mode.
        this.isVrMode = nextIsVrMode;

        String orientationKey;
        String str = SettingsApplication.PAGE_URL;
        if (nextIsVrMode) {
            orientationKey = "Settings_General_ScreenOrientationVR";
        } else {
            orientationKey = "Settings_General_ScreenOrientation";
        }
        int orientation = SettingsStore.getInt(orientationKey, 0);
        // Passing notify as false keeps setOrientation from notifying listeners; they are told
        // once, below.
        setOrientation(orientation, false);

        for (int i = 0; i < this.modeListeners.size(); ++i) {
            DeployListener surfaceListener = (DeployListener)this.modeListeners.get(i);
            surfaceListener.onVisibilityChanged(nextIsVrMode);
        }
    }
}

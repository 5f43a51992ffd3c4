/*
 * Runs one of many unrelated jobs on whatever thread executes it; j picks the job and k holds its
 * object, which each case casts to its own type. The jobs include draining timed mouse and stylus
 * input queues, resetting and freeing GL state, serving request-reply connections on a loopback
 * socket, starting the X11 server, running app startup and reporting pairing results. A kind with
 * no case, such as 4 or 21, does nothing. A mismatch between j and the type of k throws
 * ClassCastException on run. The local i is shared scratch: case 3 uses it as a list index and
 * case 13 as a timeout flag.
 */
package androidx.lifecycle;

import android.content.SharedPreferences;
import android.opengl.GLES20;
import android.os.SystemClock;

import app.bridge.FramedWindowController;
import app.bridge.GestureTutorialDialog;
import app.bridge.MaximizeStateListener;
import app.bridge.SelfThemedWindowController;
import app.cache.AppSupport;
import app.desktop.input.NomXWindow;
import app.desktop.input.XvfbWindow;
import app.download.AppTask;
import app.download.DeployListener;
import app.download.LicenseManager;
import app.download.PromptResultHandler;
import app.download.ScreenRenderer;
import app.download.StartupTask;
import app.download.TaggedHolder;
import app.download.VrScene;
import app.download.ViewPoseProvider;
import app.gms.bridge.DesktopHandler;
import app.input.ButtonTracker;
import app.input.InputController;
import app.input.KeyboardInputController;
import app.input.StylusTouchListener;
import app.input.TouchPoint;
import app.pairing.ConnectionCallback;
import app.pairing.PairingResultListener;

import app.projection.PerspectiveProjection;
import app.window.Component;
import app.window.FrameBufferedWindow;
import app.window.WindowGroup;
import app.window.BaseWindowGroup;

import com.garsanix.vr_desktop.Applications.BrowserApplication;
import com.garsanix.vr_desktop.Applications.FramedWindowApplication;
import com.garsanix.vr_desktop.Applications.LauncherApplication;
import com.garsanix.vr_desktop.Applications.SelfThemedApplication;
import com.garsanix.vr_desktop.Applications.SettingsApplication;
import com.garsanix.vr_desktop.LaunchActivity;
import com.garsanix.vr_desktop.Linux.X11.NomX;
import com.garsanix.vr_desktop.NativeUtils;
import com.garsanix.vr_desktop.PhantomProcessKillingDisablingGuide.PhantomProcessKillingDisablingGuideActivity;

import app.framebuffer.OffscreenTarget;



import app.touch.AppLog;
import app.touch.ButtonPointerSample;
import app.touch.GlSurfaceCallback;
import app.touch.GlUtils;
import app.touch.MouseTracker;
import app.touch.PointerSample;
import app.touch.SettingsStore;
import app.touch.ShaderProgram;

import ui.support.MultiRoleDelegate;
import support.NomXDisposer;

import util.Preconditions;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import nom.vrd.R;


public final class MultiRoleTask implements Runnable {
    public final int j;
    public final Object k;

    public MultiRoleTask(Object target, int i) {
        this.j = i;
        this.k = target;
    }

    @Override
    public final void run() {
        int i = 0;
        String line = null;
        switch (this.j) {
            case 2:
                MouseTracker mouseTracker = (MouseTracker) this.k;
                // The whole drain holds the queue's lock, so other code locking the queue waits
                // until the drain returns.
                synchronized (mouseTracker.queue) {
                    long uptimeMillis = SystemClock.uptimeMillis();
                    while (true) {
                        PointerSample pointerSample = (PointerSample) mouseTracker.queue.peek();
                        // Only samples whose timestamp is not after now are delivered, oldest
                        // first. At uptime 1000, a sample stamped 990 goes out and one stamped
                        // 1010 stays queued.
                        if (pointerSample != null && pointerSample.timestamp <= uptimeMillis) {
                            if (pointerSample instanceof ButtonPointerSample) {
                                float x = pointerSample.x;
                                float y = pointerSample.y;
                                mouseTracker.listener.moveCursor(x, y, ((ButtonPointerSample) pointerSample).pressed);
                            } else {
                                ButtonTracker buttonTracker = mouseTracker.listener;
                                float x = pointerSample.x;
                                float y = pointerSample.y;
                                ((InputController) buttonTracker.owner).loadCursorImages();
                                InputController.setInputMode((InputController) buttonTracker.owner, 2);
                                ((InputController) buttonTracker.owner).markActivity();
                                ((InputController) buttonTracker.owner).resetVisibilityTimer(false);
                                ((InputController) buttonTracker.owner).pointerController.moveBy(-x, -y, true);
                            }
                            // A sample is removed only after delivery, so the next peek sees the
                            // following one.
                            mouseTracker.queue.remove();
                        } else if (mouseTracker.queue.size() > 0) {
                            // Samples remain but all lie in the future, so dispatchTask is
                            // scheduled to try again instead of waiting here.
                            mouseTracker.dispatcher.schedule("dispatch mouse queued event", mouseTracker.dispatchTask);
                            return;
                        } else {
                            return;
                        }
                    }
                }
            case 3:
                ScreenRenderer screenRenderer = (ScreenRenderer) ((GlSurfaceCallback) this.k).glView.listener;
                screenRenderer.getClass();
                // The renderer string decides finishOnFrame, which is true only for one exact
                // renderer name compared with equals.
                String renderer = GLES20.glGetString(7937);
                AppLog.error("sdf", "GL_RENDERER = " + renderer);
                AppLog.error("sdf", "GL_VENDOR = " + GLES20.glGetString(7936));
                AppLog.error("sdf", "GL_VERSION = " + GLES20.glGetString(7938));
                screenRenderer.finishOnFrame = renderer.equals("Mali-400 MP");
                AppLog.error("sdf", "Mali400 workaround status: " + screenRenderer.finishOnFrame);
                VrScene vrScene = (VrScene) screenRenderer.owner;
                // Both draw lists and the loading and overlay shaders, which may be null, lose
                // their linked flag. Then the shared texture cache is cleared and each root child
                // is released.
                vrScene.leftDrawList.linked = false;
                vrScene.rightDrawList.linked = false;
                ShaderProgram loadingShader = vrScene.loadingShader;
                if (loadingShader != null) {
                    loadingShader.linked = false;
                }
                ShaderProgram overlayShader = vrScene.overlayShader;
                if (overlayShader != null) {
                    overlayShader.linked = false;
                }
                GlUtils.textures.clear();
                Iterator<Component> it = ((List<Component>) vrScene.rootNode.getChildren()).iterator();
                while (it.hasNext()) {
                    it.next().release();
                }
                while (true) {
                    // The listener list and its size are read fresh on each pass, so listeners
                    // added during an onPause call are reached too.
                    List<DeployListener> list = vrScene.modeListeners;
                    if (i < list.size()) {
                        list.get(i).onPause();
                        i++;
                    } else {
                        return;
                    }
                }
            case 5:
                // Steps the browser window's session back one page; the content is cast to an
                // AndroidViewWindow to reach it.
                FramedWindowApplication framedWindowApplication = (BrowserApplication) this.k;
                String startPageUrl = BrowserApplication.startPageUrl;
                ((app.window.AndroidViewWindow) framedWindowApplication.content).view.getSession().goBack();
                return;
            case 6:
                ((FramedWindowApplication) this.k).app.dispose();
                return;
            case 7:
                ((FramedWindowController) this.k).application.app.dispose();
                return;
            case 8:
                ((MaximizeStateListener) this.k).application.updateLayout();
                return;
            case 9:
                ((SelfThemedApplication) this.k).host.dispose();
                return;
            case 10:
                ((SelfThemedWindowController) this.k).application.host.dispose();
                return;
            case 11:
                VrScene scene = (VrScene) this.k;
                boolean devBuild = VrScene.isDevBuild;
                scene.requestRender();
                return;
            case 12:
                VrScene renderedScene = (VrScene) ((ScreenRenderer) this.k).owner;
                renderedScene.requestRender();
                // After requesting a frame, the screensaver task is posted 10000 ms (10 s) ahead.
                VrScene.dispatcher.postDelayed(renderedScene.screensaverTask, "requestRender() to maybe trigger screensaver", 10000L);
                return;
            case 13:
                DesktopHandler desktopHandler = (DesktopHandler) this.k;
                desktopHandler.getClass();
                try {
                    // Binds only to the loopback address with a backlog of 50. If binding fails,
                    // the stack trace is printed and the job ends without serving.
                    desktopHandler.target = new ServerSocket(24012, 50, InetAddress.getByName("127.0.0.1"));
                } catch (IOException e) {
                    e.printStackTrace();
                    return;
                }
                // Serves one connection at a time until active turns false. Because accept blocks,
                // clearing active takes effect only after the next connection arrives or the
                // accept throws.
                while (desktopHandler.active) {
                    // Any exception for one client, including an interrupted sleep, is caught
                    // after this block and the loop moves on. Try-with-resources closes the socket
                    // either way.
                    try (Socket socket = ((ServerSocket) desktopHandler.target).accept()) {
                        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                        InputStream inputStream = socket.getInputStream();
                        byte[] buffer = new byte[1024];
                        int attempts = 0;
                        while (true) {
                            // Waits up to 100 polls of 10 ms, about one second, for the first
                            // bytes. i becomes 1 on timeout and 0 once data has arrived.
                            if (attempts >= 100) {
                                i = 1;
                                break;
                            }
                            if (inputStream.available() > 0) {
                                // Takes everything available at that moment, in pieces of at most
                                // 1024 bytes, and treats it as the whole request without waiting
                                // further.
                                while (true) {
                                    int available = inputStream.available();
                                    if (available <= 0) {
                                        break;
                                    }
                                    if (available > 1024) {
                                        inputStream.read(buffer, 0, 1024);
                                        byteArrayOutputStream.write(buffer, 0, 1024);
                                    } else {
                                        inputStream.read(buffer, 0, available);
                                        byteArrayOutputStream.write(buffer, 0, available);
                                    }
                                }
                                i = 0;
                                break;
                            } else {
                                Thread.sleep(10L);
                                attempts++;
                            }
                        }
                        if (i != 0) {
                            AppLog.error("sdf", "Reading from client timeout");
                        } else {
                            // The reply is the header text in k followed by the body bytes in l,
                            // as MultiRoleProvider's first constructor stores them. The stream is
                            // closed after writing.
                            MultiRoleProvider response = desktopHandler.handleRequest(desktopHandler.parseRequest(byteArrayOutputStream.toString()));
                            OutputStream outputStream = socket.getOutputStream();
                            outputStream.write(((String) response.k).getBytes());
                            outputStream.write((byte[]) response.l);
                            outputStream.flush();
                            outputStream.close();
                        }
                        socket.close();
                    } catch (Exception ignored) {
                    }
                }
                return;
            case 14:
                KeyboardInputController keyboardInputController = (KeyboardInputController) this.k;
                SelfThemedApplication selfThemedApplication = keyboardInputController.application;
                if (selfThemedApplication != null) {
                    BaseWindowGroup windowGroup = selfThemedApplication.surface.root;
                    // Only a visible keyboard root is hidden, which also clears touchable and
                    // disposes the controller's host. Nothing happens when there is no application
                    // or the root is already hidden.
                    if (windowGroup.visible) {
                        windowGroup.setOwnVisibility(false);
                        keyboardInputController.application.surface.root.touchable = false;
                        keyboardInputController.application.view.host.log("removeKeyTimeouts()");
                        keyboardInputController.host.dispose();
                        return;
                    }
                    return;
                }
                return;
            case 15:
                StylusTouchListener stylusTouchListener = (StylusTouchListener) this.k;
                synchronized (stylusTouchListener.history) {
                    // Until the stylus has moved at least moveSlop, queued points are held, and
                    // flushTask is scheduled again while any remain. Once past the slop, every
                    // queued point is delivered as a tap at its position and removed, oldest
                    // first, all under the history lock.
                    if (stylusTouchListener.movedDistance < stylusTouchListener.moveSlop) {
                        if (stylusTouchListener.history.size() > 0) {
                            stylusTouchListener.target.schedule("dispatch stylus move event", stylusTouchListener.flushTask);
                            return;
                        }
                        return;
                    }
                    while (true) {
                        TouchPoint touchPoint = (TouchPoint) stylusTouchListener.history.peek();
                        if (touchPoint == null) {
                            return;
                        }
                        stylusTouchListener.handler.tapAt(touchPoint.x, touchPoint.y);
                        stylusTouchListener.history.remove();
                    }
                }
            case 16:
                ArrayList args = (ArrayList) this.k;
                NomX nomX = NomX.instance;
                // Sets the thread affinity with 0 and one less than the CPU count, then calls
                // startX11 with the arguments as a string array. The log line follows only once
                // startX11 returns.
                NativeUtils.nativeSetThreadAffinity(0, NativeUtils.nativeGetNumCPUs() - 1);
                NomX.startX11((String[]) args.toArray(new String[0]));
                AppLog.error("NomX", "X11 thread finished.");
                return;
            case 17:
                TaggedHolder taggedHolder = (TaggedHolder) this.k;
                // Scroll clamping against the event queue happens only outside VR mode and with
                // the looking-around setting off. The launcher surface's container is notified in
                // every case.
                if (!((LicenseManager) taggedHolder.extra).scene.isVrMode) {
                    String pageUrl = SettingsApplication.PAGE_URL;
                    if (!SettingsStore.getBoolean("Settings_General_LookingAround", false)) {
                        Iterator<Component> childIterator = ((List<Component>) ((LicenseManager) taggedHolder.extra).trialState.children).iterator();
                        while (childIterator.hasNext()) {
                            childIterator.next().clampScroll(((LicenseManager) taggedHolder.extra).eventQueue);
                        }
                    }
                }
                FrameBufferedWindow frameBufferedWindow = ((LicenseManager) taggedHolder.extra).launcher.surface;
                frameBufferedWindow.getClass();
                Component.notifyContainer(frameBufferedWindow, false);
                return;
            case 18:
                StartupTask startupTask = (StartupTask) this.k;
                LicenseManager licenseManager = startupTask.host;
                licenseManager.getClass();
                // The busy-loop setting is turned off on every startup.
                SettingsStore.putBoolean("Settings_Linux_BusyLoop", false);
                boolean hasAccess = AppSupport.checkAccess(licenseManager.activity);
                AppLog.error("sdf", "" + hasAccess);
                if (!hasAccess) {
                    // Without access, AppTask kind 8 is posted after a random 72 to 143 seconds:
                    // nextInt(72) gives 0 to 71, plus 72, times 1000 ms.
                    licenseManager.postDelayed(new AppTask(licenseManager, 8), "", (new Random().nextInt(72) + 72) * 1000);
                }
                licenseManager.launcher = new LauncherApplication(licenseManager.scene);
                licenseManager.launcher.projection.setVelocity(-licenseManager.eventQueue.offsetX, -licenseManager.eventQueue.offsetY);
                licenseManager.trialState.addChild(licenseManager.launcher.surface, true);
                licenseManager.wallpaper.surface = new PromptResultHandler(licenseManager, 5);
                // On a first launch, the current time is stored under its key only if none is
                // stored yet, and that key's listeners are notified by hand after the raw editor
                // write. On a later launch whose stored version differs from 50, a report with the
                // old version is sent and 50 is stored.
                if (SettingsStore.getBoolean("First launch", true)) {
                    long time = new Date().getTime();
                    if (SettingsStore.prefs.getLong("Server signature", -1L) == -1) {
                        SharedPreferences.Editor editor = SettingsStore.prefs.edit();
                        editor.putLong("Server signature", time);
                        editor.apply();
                        SettingsStore.listeners.notifyListeners("Server signature");
                    }
                    SettingsStore.putInt(50, "App version");
                    Preconditions.sendReport("blatloff", "Rmlyc3RMYXVuY2g", AppSupport.buildSupportReport(licenseManager.activity, false));
                } else if (50 != SettingsStore.getInt("App version", 0)) {
                    Preconditions.sendPending("QXBwVXBkYXRl", AppSupport.buildSupportReport(licenseManager.activity, false) + "<pre><br>Old version: " + SettingsStore.getInt("App version", 0) + "</pre>", true, false, null);
                    SettingsStore.putInt(50, "App version");
                }
                // Boot time is the nanoseconds since startNanos divided by 1e9; for example,
                // 2500000000 ns gives 2.5 s.
                float bootTime = ((float) (System.nanoTime() - licenseManager.startNanos)) / 1.0E9f;
                SettingsStore.putFloat("Performance_Boot_Time", bootTime);
                AppLog.error("sdf", "Time to start: " + bootTime);
                // First launch is cleared only after the reports above, so a failure before this
                // line repeats the first-launch path on the next start.
                SettingsStore.putBoolean("First launch", false);
                new Thread(licenseManager.threadGroup, new AppTask(licenseManager, 9), "nomThread1").start();
                licenseManager.scene.touchInput.provider = new ViewPoseProvider(licenseManager, licenseManager.scene.touchInput);
                PerspectiveProjection.setMaxYaw(PerspectiveProjection.getMaxYaw());
                return;
            case 19:
                ConnectionCallback pairingTask = (ConnectionCallback) this.k;
                GestureTutorialDialog guideHelper = PhantomProcessKillingDisablingGuideActivity.gestureTutorial;
                // Reports result code -1 with false to the connection callback.
                pairingTask.onConnectionResult(-1, false);
                return;
            case 20:
                PairingResultListener pairingResultListener = (PairingResultListener) this.k;
                PhantomProcessKillingDisablingGuideActivity phantomProcessKillingDisablingGuideActivity = pairingResultListener.activity;
                // On success, the fixed flag is stored first. Either outcome jumps to its own
                // result page and sends a report, and the failure report also carries the log.
                // connectionCheckStarted is cleared afterwards in both cases.
                if (pairingResultListener.paired) {
                    GestureTutorialDialog successGuideHelper = PhantomProcessKillingDisablingGuideActivity.gestureTutorial;
                    SettingsStore.putBoolean("ppkt phantom process fixed", true);
                    phantomProcessKillingDisablingGuideActivity.jumpToPage(R.id.ppkt_fixingSuccessful_page);
                    Preconditions.sendPending("UFBLVFN1Y2Nlc3M", AppSupport.buildSupportReport(phantomProcessKillingDisablingGuideActivity, false), false, false, null);
                } else {
                    GestureTutorialDialog failureGuideHelper = PhantomProcessKillingDisablingGuideActivity.gestureTutorial;
                    phantomProcessKillingDisablingGuideActivity.jumpToPage(R.id.ppkt_fixingFailed_page);
                    Preconditions.sendPending("UFBLVEZhaWxlZA", AppSupport.buildSupportReport(phantomProcessKillingDisablingGuideActivity, false) + "<pre><br>Failure reason: Fixing failed.</pre><pre>Logcat:<br>===========<br>" + AppLog.getLog() + "</pre>", false, false, null);
                }
                phantomProcessKillingDisablingGuideActivity.connectionCheckStarted = false;

                return;
            case 23:
                OffscreenTarget fboHandle = ((FrameBufferedWindow) this.k).fbo;
                int framebufferId = fboHandle.framebufferId;
                // A framebuffer id of 0 means nothing is allocated, and zeroing both ids after
                // deleting makes a second run do nothing. The GLES deletes need the thread where
                // the GL context is current.
                if (framebufferId != 0) {
                    GLES20.glDeleteFramebuffers(1, new int[]{framebufferId}, 0);
                    GLES20.glDeleteTextures(1, new int[]{fboHandle.textureId}, 0);
                    fboHandle.textureId = 0;
                    fboHandle.framebufferId = 0;
                    return;
                }
                return;
            case 24:
                NomXDisposer nomXDisposer = (NomXDisposer) this.k;
                // Destroys the renderer for the window's screen index, then lowers the X11 count
                // and clears that screen's damage flag.
                NomX.destroyRenderer(((NomXWindow) nomXDisposer.window).screenIndex);
                int screenIndex = ((NomXWindow) nomXDisposer.window).screenIndex;
                NomX.x11State--;
                NomX.damageFlags[screenIndex] = false;
                return;
            case 25:
                ((XvfbWindow) this.k).processEvents();
                return;
        }
    }
}

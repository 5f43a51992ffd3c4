/*
 * For each Linux activity and its render service, the service is built directly and its binder
 * registered with the shadow application, so the activity's bind reaches that service object. The
 * activity is set up while a security manager holds back the DesktopV2 library load, showing that
 * until the load finishes it takes no keys and has not started. Once the load is released, the
 * main looper is idled until the activity binds. Then the surface hand-off by generation,
 * configuration callbacks and unbinding on destroy are checked.
 */
package nom.vrd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.lang.reflect.Proxy;
import java.security.Permission;
import java.time.Duration;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

import app.renderer.RenderService;

/**
 * The nom.vrd Linux activities: each starts its own render service, binds it and hands it the
 * surface it renders into.
 */
@RunWith(RobolectricTestRunner.class)
public class LinuxActivitiesTest {

    private static <A extends LinuxActivity> void startsBindsAndHandsItsSurface(Class<A> activityClass, Class<? extends RenderService> serviceClass) throws Exception {
        // Frames come as the test's clock moves (FrameDispatcher re-posts its frame callback).
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<? extends RenderService> service = Robolectric.buildService(serviceClass).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, serviceClass),
                service.get().onBind(new Intent(app, serviceClass)));

        // Earlier starts are cleared so getNextStartedService below returns the one this activity
        // makes.
        shadowOf(app).clearStartedServices();
        // The renderer library's load is held back until the activity has resumed and taken a key,
        // as a slow load would be: its natives wait for it.
        CountDownLatch load = new CountDownLatch(1);
        // checkPermission allows everything, so this manager can be set and later removed, and
        // checkLink runs for each native library load. This depends on the JVM still permitting
        // System.setSecurityManager.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkLink(String library) {
                // Only DesktopV2 waits on the latch; an interrupt fails the test as an
                // AssertionError.
                if (library.equals("DesktopV2")) try {
                    load.await();
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        });
        ActivityController<A> controller;
        try {
            controller = Robolectric.buildActivity(activityClass).setup();
            assertFalse(controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
            assertFalse(controller.get().started);
        } finally {
            System.setSecurityManager(null);
            load.countDown();
        }
        A activity = controller.get();
        // The renderer library loads on a thread of its own, then the activity sets up on the UI thread.
        for (int i = 0; i < 500 && !activity.bound; i++) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            Thread.sleep(2);
        }
        assertTrue(activity.started);
        assertSame(activity.surfaceView, ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(serviceClass.getName(), started.getComponent().getClassName());
        assertTrue(activity.bound);
        assertNotNull(activity.service);

        // The activity's view gets its surface: the activity hands it to its service's render
        // thread with a new generation. (Robolectric's own SurfaceView has no surface.)
        Surface surface = new Surface(new SurfaceTexture(0));
        // Only getSurface answers, with the real Surface; every other holder method returns null,
        // so one with a primitive return type would throw when called.
        SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(),
                new Class<?>[] {SurfaceHolder.class}, (proxy, method, args) -> method.getName().equals("getSurface") ? surface : null);
        activity.surfaceView = new SurfaceView(activity) {
            @Override
            public SurfaceHolder getHolder() {
                return holder;
            }
        };
        // generation is static, so it is read afresh for each pair; if it is 4 here, the render
        // thread's serial must then be 5.
        int before = LinuxActivity.generation;
        activity.surfaceCreated(holder);
        assertEquals(before + 1, service.get().renderThread.serial);
        assertSame(surface, service.get().renderThread.surface);
        // A call of an older generation is refused; the activity's own clear is taken.
        activity.service.clearSurface(before);
        assertSame(surface, service.get().renderThread.surface);
        activity.surfaceDestroyed(holder);
        assertEquals(null, service.get().renderThread.surface);

        // The window is resized (a change the activity takes itself): what registered with the
        // activity for configuration changes hears of it.
        boolean[] heard = {false};
        activity.registerComponentCallbacks(new ComponentCallbacks() {
            @Override
            public void onConfigurationChanged(Configuration config) {
                heard[0] = true;
            }

            @Override
            public void onLowMemory() {
            }
        });
        Configuration resized = new Configuration(activity.getResources().getConfiguration());
        resized.windowConfiguration.setBounds(new Rect(0, 0, 400, 300));
        controller.configurationChange(resized);
        assertTrue(heard[0]);

        controller.pause().stop().destroy();
        assertTrue(!activity.bound);
        // The service's render thread ends with it.
        service.destroy();
    }

    @Test
    public void eachLinuxActivityStartsBindsAndHandsItsServiceItsSurface() throws Exception {
        // The pairs run in turn within one test, each with its own service and activity, while the
        // static generation and the shadow frame settings carry over.
        startsBindsAndHandsItsSurface(MainActivity.class, MainLinuxService.class);
        startsBindsAndHandsItsSurface(LinuxActivity1.class, LinuxService1.class);
        startsBindsAndHandsItsSurface(LinuxActivity2.class, LinuxService2.class);
    }
}

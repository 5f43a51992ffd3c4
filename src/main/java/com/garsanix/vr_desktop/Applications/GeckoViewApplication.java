/*
 * Builds a framed window whose content is a GeckoView page and supplies random window sizes for
 * subclasses. The constructor creates the view, sets its navigation delegate, and loads and opens
 * the session only when a URL is given. It then wraps the view in an AndroidViewWindow, stores it
 * in the config, and calls initialize(), which adds the frame around it. createRandomBounds keeps
 * static state so successive windows differ in shape, and setFullscreen also asks the page to
 * leave fullscreen when exiting.
 */
package com.garsanix.vr_desktop.Applications;

import com.garsanix.GeckoView.MyGeckoView;
import com.garsanix.vr_desktop.LaunchActivity;

import app.projection.OrthoProjection;

import app.window.AndroidViewWindow;

import java.util.Random;

import org.mozilla.geckoview.GeckoSession;

import app.touch.Offset2D;

import app.download.VrScene;

import app.bridge.GeckoNavigationDelegate;
import app.bridge.GeckoContentDelegate;
import app.bridge.FramedWindowConfig;

public class GeckoViewApplication extends FramedWindowApplication{
    
    /**
     * Offset chosen by the last createRandomBounds call; it is static, so all instances share it,
     * browser windows included.
     */
    public static int lastRandomOffset;
    public static final Random random = new Random();
    public final VrScene environment;

    /**
     * The content is built before initialize() is called, because initialize reads
     * settings.content and puts the frame around it.
     */
    public GeckoViewApplication(FramedWindowConfig settings){

        environment = settings.app;
        LaunchActivity activity = environment.activity;
        
        MyGeckoView browser = MyGeckoView.create(environment);
        GeckoSession session = browser.getSession();
        session.setNavigationDelegate(new GeckoNavigationDelegate(this, browser));
        String url = settings.url;
        // Without a URL, as for a browser pop-up, no page is loaded and the session isn't opened
        // here.
        if(url != null){
            session.loadUri(url);
            session.open(MyGeckoView.getRuntime(activity, SettingsApplication.getGeneralScale(environment)));
        }
        // The content starts with a 1x1 projection, which the config also keeps as
        // contentProjection.
        OrthoProjection contentProjection = settings.contentProjection = new OrthoProjection(1, 1);
        AndroidViewWindow view = new AndroidViewWindow(environment, browser, contentProjection);
        settings.content = view;
        // The "mouseInput" launch option sets cursorType to 2, the view's cursor type.
        view.cursorType = settings.cursorType;
        // The content is ready at once only when the config is pinned.
        view.ready = settings.pinned;
        initialize(settings);
        
        // Registered after initialize(), once window, frame and content are all set.
        session.setContentDelegate(new GeckoContentDelegate(this));
    }
    
    // APIs
    /** Generate a random size sufficiently different from previous one. */
    public static Offset2D createRandomBounds(){
        // offsetX lies in -30..29 and is redrawn until it is at least 10 from the last offset.
        // With last = 12, a draw of 50 gives 20 (8 away, redrawn), then a draw of 5 gives -25,
        // which is kept.
        int offsetX, offset = 0;
        offset = random.nextInt(60);
        while(Math.abs((offsetX = offset - 30) - lastRandomOffset) < 10)
            offset = random.nextInt(60);
        
        // Flipping a same-sign offset moves it further from the last one. With last = -20, a draw
        // of 0 gives -30, which becomes 30.
        if(Math.signum(offsetX) == Math.signum(lastRandomOffset))
            offsetX = -offsetX;
        lastRandomOffset = offsetX;
        
        float displayScale = MyGeckoView.getGlobalDisplayDensity();
        // Width and height move in opposite directions: offset 30 at density 1 gives 530 by 250,
        // offset -25 gives 475 by 305, and the sum stays 780 before scaling.
        return new Offset2D((int)((500 + offsetX) * displayScale), (int)((280 - offsetX) * displayScale));
    }
    
    // Fullscreen mode
    
    /** A call to exit fullscreen mode on front end is only necessary when user is
     * requesting to exit this mode, not to enter it. */
    @Override
    public final void setFullscreen(boolean value){
        
        // The frame changes state first; the page script is run only when leaving fullscreen.
        super.setFullscreen(value);
        
        if(!value)((AndroidViewWindow)content).view.runScript("document.exitFullscreen()");
    }
}

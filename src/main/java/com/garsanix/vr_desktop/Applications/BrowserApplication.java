/*
 * Builds a GeckoView browser window whose frame page holds the address text and the stop and
 * reload buttons. createConfig turns the launch argument into a config with a random size before
 * the superclass constructor runs. The constructor then wraps the session's navigation delegate,
 * adds a progress listener, and gives the frame view and the content view the same key and touch
 * listener objects. decideNavigation returns an allow or deny result for a URI, and setUrlText and
 * setLoading push state into the frame page by running scripts in it.
 */
package com.garsanix.vr_desktop.Applications;

import android.content.Intent;
import android.net.Uri;

import androidx.lifecycle.MultiRoleTask;

import app.window.AndroidViewWindow;

import app.billing.AppUtils;

import org.mozilla.geckoview.AllowOrDeny;
import org.mozilla.geckoview.GeckoResult;
import org.mozilla.geckoview.GeckoSession;

import app.gecko.TrackingGeckoSession;

import app.touch.AppLog;
import app.touch.Offset2D;

import app.download.VrScene;

import app.bridge.BrowserBackKeyListener;
import app.bridge.BrowserNavigationDelegate;
import app.bridge.BrowserProgressListener;
import app.bridge.BrowserTouchListener;
import app.bridge.FramedWindowConfig;
import app.bridge.WebMessageHandler;

import server.AssetRequestHandler;

public class BrowserApplication extends GeckoViewApplication{
    
    /**
     * Default page for the one-argument constructor, which passes it on as "url:" + startPageUrl.
     */
    public static final String startPageUrl = AssetRequestHandler.toAssetUrl("apps/browser/startPage/index.html");
    /**
     * decideNavigation uses this scene's activity to start external intents.
     */
    public final VrScene launchContext;
    public boolean isLoading;
    /**
     * Last text given to setUrlText; it is empty while the blocked-site page is shown.
     */
    public String currentUrl = "";
    public boolean popUpFlag;
    public boolean pageFlag;
    public final MultiRoleTask goBackTask = new MultiRoleTask(this, 5);
    /**
     * Set together with popUpMode, and only when the launch argument is exactly "popUpWindow".
     */
    public boolean isPopUp;
    public boolean popUpMode;
    
    public BrowserApplication(VrScene app){
        this(app, "url:" + startPageUrl);
    }
    private static FramedWindowConfig createConfig(VrScene launchEnv, String arg){
        String url = null;
        if(arg.startsWith("url:"))url = arg.substring(arg.indexOf(':') + 1);
        else if(arg.equals("popUpWindow")){}
        else AppLog.error("sdf", "Critical (BrowserApplication): unknown argument type");
        FramedWindowConfig settings = new FramedWindowConfig(launchEnv, url);
        
        // The offset behind this size differs from the previous window's offset by at least 10
        // units, so consecutive windows differ in shape.
        Offset2D size = GeckoViewApplication.createRandomBounds();
        settings.width = (int)size.offsetX;
        settings.height = (int)size.offsetY;
        // initialize() feeds this angle into the top border height and into the frame page
        // listener.
        settings.angle = 30;
        
        return settings;
    }
    
    public BrowserApplication(VrScene app, String arg){
        // createConfig runs before any field of this class is set, so it can use only its
        // parameters.
        super(createConfig(app, arg));
        
        launchContext = app;
        // Same string test as in createConfig, so pop-up windows are exactly those started without
        // a URL.
        if(arg.equals("popUpWindow")){
            isPopUp = true;
            popUpMode = true;
        }
        
        frame.ready = false;
        // The content window was built by GeckoViewApplication; the cast to TrackingGeckoSession
        // gives access to its navigationDelegate field.
        TrackingGeckoSession session = (TrackingGeckoSession)((AndroidViewWindow)content).view.getSession();
        GeckoSession.NavigationDelegate currentDelegate = session.navigationDelegate;
        // The delegate already in place is handed to the new one instead of being dropped.
        session.navigationDelegate = new BrowserNavigationDelegate(this, session, currentDelegate);
        session.setProgressDelegate(new BrowserProgressListener(this));
        
        // One listener object serves both views, so key and touch events from the frame and from
        // the page reach the same instance.
        android.view.View.OnKeyListener keyListener = new BrowserBackKeyListener(this);
        
        frame.view.setOnKeyListener(keyListener);
        ((AndroidViewWindow)content).view.setOnKeyListener(keyListener);
        
        android.view.View.OnTouchListener touchListener = new BrowserTouchListener(this);
        
        frame.view.setOnTouchListener(touchListener);
        ((AndroidViewWindow)content).view.setOnTouchListener(touchListener);
        
        frame.view.addMessageListener(new WebMessageHandler(BrowserApplication.this, frame.view, 0));
    }
    public static GeckoResult decideNavigation(final BrowserApplication app, String uri){
        AllowOrDeny result;
        if(uri.startsWith("file://") || !AppUtils.isMailto(uri)){
            if(!AppUtils.isBlockedHost(uri))result = AllowOrDeny.ALLOW;
            else{
                uri = AssetRequestHandler.toAssetUrl("PornBlocking/PornSiteBlocked.html");
                ((AndroidViewWindow)app.content).view.getSession().loadUri(uri);
                app.setUrlText(uri);
                result = AllowOrDeny.DENY;
            }
        }else{
            try{
                // If no activity can take the intent, the exception is swallowed; the navigation
                // is denied either way.
                app.launchContext.activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
            }catch(Exception ex){}
            result = AllowOrDeny.DENY;
        }
        return GeckoResult.fromValue(result);
    }
    /**
     * The blocked-site page shows an empty address, and currentUrl is cleared to match.
     */
    public final void setUrlText(String url){
        if(url.equals(AssetRequestHandler.toAssetUrl("PornBlocking/PornSiteBlocked.html")))
            url = "";
        currentUrl = url;
        // Escape the text for the JavaScript template literal.
        String escapedUrl = url.replace("\\", "\\\\").replace("`", "\\`").replace("$", "\\$");
        // Backslashes are escaped before ` and $ so the backslashes added for those aren't
        // doubled: a`b becomes a\`b, and an escaped $ can't start a ${} interpolation.
        frame.view.runScript("document.getElementById('urlText').value = `" + escapedUrl + "`");
    }
    /**
     * true shows the stop button and hides reload, false does the reverse; the script runs on
     * every call, even when the state is unchanged.
     */
    public final void setLoading(boolean isLoading){
        this.isLoading = isLoading;
        if(isLoading)
            frame.view.runScript(
              "document.getElementById(" +
              "  'stopButton').style.display = 'inline-block';" +
              "document.getElementById('reloadButton').style.display =" + 
              "         'none';");
        else
            frame.view.runScript("document.getElementById(  'stopButton').style.display =" + 
                      "         'none';" +
                      "document.getElementById('reloadButton').style.display =" + 
                      " 'inline-block';");
    }
}

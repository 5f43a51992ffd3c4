/*
 * Runs the launcher window and starts whatever its commands name. The constructor builds a
 * self-themed page sized from the display density and registers a status listener and an action
 * router on it. launch() parses a "Launch:" command into a SelfThemedConfig and takes one of three
 * paths: an Android activity started by intent, an application class found by reflection and
 * placed by attachToWindow, or a web page opened as a new self-themed or GeckoView window beside
 * the source app. showLookHint runs after a window is placed.
 */
package com.garsanix.vr_desktop.Applications;

import android.content.ComponentName;
import android.content.Intent;

import com.garsanix.GeckoView.MyGeckoView;
import com.garsanix.vr_desktop.LaunchActivity;

import app.window.WindowGroup;
import app.window.BaseWindowGroup;
import app.window.ContainerComponent;
import app.window.DesktopSurface;
import app.window.FrameBufferedWindow;
import app.window.TouchGroup;

import app.projection.PerspectiveProjection;

import app.cache.AppSupport;

import java.io.File;
import java.lang.reflect.Method;
import java.util.HashMap;

import nom.vrd.Launch;

import app.touch.AppLog;
import app.touch.SettingsStore;

import app.download.VrScene;

import app.bridge.ApplicationComponents;
import app.bridge.SelfThemedConfig;
import app.bridge.ActionRouter;
import app.bridge.LauncherPageListener;

import ui.support.MultiRoleDelegate;

import app.metrics.ViewMetrics;

import server.AssetRequestHandler;

/** The launcher window. launch() starts web pages, Android activities or application classes described by a comma separated command. */
public class LauncherApplication extends SelfThemedApplication{
    
    public static final String launcherPage = AssetRequestHandler.toAssetUrl("apps/launcher/index.html");
    /**
     * Constant true, so activities always start through Launch.launchWithOption with the
     * "freeform" option.
     */
    public static final boolean useFreeform = true;
    /**
     * Same object as the inherited view field, kept under its own name.
     */
    public final DesktopSurface frameWindow;
    public final VrScene        appEnv;
    /** Shows the status line of the launcher page, e.g. the trial time left. */
    public final LauncherPageListener statusPanel;
    
    public LauncherApplication(VrScene env){
        appEnv = env;
        float scale = MyGeckoView.getGlobalDisplayDensity();
        SelfThemedConfig settings = new SelfThemedConfig(env, launcherPage);
        settings.width = (int)(510 * scale);
        settings.height = (int)(334 * scale);
        settings.useDelegateScale = true;
        settings.theme = "launcherTheme";
        configure(settings);
        
        frameWindow = view;
        frameWindow.ready = false;
        MyGeckoView geckoView = frameWindow.view;
        
        // The status listener is registered first, before the action router.
        geckoView.addMessageListener(statusPanel = new LauncherPageListener(this, env, geckoView));
        frameWindow.view.addMessageListener(new ActionRouter(this, 1));
    }
    
    /** Unless disabled, turns the app's window towards the active touch group. */
    public static void showLookHint(VrScene app, ApplicationComponents instance){
        // Does nothing while the scene keeps window positions or the LookingAround setting is on;
        // an absent setting counts as off.
        if(!app.keepWindowPositions){
            if(!SettingsStore.getBoolean("Settings_General_LookingAround", false))
                instance.getWindow().clampScroll(app.inputController.primaryInput);
        }
    }
    
    /**
     * Returns the launched app, or null when the prefix is missing, when an activity was started,
     * or when a class can't be loaded or built. Options are split on commas, so no option value
     * can contain one; "Launch:apps/x,fromAssets,dimensions:800x600" has target "apps/x" and two
     * options.
     */
    public static ApplicationComponents launch(VrScene app, ApplicationComponents sourceApp,
                                               String command){
        /** The command is "Launch:" with the target, followed by comma separated options. */
        if(!command.startsWith("Launch:"))return null;
        String[] options, arguments = command.split(",");
        // The target is everything after the first colon of the first part.
        String  argumentsType = arguments[0], url =
                argumentsType.substring(argumentsType.indexOf(':') + 1);
        // sourceApp must be non-null; the new window starts at its yaw and pitch.
        PerspectiveProjection projection = sourceApp.getProjection();
        SelfThemedConfig config = new SelfThemedConfig(app, url);
        /** Start at the position of the source app. */
        config.posX = projection.velocityYaw;
        config.posY = projection.velocityPitch;
        /** Initialize with default size and adjust based on options. */
        config.width = 640;
        config.height = 400;
        
        boolean scaleDimensions = false, selfThemed = false, alwaysOnTop = false;
        String launchArguments = null, activityName = null;
        float displayScale = MyGeckoView.getGlobalDisplayDensity();
        
        // Options apply in order, each to config.url as earlier options left it, and a later
        // "dimensions:" overrides an earlier one.
        for(int i = 1; i < arguments.length; i++){
            if(arguments[i].equals("fromCache")){
                // cacheDir and targetDir come from the same call with the same arguments, so the
                // folder copied into is the one checked.
                File cacheDir = AppSupport.getCachedFile(app.activity, config.url);
                if(!cacheDir.exists()){
                    /** Copy the app from the assets into the cache. */
                    String assetPath = config.url;
                    LaunchActivity activity = app.activity;
                    File targetDir = AppSupport.getCachedFile(activity, assetPath);
                    AppSupport.copyAssetFolder(activity.getAssets(), assetPath, targetDir.getPath());
                }
                // The cached copy is opened at its index.html, whether it already existed or was
                // just copied.
                config.url = "file://" + cacheDir.getPath() + "/index.html";
                continue;
            }
            if(arguments[i].equals("fromAssets")){
                // Turns the relative target into an asset URL, which contains '/', so the target
                // is treated as a web page.
                config.url = AssetRequestHandler.toAssetUrl(config.url);
                continue;
            }
            if(arguments[i].equals("mouseInput")){
                // GeckoViewApplication passes cursorType 2 on to the content view.
                config.cursorType = 2;
                continue;
            }
            if(arguments[i].equals("fixedFrame")){
                // The window can't take focus and can't be resized.
                config.focusable = false;
                config.resizable = false;
                continue;
            }
            if(arguments[i].startsWith("dimensions:")){
                // For "dimensions:800x600" the parts are 800 and 600; a missing part or a
                // non-number throws out of launch.
                options = arguments[i].substring(arguments[i].indexOf(':') + 1).split("x");
                config.width = Integer.parseInt(options[0]);
                config.height = Integer.parseInt(options[1]);
                continue;
            }
            if(arguments[i].equals("scaleDimensions")){
                /** Applied after all options have been read. */
                scaleDimensions = true;
                continue;
            }
            // Matched by prefix, so any option starting with "alwaysOnTop" turns it on.
            if(arguments[i].startsWith("alwaysOnTop")){
                alwaysOnTop = true;
                continue;
            }
            if(arguments[i].startsWith("selfThemed:")){
                config.theme = arguments[i].substring(arguments[i].indexOf(':') + 1);
                /** Launch as a self-themed app. */
                selfThemed = true;
                continue;
            }
            if(arguments[i].startsWith("env:")){
                /** Environment variable given as 'name:value'. */
                String expr = arguments[i].substring(arguments[i].indexOf(':') + 1),
                   name = expr.substring(0, expr.indexOf(':')),
                   value = expr.substring(expr.indexOf(':') + 1);
                // The pair was split at its first colon, so "env:HOME:/d/x" stores HOME as "/d/x"
                // and a value may hold more colons; a pair with no colon throws. An existing name
                // is overwritten in the scene's map.
                MultiRoleDelegate map = app.environment;
                ((HashMap)map.delegate).put(name, value);
                continue;
            }
            if(arguments[i].startsWith("arguments:")){
                // Everything after the first colon; it selects the (VrScene, String) constructor
                // below.
                launchArguments = arguments[i].substring(arguments[i].indexOf(':') + 1);
                continue;
            }
            if(arguments[i].startsWith("activityName:")){
                activityName = arguments[i].substring(arguments[i].indexOf(':') + 1);
                continue;
            }
            // Unknown options are logged and skipped, and the launch goes on.
            AppLog.error("sdf", "Invalid app launch argument: " + arguments[i]);
        }
        /** A target without '/' is an Android package or an application class. */
        if(!config.url.contains("/")){
            if(activityName != null){
                // The target is the package name, and activityName names the activity in it.
                ComponentName  name = new ComponentName(config.url, activityName);
                Intent     i = new Intent(Intent.ACTION_MAIN);
                i.addCategory(Intent.CATEGORY_LAUNCHER);
                /** Create a new task. */
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                i.setComponent(name);
                try{
                    if(useFreeform)Launch.launchWithOption(app.activity, i, "freeform", null);
                    else app.activity.startActivity(i);
                }catch(Exception ex){app.toastOverlay.show(3000, "Couldn't launch. Sorry!");}
                // Returns null even after a successful start, because an activity is not an
                // ApplicationComponents.
                return null;
            }
            ApplicationComponents  instance = null;
            Class   launcherClass = null;
            // Any failure on this path returns null at once; getInstance and the one-argument
            // constructor are not tried.
            if(launchArguments != null){
                /** See if the class specified by URL has a constructor taking an argument. */
                try{
                        launcherClass = Class.forName(config.url);
                        instance = (ApplicationComponents)launcherClass.getConstructor(VrScene.class, String.class).
                            newInstance(app, launchArguments);
                }catch(Exception ex){ex.printStackTrace(); return null;}
            }
            if(instance == null){
                boolean foundStaticPart = false;
                try{
                    launcherClass = Class.forName(config.url);
                    // getDeclaredMethod finds only a getInstance declared on the class itself, not
                    // an inherited one, and invoke with a null target needs it to be static, as in
                    // ExitApplication.
                    Method getAppInstance = launcherClass.getDeclaredMethod("getInstance", VrScene.class);
                    instance = (ApplicationComponents)getAppInstance.invoke(null, app);
                    foundStaticPart = true;
                }catch(Exception ex){}
                /** Acquire the instance of application from its static getInstance().
                 * If instance can't be found, try instantiate an instance. */
                if(!foundStaticPart && instance == null){
                    // Reached only when getInstance was missing or threw; if it returned null,
                    // foundStaticPart is true and no constructor is tried. If Class.forName
                    // failed, launcherClass is null and the exception is printed.
                    try{
                        instance = (ApplicationComponents)launcherClass.getConstructor(VrScene.class).
                            newInstance(app);
                    }catch(Exception ex){ex.printStackTrace();}
                }
            }
            /** Only attach new windows if app is successfully launched. */
            if(instance != null)attachToWindow(app, instance, alwaysOnTop?null:sourceApp, alwaysOnTop);
            // With alwaysOnTop, sourceApp is dropped, so attachToWindow places the window by the
            // touch group in the right render pass.
            return instance;
        }
        /** If the dimensions won't fit into the eye buffer, scale them back to the available space. */
        if(scaleDimensions){
            // Example: 800x600 at density 1.5 becomes 1200x900. With borders of, say, 20 wide and
            // 40 high, the window needs 1220 by 940; an eye width of 1000 gives about 0.82, a
            // screen height of 1000 gives 1, and the smaller factor leaves 983 by 737.
            config.width *= displayScale;
            config.height *= displayScale;
            ViewMetrics metrics = config.metrics;
            float contentWidth = metrics.getLeftWidth(1) + config.width + metrics.getRightWidth(1),
                  contentHeight = metrics.getTopHeight(1, 0) + config.height +
                                  metrics.getBottomHeight(1),
                  scale = contentWidth > app.getEyeWidth() ? app.getEyeWidth() / contentWidth : 1,
                  updatedScale = contentHeight > app.screenHeight ? app.screenHeight/contentHeight : 1;
            updatedScale = scale < updatedScale ? scale : updatedScale;
            config.width *= updatedScale;
            config.height *= updatedScale;
            // initialize() uses config.scale for the borders and the view scale.
            config.scale = updatedScale;
        }
        // The source window must have a parent, which is assumed to be a BaseWindowGroup.
        BaseWindowGroup parent = (BaseWindowGroup)sourceApp.getWindow().parent;
        
        ApplicationComponents instance;
        VrScene scene = config.app;
        // Web-page windows are added directly to the source app's group rather than through
        // attachToWindow, and each branch asks the scene to render.
        if(selfThemed){
            instance = new SelfThemedApplication(config);
            parent.addChild(((SelfThemedApplication)instance).surface, true);
            scene.requestRender();
        }else{
            instance = new GeckoViewApplication(config);
            parent.addChild(((GeckoViewApplication)instance).window, true);
            scene.requestRender();
        }
        showLookHint(app, instance);
        return instance;
    }
    /**
     * Puts an app's window into the scene. A window that is already attached is moved rather than
     * added twice. It goes beside existingApp when that app's window has a parent, and otherwise
     * into a render pass placed against the active touch group.
     */
    public static void attachToWindow(VrScene app, ApplicationComponents instance, ApplicationComponents existingApp, boolean alwaysOnTop){
        
        FrameBufferedWindow  host = instance.getWindow();
        // A null window is logged and the app is not shown.
        if(host == null){
            AppLog.error("sdf", "LauncherApplication.launchApplication(): Attempted launching an app with null for window.");
            return;
        }
        if(host.parent != null)host.parent.removeChild(host);
        FrameBufferedWindow appWindow = existingApp == null ? null :
                existingApp.getWindow();
        WindowGroup parent = null;
        // Takes existingApp's yaw and pitch and its window's parent group.
        if(appWindow != null && (parent = appWindow.parent) != null){
            PerspectiveProjection  projection = existingApp.getProjection();
            instance.getProjection().setVelocity(projection.velocityYaw, projection.velocityPitch);
        }else{
            /** Place the window against the offset of the active touch group. */
            TouchGroup   input = app.inputController.primaryInput;
            instance.getProjection().setVelocity(-input.offsetX, -input.offsetY);
            // Always-on-top windows go to the right render pass, the others to the left one.
            parent = alwaysOnTop ? app.rightRenderPass : app.leftRenderPass;
        }
        parent.appendChild(host);
        /** Hide the App if the parent container is hidden. */
        if(!parent.isShown())host.setVisible(false);
        showLookHint(app, instance);
    }
    @Override
    public final void close(){
        
        super.close();
    }
}

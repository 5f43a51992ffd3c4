/*
 * Builds an on-screen keyboard as a self-themed web page, 640 by 280 density-scaled units and kept
 * above other windows. Messages from the page go to a WebMessageHandler holding a one-character
 * buffer, and the keyboard's view and its descendants are kept from taking focus.
 */
package com.garsanix.vr_desktop.Applications;

import app.input.KeyboardInputController;

import com.garsanix.GeckoView.MyGeckoView;

import app.download.VrScene;

import app.bridge.SelfThemedConfig;
import app.bridge.WebMessageHandler;

import server.AssetRequestHandler;

public class KeyboardApplication extends SelfThemedApplication{
    
    public static final String keyboardPage = AssetRequestHandler.toAssetUrl("apps/keyboard/index.html");
    public final KeyboardInputController inputMethod;
    
    public KeyboardApplication(VrScene env){
        // Taken from the scene's touchInput, so the keyboard uses the scene's own controller.
        inputMethod = env.touchInput;
        float   scale = MyGeckoView.getGlobalDisplayDensity();
        SelfThemedConfig settings = new SelfThemedConfig(env, keyboardPage);
        settings.width = (int)(640 * scale);
        settings.height = (int)(280 * scale);
        settings.useDelegateScale = true;
        settings.theme = "keyboardTheme";
        settings.topmost = true;
        configure(settings);
        
        // One-character buffer owned by the handler below, which is created with role 1.
        char[] keyBuffer = new char[1];
        view.view.addMessageListener(new WebMessageHandler(this, keyBuffer, 1));
        
        // Ready at once, while the launcher and file manager pages start not ready.
        view.ready = true;
        MyGeckoView geckoView = view.view;
        /** Prevent the virtual keyboard from getting focused itself. */
        geckoView.setFocusable(false);
        geckoView.setDescendantFocusability(MyGeckoView.FOCUS_BLOCK_DESCENDANTS);
    }
}

package com.garsanix.vr_desktop.Applications;

import app.download.VrScene;

import app.bridge.ApplicationComponents;
import app.bridge.ErrorDialog;
import app.bridge.ExitHandler;

public class ExitApplication extends PromptApplication{
    
    /**
     * Shared by all callers through getInstance().
     */
    public static ExitApplication instance;
    
    public ExitApplication(VrScene env){
        ErrorDialog  settings = new ErrorDialog(env);
        settings.title = "Exit: Are you sure?";
        settings.message = "Are you sure you want to exit?";
        settings.setSize(460, 170);
        settings.buttonWidth = 170;
        settings.buttonHeight = 28;
        settings.addButton("Yes");
        // Buttons are added in this order, "Yes" then "Cancel".
        settings.addButton("Cancel");
        settings.callback = new ExitHandler(env);
        initWindow(settings);
    }
    /**
     * Creates the instance on the first call, and again once the prompt was closed. Otherwise
     * returns it and ignores env.
     */
    public static ApplicationComponents getInstance(VrScene env){
        if(instance == null || instance.surface == null){
            instance = new ExitApplication(env);
        }
        return instance;
    }
}

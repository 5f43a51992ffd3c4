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
        ErrorDialog prompt = new ErrorDialog(env);
        prompt.title = "Exit: Are you sure?";
        prompt.message = "Are you sure you want to exit?";
        prompt.setSize(460, 170);
        prompt.buttonWidth = 170;
        prompt.buttonHeight = 28;
        prompt.addButton("Yes");
        // Buttons are added in this order, "Yes" then "Cancel".
        prompt.addButton("Cancel");
        prompt.callback = new ExitHandler(env);
        initWindow(prompt);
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

/*
 * Builds a confirmation prompt asking whether to exit, with Yes and Cancel buttons and an
 * ExitHandler for the host as its callback, and creates one shared instance lazily.
 */
package com.garsanix.vr_desktop.Applications.Linux;

import actions.ExitHandler;

import com.garsanix.vr_desktop.Applications.PromptApplication;

import host.AppHost;

import windows.AppWindow;
import windows.PromptBuilder;

public class ExitApplication extends PromptApplication {
    public static ExitApplication instance;
    public ExitApplication(AppHost host) {
        PromptBuilder builder = new PromptBuilder(host);
        builder.title = "Exit: Are you sure?";
        builder.prompt = "Are you sure you want to exit?";
        builder.setSize(460, 170);
        builder.buttonSize = 170;
        builder.textSize = 28;
        builder.addButton("Yes");
        builder.addButton("Cancel");
        builder.callback = new ExitHandler(host);
        buildPrompt(builder);
    }

    public static AppWindow getInstance(AppHost host) {
        // Only the first call's host is used; later calls return the existing window whatever host
        // they pass.
        if (instance == null) {
            instance = new ExitApplication(host);
        }
        return instance;
    }
}

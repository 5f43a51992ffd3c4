/*
 * Shows a file browser in a self-themed web page and fills it from the local file system. The
 * constructor sizes the window from the display density, configures it, and registers an init
 * listener and an action router on the page. listDirectory reads one directory, sorts its entries,
 * and passes them to the page's updateFilesList function as JSON text. currentDirectory holds the
 * last directory listed successfully.
 */
package com.garsanix.vr_desktop.Applications;

import com.garsanix.GeckoView.MyGeckoView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.download.VrScene;

import app.bridge.SelfThemedConfig;
import app.bridge.ActionRouter;
import app.bridge.FileManagerInitListener;
import app.bridge.ErrorDialog;

import server.AssetRequestHandler;

public class FileManagerApplication extends SelfThemedApplication{
    
    public static final String fileManagerPage = AssetRequestHandler.toAssetUrl("apps/fileManager/index.html");
    public static final String[] knownExtensions = new String[]{"txt", "srt", "mp4", "mp3", "ogg", "jpg",
        "jpeg", "bmp", "png", "gif", "cpp", "java", "cs", "py", "js", "conf",
        "html", "css", "xml", "svg"};
    public final VrScene appEnv;
    public File currentDirectory;
    
    public FileManagerApplication(VrScene env){
        appEnv = env;
        // At a density of 2 the window is 1000 by 600.
        float scale = MyGeckoView.getGlobalDisplayDensity();
        SelfThemedConfig settings = new SelfThemedConfig(env, fileManagerPage);
        settings.width = (int)(500 * scale);
        settings.height = (int)(300 * scale);
        settings.useDelegateScale = true;
        settings.theme = "fileManagerTheme";
        settings.focusable = true;
        settings.topmost = false;
        configure(settings);
        
        view.ready = false;
        MyGeckoView geckoView = view.view;
        
        geckoView.addMessageListener(new FileManagerInitListener(FileManagerApplication.this, geckoView));
        this.view.view.addMessageListener(new ActionRouter(this, 0));
    }
    /**
     * A null path lists the app's private files directory. listFiles returns null when the path is
     * not a readable directory; then an error prompt opens over this app and currentDirectory
     * keeps its old value.
     */
    public final void listDirectory(String path){
        VrScene env = appEnv;
        File dir = path == null ? env.activity.getFilesDir() : new File(path);
        File[] contents = dir.listFiles();
        
        if(contents == null){
            ErrorDialog errorDialog = new ErrorDialog(env);
            errorDialog.title = "No Can Do!";
            errorDialog.message = "Permission denied.";
            errorDialog.setSize(300, 160);
            
            PromptApplication.create(errorDialog, this);
            return;
        }
        
        currentDirectory = dir;
        ArrayList<String> subdirs = new ArrayList<String>(), files = new ArrayList<String>();
        
        // Entries are split only by isDirectory, so anything that is not a directory is listed as
        // a file.
        for(File file : contents){
            boolean isDirectory = file.isDirectory();
            String name = file.getName();
            
            if(isDirectory)subdirs.add(name);
            else files.add(name);
        }
        
        // Strings sort by UTF-16 code, so "Zeta" comes before "alpha"; folders and files are
        // sorted separately.
        Collections.sort(subdirs);
        Collections.sort(files);
        
        JSONObject list = new JSONObject();
        
        // If a put fails, the stack trace is printed and the partly filled object is still sent to
        // the page.
        try{
            list.put("path", dir.getAbsolutePath());
            list.put("folders", new JSONArray(subdirs));
            list.put("files", new JSONArray(files));
        }catch(JSONException ex){
            ex.printStackTrace();
        }
        
        // Escape the text for the JavaScript template literal.
        String escapedList = list.toString().replace("\\", "\\\\").replace("`", "\\`").replace("$", "\\$");
        // The JSON goes in as a string inside a template literal; a quote in a file name, written
        // \" by the JSON, is escaped to \\" so the page receives \" again.
        view.view.runScript("updateFilesList(`" + escapedList + "`)");
    }
}

/*
 * Routes text messages posted from web views to native actions: file browsing and opening, the
 * launcher clock, permission requests, starting drawing of view windows, and moving, resizing and
 * closing desktop windows. A return of true marks the message as consumed, while false leaves it
 * for other handlers in the same list. Many branches answer the user through a PromptApplication
 * built from an ErrorDialog that holds a title, a message and a size. Path commands carry their
 * argument after the first colon and a space.
 */
package app.bridge;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import app.actions.ApplicationAction;
import app.cache.AppSupport;
import app.download.VrScene;
import app.gecko.MessageHandler;
import app.window.AndroidViewWindow;
import app.window.DesktopSurface;
import app.window.ViewTask;

import com.garsanix.vr_desktop.Applications.FileManagerApplication;
import com.garsanix.vr_desktop.Applications.LauncherApplication;
import com.garsanix.vr_desktop.Applications.PromptApplication;
import com.garsanix.vr_desktop.PhantomProcessKillingDisablingGuide.PhantomProcessKillingDisablingGuideActivity;

import java.io.File;
import java.util.Calendar;

/**
 * Dispatches each message by `kind`: 0 expects a FileManagerApplication target, 1 a
 * LauncherApplication, 2 an AndroidViewWindow, and any other value a DesktopSurface. The target is
 * cast without a check, so a mismatched pair throws ClassCastException on the first message.
 */
public final class ActionRouter implements MessageHandler {
    public final Object target;
    public final int kind;

    public ActionRouter(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * Returns false for unknown commands of every kind. Kind 2 returns false even after acting, so
     * the same message still reaches later handlers.
     */
    @Override
    public boolean accept(String messageCandidate) {
        switch (kind) {
            case 0: {
                String command = messageCandidate;
                FileManagerApplication app = (FileManagerApplication) target;

                if (command.startsWith("Change path: ")) {
                    // indexOf(":") + 2 skips the colon and the space after it, so "Change path:
                    // /sdcard/Music" yields "/sdcard/Music". The prefix holds the first colon, so
                    // colons inside the path survive.
                    app.listDirectory(command.substring(command.indexOf(":") + 2));

                } else if (command.startsWith("Open file: ")) {
                    File targetFile;
                    String filePath;
                    String launchCommand = null;

                    filePath = command.substring(command.indexOf(":") + 2).replace("#", "%23").replace("'", "%27");

                    // Takes the text after the last dot, and the checks below compare it
                    // case-sensitively. "/d/Report.PDF" gives "PDF", which does not take the pdf
                    // branch, and a name with no dot yields the whole path.
                    String extension = filePath.substring(filePath.lastIndexOf(".") + 1);

                    if (extension.equals("pdf")) { // Needs special handling, so it's checked before the knownExtensions array.

                        targetFile = AppSupport.getCachedFile(app.appEnv.activity, "apps/pdf"); // launchCommand has "fromCache".

                        if (!targetFile.exists()) {
                            AppSupport.copyAssetFolder(app.appEnv.activity.getAssets(), "apps/pdf", AppSupport.getCachedFile(app.appEnv.activity, "apps/pdf").getPath());
                        }

                        // Writes the encoded file URL into web/garsanixMod.js of the cached
                        // viewer, so it must run after the copy above. The launch command below
                        // names only the viewer folder, not the file.
                        AppSupport.writeTextFile("window.garsanixPdfUrl = 'file://" + filePath + "';", targetFile.getPath() + "/web/garsanixMod.js");

                        launchCommand = "Launch:apps/pdf,fromCache,dimensions:520x400,scaleDimensions";

                    } else {
                        for (String ext : FileManagerApplication.knownExtensions) if (extension.equals(ext)) {
                            launchCommand = "Launch:file://" + filePath + ",dimensions:520x400,scaleDimensions";
                            break;
                        }
                    }

                    // If the extension is supported, we launch it, else, we show a prompt.
                    if (launchCommand != null) LauncherApplication.launch(app.appEnv, app, launchCommand);
                    else {
                        // The ErrorDialog only carries the title, message and size that
                        // PromptApplication opens over this file manager.
                        ErrorDialog extra = new ErrorDialog(app.appEnv);

                        extra.title = "Sorry!";
                        extra.message = "Extension not supported (yet).";
                        extra.setSize(300, 170);

                        PromptApplication.create(extra, app);
                    }

                } else if (command.equals("Go up")) {
                    File upperDir = null;
                    // getParentFile gives null at the filesystem root, and any exception is
                    // discarded, which also leaves upperDir null. Either way "Go up" changes
                    // nothing but still counts as handled.
                    try { upperDir = app.currentDirectory.getParentFile(); } catch (Exception e) {}
                    if (upperDir != null) app.listDirectory(upperDir.getAbsolutePath());
                } else return false;

                return true;
            }
            case 1: {
                String message = messageCandidate;
                LauncherApplication app = (LauncherApplication) target;

                if (message.equals("tickClock")) {
                    Calendar date = Calendar.getInstance();
                    // Pads both fields to two digits, so 9:05 in the morning becomes "09:05". The
                    // text holds only digits and a colon inside the quoted script literal.
                    String clockTime = String.format("%02d:%02d", date.get(Calendar.HOUR_OF_DAY), date.get(Calendar.MINUTE));

                    app.frameWindow.view.runScript("clockElement.textContent = '" + clockTime + "';");

                } else if (message.equals("RequestStoragePermission")) {

                    boolean hasPermission = false;

                    int targetSdkVersion  = app.appEnv.activity.getApplicationContext().getApplicationInfo().targetSdkVersion;
                    // True when the app targets below API 29 or the device runs API 29 or lower,
                    // and then the legacy WRITE_EXTERNAL_STORAGE grant decides. An app targeting
                    // 30 on an API 30 device takes the all-files-access branch instead.
                    boolean mediaStoreFallback = (targetSdkVersion < 29) || (Build.VERSION.SDK_INT <= 29);
                    if (mediaStoreFallback) {
                        hasPermission = (app.appEnv.activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);

                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        hasPermission = Environment.isExternalStorageManager();

                    } else hasPermission = true;

                    // An existing grant only produces an informational prompt, and nothing is
                    // requested.
                    if (hasPermission) {
                        ErrorDialog extra = new ErrorDialog(app.appEnv);

                        extra.title = "Already done!";
                        extra.message = "The app already has storage permission. You should find it mounted at <strong>/storage</strong> inside Linux.";
                        extra.setSize(420, 195);

                        PromptApplication.create(extra, app);
                        return true;
                    }

                    // Null for installs with no recorded installer, and the null check below
                    // treats those like any other source.
                    String installerPackage = app.appEnv.activity.getPackageManager().getInstallerPackageName(app.appEnv.activity.getPackageName());

                    // Installs from this one store package get an explanation prompt instead of a
                    // request. Index 0 is given to both ApplicationAction and WebsiteLinkListener
                    // here, while the recording branch uses 1.
                    if ((installerPackage != null) && (installerPackage.equals("com.android.vending"))) {

                        ErrorDialog extra = new ErrorDialog(app.appEnv);

                        extra.title = "Sorry!";
                        extra.message = "We sent an update that adds storage access to Google Play, but it was rejected because it's not a <strong>core feature</strong>, meaning that the app won't be useless without it.<br><br>But this is a problem only because you downloaded the app from Google Play. Head to our official website:<br><br>&nbsp&nbsp&nbsp&nbsp <a id='websiteLink' href=''>official-site.example</a><br><br>to know the options.";
                        extra.setSize(460, 360);
                        extra.callback = new ApplicationAction(app, 0);
                        extra.dismissHandler = new WebsiteLinkListener(app.appEnv.activity, 0);

                        PromptApplication.create(extra, app);
                        return true;
                    }

                    // Request code 1 identifies the storage request in the activity's permission
                    // result callback, and the recording request below uses 2.
                    if (mediaStoreFallback && app.appEnv.activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                        app.appEnv.activity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);

                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !Environment.isExternalStorageManager()) {

                        // Opens the system all-files-access settings page for the package named in
                        // the URI. If starting it fails, the exception is only printed and the
                        // message still counts as handled.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, Uri.parse("package:nom.vrd"));
                        try { app.appEnv.activity.startActivity(intent); } catch (Exception e) { e.printStackTrace(); }
                    }

                } else if (message.equals("RequestRecordingPermission")) {

                    boolean hasPermission = (app.appEnv.activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED);
                    if (hasPermission) {
                        ErrorDialog extra = new ErrorDialog(app.appEnv);

                        extra.title = "Already done!";
                        extra.message = "The app already has recording permission.";
                        extra.setSize(380, 175);

                        PromptApplication.create(extra, app);
                        return true;
                    }

                    String installerPackage = app.appEnv.activity.getPackageManager().getInstallerPackageName(app.appEnv.activity.getPackageName());

                    if ((installerPackage != null) && (installerPackage.equals("com.android.vending"))) {

                        ErrorDialog extra = new ErrorDialog(app.appEnv);

                        extra.title = "Sorry!";
                        extra.message = "The Google Play version currently doesn't support audio recording. Head to our official website:<br><br>&nbsp&nbsp&nbsp&nbsp <a id='websiteLink' href=''>official-site.example</a><br><br>to know the options.";
                        extra.setSize(460, 280);
                        extra.callback = new ApplicationAction(app, 1);
                        extra.dismissHandler = new WebsiteLinkListener(app.appEnv.activity, 1);

                        PromptApplication.create(extra, app);
                        return true;
                    }

                    app.appEnv.activity.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 2);

                } else if (message.equals("PhantomProcessKillingTutorial")) {
                    // The HTML fragment records that the guide was opened from the launcher.
                    PhantomProcessKillingDisablingGuideActivity.startGuide(app.appEnv, "<pre><br>Initiated from launcher.<br></pre>");
                } else if (LauncherApplication.launch(app.appEnv, app, message) == null) return false;

                // Reached for every recognized launcher message and for any other text that launch
                // accepted. Text for which launch returns null has already returned false, so
                // later handlers can try it.
                return true;
            }
            case 2: {
                String command = messageCandidate;
                AndroidViewWindow component = (AndroidViewWindow) target;

                // Both branches post the same startDrawing task after 200 ms. A DesktopSurface
                // frame starts on "Start drawing frame", and any other view window starts on
                // "Start drawing content", which GeckoNavigationDelegate also sends after a failed
                // page load.
                if (command.equals("Start drawing frame") && (component instanceof DesktopSurface)) {
                    VrScene.dispatcher.postDelayed(new ViewTask(component, 2), "startDrawing", 200);

                } else if (command.equals("Start drawing content") && !(component instanceof DesktopSurface)) {
                    VrScene.dispatcher.postDelayed(new ViewTask(component, 2), "startDrawing", 200);
                }

                // Always false, so a drawing signal sent through a handler list keeps reaching the
                // other windows' routers.
                return false;
            }
            default: {
                DesktopSurface component = (DesktopSurface) target;
                String command = messageCandidate;

                if (command.equals("Theme started")) {
                    // Reassigns the current title so it is applied again once the theme page has
                    // started.
                    component.setTitle(component.title);

                } else if (command.equals("stopMovingAndResizing")) {

                    // The move and resize flags change only while enabled is false. With enabled
                    // set, these commands are consumed without effect.
                    if (!component.enabled) {
                        component.dragging = false;
                        component.resizing = false;
                    }

                } else if (command.equals("startMoving")) {

                    if (!component.enabled) {
                        component.resizing = false;
                        // Starting a move clears resizing so the two gestures never run together,
                        // and it sets moveStarted alongside dragging.
                        component.moveStarted = true;
                        component.dragging = true;
                    }

                } else if (command.startsWith("startResizing")) {

                    if (!component.enabled) {
                        // The anchor number follows the first space, so "startResizing 3" gives 3.
                        // A missing number throws ArrayIndexOutOfBoundsException and a non-number
                        // throws NumberFormatException, both out of accept, even when the window
                        // is not active.
                        int anchorMode = Integer.parseInt(command.split(" ")[1]);

                        // Only an active window starts resizing, and each start stores the new
                        // anchorMode and sets needsAnchorReset.
                        if (component.active) {
                            component.anchorMode = anchorMode;
                            component.needsAnchorReset = true;
                            component.resizing = true;
                        }
                    }

                } else if (command.equals("closeWindow")) {
                    // Closing is delegated to the window's controller.
                    component.controller.onClose();
                } else return false;

                return true;
            }
        }
    }

}

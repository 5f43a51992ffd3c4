/*
 * Broadcast receiver that starts a named app's activity in split-screen or freeform mode, or
 * records packages to keep on screen. onReceive reads three extras from the intent: the package,
 * an optional activity and an optional "l,t,r,b" rect. It builds a launch intent and passes it,
 * with the action string as the option, to launchWithOption, which fills the ActivityOptions
 * bundle and starts the activity. A "maintainOnScreen" action instead updates or adds an entry in
 * the static pendingMaintains list and sets the shared idleDuration; bringFreeformWindowsToFront
 * reads both when it runs and reschedules its helper task. Every bad input ends in an ErrorDialog
 * prompt rather than an exception.
 */
package nom.vrd;

import app.input.MessageFormat;

import android.app.ActivityOptions;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;

import app.tasks.LaunchTask;

import com.garsanix.vr_desktop.Applications.PromptApplication;
import com.garsanix.vr_desktop.LaunchActivity;
import com.garsanix.vr_desktop.MyApplication;

import java.util.ArrayList;
import java.util.Iterator;

import app.download.VrScene;

import app.renderer.InstanceInfo;

import app.bridge.ErrorDialog;

public class Launch extends BroadcastReceiver {

    /**
     * Entries are InstanceInfo objects whose label holds a package name and whose code holds its
     * task id; onReceive keeps at most one entry per package.
     */
    public static final ArrayList pendingMaintains = new ArrayList();
    /**
     * Delay in milliseconds before the helper runs again; onReceive never lets it go below 500.
     */
    public static int idleDuration = 1000;
    /**
     * Created on the first call and reused afterwards, so it keeps the LaunchActivity passed that
     * first time.
     */
    public static LaunchTask freeformHelper;

    public static void bringFreeformWindowsToFront(LaunchActivity start) {

        // Returns when the list is empty, so the helper only runs while at least one package is
        // registered.
        if(!!pendingMaintains.isEmpty())
        {
            return;
        }

        if(freeformHelper == null) {
            freeformHelper = new LaunchTask(start, 2);
        }

        // Runs the helper at once, then queues a second run idleDuration ms later under a fixed
        // task name.
        VrScene.dispatcher.runNow(freeformHelper);
        VrScene.dispatcher.postDelayed(freeformHelper, "bringFreeFormWindowsToFrontTask", idleDuration);
    }

    /**
     * bounds is only used for freeform and may be null. option must not be null, since a switch on
     * a null String throws NullPointerException; onReceive always passes String.valueOf of the
     * action.
     */
    public static void launchWithOption(Context context, Intent intent, String option, Rect bounds) {
        Bundle bundle = ActivityOptions.makeBasic().toBundle();
        switch(option)
        {
        // Both split options set the same windowing mode and differ only in splitScreenCreateMode:
        // 0 here, 1 for bottom_or_right.
        case "top_or_left":
            bundle.putInt("android.activity.windowingMode", 3);
            bundle.putInt("android:activity.splitScreenCreateMode", 0);
            break;

        case "freeform":
            bundle.putInt("android.activity.windowingMode", 5);
            // Default bounds cover 10% to 55% of the scene on each axis, truncated to ints: a
            // 1920x1080 scene gives Rect(192, 108, 1056, 594).
            if(bounds == null)
            {
                VrScene temp = ((MyApplication) context.getApplicationContext()).vrManager;
                bounds = new Rect((int) (temp.screenWidth * 0.10000000000000001D), (int) (temp.screenHeight * 0.10000000000000001D),
                        (int) (0.55000000000000004D * temp.screenWidth), (int) (0.55000000000000004D * temp.screenHeight));
            }
            bundle.putParcelable("android:activity.launchBounds", bounds);
            break;

        case "bottom_or_right":
            bundle.putInt("android.activity.windowingMode", 3);
            bundle.putInt("android:activity.splitScreenCreateMode", 1);
            break;

        // An unknown option shows a prompt that names it, HTML-escaped so it stays plain text
        // inside the markup, and returns before any flags are added or an activity is started.
        default:
            VrScene vrm = ((MyApplication) context.getApplicationContext()).vrManager;
            ErrorDialog promptInfo = new ErrorDialog(vrm);
            promptInfo.title = "Wrong launch option";
            promptInfo.message = MessageFormat.concat(
                    "The action you specified (<strong>", TextUtils.htmlEncode(option), "</strong>) is invalid. You can only use:" +
                            "<ul>" +
                            "  <li>top_or_left or </li>" +
                            "  <li>bottom_or_right or </li>" +
                            "  <li>freeform</li>" +
                            "</ul>");
            promptInfo.addButton("OK");
            promptInfo.setSize(440, 280);
            promptInfo.buttonWidth = 170;
            promptInfo.buttonHeight = 28;
            PromptApplication.create(promptInfo, null);
            return;
        }
        // NEW_TASK is needed when starting from a context that is not an Activity; the other flags
        // bring an existing task forward, reset it if needed and keep it out of recents.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        // The split options also ask for the adjacent slot; freeform is launched without it.
        if(!option.equals("freeform"))
            intent.addFlags(Intent.FLAG_ACTIVITY_LAUNCH_ADJACENT);
        // Launch failures are only printed, so the user sees no prompt when the start itself
        // fails.
        try
        {
            context.startActivity(intent, bundle);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Every action, including maintainOnScreen, requires the package extra; without it a prompt is
     * shown and nothing else happens.
     */
    @Override
    public final void onReceive(Context context, Intent intent)
    {
        MyApplication app = (MyApplication)context.getApplicationContext();
        VrScene vrm = app.vrManager;
        Context ctx = vrm.activity;
        String packageName = intent.getStringExtra("package");
        if(packageName == null)
        {
            ErrorDialog promptInfo = new ErrorDialog(vrm);
            promptInfo.title = "Launch failed: missing package name";
            promptInfo.message = "Package name not specified. We need a fully-qualified package name.";
            promptInfo.addButton("OK");
            promptInfo.setSize(440, 192);
            promptInfo.buttonWidth = 170;
            promptInfo.buttonHeight = 28;
            PromptApplication.create(promptInfo, null);
            return;
        }
        if("maintainOnScreen".equals(intent.getAction()))
        {
            // A missing extra keeps the current value; anything below 500 is raised to 500, so 200
            // becomes 500.
            idleDuration = intent.getIntExtra("idleDuration", idleDuration);
            if(idleDuration < 500)
                idleDuration = 500;
            // A missing taskId is stored as -1.
            int taskId = intent.getIntExtra("taskId", -1);
            // If an entry for this package exists, its task id is updated and the method returns;
            // only when none matches is a new entry appended below.
            Iterator itr = pendingMaintains.iterator();
            do
            {
                if(!itr.hasNext())
                    break;
                InstanceInfo item = (InstanceInfo)itr.next();
                if(!item.label.equals(packageName))
                    continue;
                item.code = taskId;
                return;
            } while(true);
            InstanceInfo item = new InstanceInfo();
            item.label = packageName;
            item.code = taskId;
            pendingMaintains.add(item);
            return;
        }

        // rect is four comma-separated ints, left,top,right,bottom, for example "100,100,800,600";
        // too few parts or a non-number leaves it null, so freeform falls back to its default
        // bounds.
        String r = intent.getStringExtra("rect");
        Rect rect = null;
        if(r != null)
            try
            {
                String s[] = r.split(",");
                rect = new Rect(Integer.parseInt(s[0]), Integer.parseInt(s[1]),
                        Integer.parseInt(s[2]), Integer.parseInt(s[3]));
            }
            catch(Exception ex) { }
        Intent loadIntent;
        String activityName = intent.getStringExtra("activity");
        // With no action, "null" is named in the wrong-option prompt.
        String option = String.valueOf(intent.getAction());
        PackageManager packageManager = ctx.getPackageManager();

        // Without an activity name the package's default launch intent is used; that is null when
        // the package is not installed or has no launchable activity.
        if(activityName == null) {
            loadIntent = packageManager.getLaunchIntentForPackage(packageName);
            if(loadIntent == null) {
                vrm = ((MyApplication)ctx.getApplicationContext()).vrManager;
                ErrorDialog promptInfo = new ErrorDialog(vrm);
                promptInfo.title = "Wrong launch option";
                promptInfo.message = MessageFormat
                        .concat("<p>Couldn't create a launch intent for the spec&shy;ified package name:<br>&nbsp;&nbsp;&nbsp;&nbsp;<strong>",
                                TextUtils.htmlEncode(packageName),
                                "</strong><br></p><" +
                                        "p>Please double check. We need at least the fully&shy;-quali&shy;fied app&shy;lication package name, and option&shy;ally the fully quali&shy;fied activity name.</p>");
                promptInfo.addButton("OK");
                promptInfo.setSize(445, 295);
                promptInfo.buttonWidth = 170;
                promptInfo.buttonHeight = 28;
                PromptApplication.create(promptInfo, null);
                return;
            }

        } else {
            // With an activity name, an explicit component is built and checked through
            // resolveActivity before launching, so an unknown class gets a prompt naming both
            // values.
            loadIntent = new Intent();
            loadIntent.setComponent(new ComponentName(packageName, activityName));
            PackageManager pm = ctx.getPackageManager();
            ResolveInfo info = pm.resolveActivity(loadIntent, 0);
            if(info == null)
            {
                vrm = ((MyApplication)ctx.getApplicationContext()).vrManager;
                ErrorDialog promptInfo = new ErrorDialog(vrm);
                promptInfo.title = "Wrong launch option";
                promptInfo.message = (new StringBuilder()).append("<p>Couldn't create a launch intent for the spec&shy;ified package name:<br>&nbsp;&nbsp;&nbsp;&nbsp;<strong>").append(TextUtils.htmlEncode(packageName)).append("</strong><br></p>").append("<p>And activity name:<br>&nbsp;&nbsp;&nbsp;&nbsp;<strong>").append(TextUtils.htmlEncode(activityName)).append("</strong><br></p>").append("<p>Please double check. We need at least the fully&shy;-quali&shy;fied app&shy;lication package name, and option&shy;ally the fully quali&shy;fied activity name.</p>").toString();
                promptInfo.addButton("OK");
                promptInfo.setSize(445, 355);
                promptInfo.buttonWidth = 170;
                promptInfo.buttonHeight = 28;
                PromptApplication.create(promptInfo, null);
                return;
            }
        }
        // The action string doubles as the launch option and selects split or freeform; rect only
        // matters for freeform.
        launchWithOption(ctx, loadIntent, option, rect);
    }
}

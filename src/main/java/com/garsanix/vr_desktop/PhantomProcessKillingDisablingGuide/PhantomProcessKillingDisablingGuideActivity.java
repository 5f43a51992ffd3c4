/*
 * Runs a step-by-step guide on a ViewFlipper. It leads the user through enabling developer options
 * and wireless debugging, then pairing and connecting adb on localhost. onCreate wires each page's
 * buttons to runnables that get this activity and a numeric code, and those call back into
 * showPage, jumpToPage, checkConnection, checkConnectionPort, launchSettingsAction and
 * finishGuide. The current page index is stored under "ppkt current step" by showPage and reset to
 * 0 by finishGuide, so an activity recreated in multi-window mode reopens on that page. Shell
 * commands go through runCommand, which runs the bin-folder wrapper script asynchronously and
 * passes output to an OutputListener.
 */
package com.garsanix.vr_desktop.PhantomProcessKillingDisablingGuide;


import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.BulletSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.lifecycle.MultiRoleTask;

import com.garsanix.vr_desktop.MyApplication;

import app.pairing.InputMode;
import app.pairing.PairCodeRunnable;
import app.pairing.ActivityActionRunnable;
import app.pairing.TextViewTouchListener;
import app.pairing.DialogStartListener;
import app.pairing.DebouncedClickListener;
import app.pairing.ConnectionCallback;
import app.pairing.CallbackInvokeRunnable;

import app.pairing.DeviceCheckListener;
import app.pairing.ActivityLogSink;
import app.pairing.OutputListener;
import app.pairing.ActivityStringRunnable;

import app.cache.AppSupport;

import app.tasks.UiTask;

import app.jobs.DatabaseRetryTask;

import app.gecko.ActionRunnable;

import app.billing.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nom.vrd.Launch;
import nom.vrd.R;

import app.touch.AppLog;
import app.touch.SettingsStore;

import util.Preconditions;

import app.download.VrScene;
import app.download.TaggedHolder;

import app.bridge.GestureTutorialDialog;

public class PhantomProcessKillingDisablingGuideActivity extends Activity {

    /**
     * Static and copied from the application object in onCreate; runCommand and
     * checkConnectionPort start their threads in this group, so it must be set before either is
     * called.
     */
    public static ThreadGroup threadGroup;
    /**
     * Mirrors the lifecycle: true from onPause until the next onResume.
     */
    public boolean paused;
    /**
     * Set to true by checkConnection and never cleared in this class.
     */
    public boolean connectionCheckStarted;
    public static String failingCommand; //The last command that failed, reported when giving up.
    /**
     * When non-null, finishGuide asks it to show its gestures tutorial right after closing the
     * guide.
     */
    public static GestureTutorialDialog gestureTutorial;
    public static final ArrayList notificationListeners = new ArrayList<>();




    /**
     * Below API level 31 (S) this returns true without reading the store; from S on it returns the
     * stored flag, which defaults to false.
     */
    public static boolean isPhantomProcessKillingFixed()
    {
        return  Build.VERSION.SDK_INT < Build.VERSION_CODES.S || SettingsStore.getBoolean("ppkt phantom process fixed",false);
    }


    /**
     * Loaded once in onCreate; slideInRight with slideOutLeft animate a move forward, and
     * slideInLeft with slideOutRight animate a move back.
     */
    public Animation slideInRight;
    public Animation slideOutLeft;
    public Animation slideInLeft;
    public Animation slideOutRight;
    /**
     * View ids of the flipper's children in child order, so pageIds[i] is the id of the page at
     * position i; jumpToPage and onBackPressed rely on this alignment.
     */
    public int[] pageIds;
    public ViewFlipper viewFlipper;
    public long lastClickTime;

    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.phantom_process_killing_activity);

        // Requires the application class to be MyApplication, otherwise the cast fails.
        threadGroup = ((MyApplication) getApplicationContext()).threadGroup;

        // Below Android 10 only the toast is shown. threadGroup is already set, but no page is
        // wired and viewFlipper stays unset (onBackPressed then only closes the activity).
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
        {
            Toast.makeText(this, "This activity uses advanced notification features not available for android < 10", Toast.LENGTH_LONG).show();
            return;

        }
        // Must run before the SettingsStore reads and writes below, including the restore through
        // showPage at the end of onCreate.
        SettingsStore.init(this);
        // The program's own scripts (runCommand.sh, fixPhantom.sh), runnable, in the bin folder
        // where runCommand runs them.
        AppUtils.init(this);
        AppSupport.copyAssetFolder(getAssets(), "common/bin", AppUtils.getBinDir());
        // Every file found in the bin folder is made executable, not only the ones just copied.
        for (java.io.File script : new java.io.File(AppUtils.getBinDir()).listFiles()) script.setExecutable(true);
        viewFlipper = ((ViewFlipper) findViewById(R.id.viewFlipper));

        slideInRight = AnimationUtils.loadAnimation(this, R.anim.slide_in_right);
        slideOutLeft = AnimationUtils.loadAnimation(this, R.anim.slide_out_left);
        slideInLeft = AnimationUtils.loadAnimation(this, R.anim.slide_in_left);
        slideOutRight = AnimationUtils.loadAnimation(this, R.anim.slide_out_right);

        // Sized from the layout's child count, so adding or reordering pages in the layout keeps
        // ids and positions aligned without code changes.
        this.pageIds = new int[viewFlipper.getChildCount()];

        for (int i = 0; i < this.pageIds.length; i++)
            this.pageIds[i] = viewFlipper.getChildAt(i).getId();

        Button introNext =(Button) findViewById(R.id.ppkt_introduction_nextButton);
        Button introSkip =(Button)findViewById(R.id.ppkt_introduction_skipButton);
        TextView introList = findViewById(R.id.ppkt_introduction_listText);
        // The number is an action code read by ActivityActionRunnable; within this method each
        // code goes to exactly one button.
        setClickAction(introSkip, new ActivityActionRunnable(this, 3));
        setClickAction(introNext, new ActivityActionRunnable(this, 4));
        // Each line of the layout text becomes one bullet item.
        introList.setText(bulletList(introList.getText().toString()));

        //noinspection SpellCheckingInspection
        Button splitscreenPrevious = findViewById(R.id.ppkt_splitScreen_previousButton);
        //noinspection SpellCheckingInspection
        Button splitscreenNext = findViewById(R.id.ppkt_splitScreen_nextButton);

        setClickAction(splitscreenPrevious, new ActivityActionRunnable(this, 10));
        setClickAction(splitscreenNext, new ActivityActionRunnable(this, 11));

        //noinspection SpellCheckingInspection
        ViewGroup enableDv = findViewById(R.id.ppkt_enableDeveloperOptions_scroll);
        Button enableDvPrev = findViewById(R.id.ppkt_enableDeveloperOptions_previousButton);
        Button enableDvNext = findViewById(R.id.ppkt_enableDeveloperOptions_nextButton);
        TextView enableDvHeader = findViewById(R.id.ppkt_enableDeveloperOptions_text);
        TextView enableDvList = findViewById(R.id.ppkt_enableDeveloperOptions_listText);
        //noinspection SpellCheckingInspection
        TextView enableDvNote = findViewById(R.id.ppkt_enableDeveloperOptions_noteText);
        // Touches anywhere on this page's scroll area go to TextViewTouchListener together with
        // the page header.
        enableDv.setOnTouchListener(new TextViewTouchListener(this,enableDvHeader));

        // PairCodeRunnable gets a step code and the text view it works on; the same class serves
        // several pages with different codes.
        setClickAction(enableDvPrev, new PairCodeRunnable(4,enableDvHeader,this));
        setClickAction(enableDvNext, new PairCodeRunnable(5,enableDvHeader,this));

        //noinspection SpellCheckingInspection
        enableDvList.setText(highlightQuotes(this,bulletList(enableDvList.getText().toString())));
        enableDvNote.setText(highlightQuotes(this,enableDvNote.getText().toString()));

        Button goDevPrev = findViewById(R.id.ppkt_goToDeveloperOptions_previousButton);
        Button goDevNext = findViewById(R.id.ppkt_goToDeveloperOptions_nextButton);

        TextView goDevListText = findViewById(R.id.ppkt_goToDeveloperOptions_listText);
        setClickAction(goDevPrev, new ActivityActionRunnable(this, 17));
        setClickAction(goDevNext, new PairCodeRunnable(7, goDevListText, this));
        // bulletList runs first because it takes a plain String and would drop highlight spans,
        // while highlightQuotes copies the bullet spans it receives into its builder.
        goDevListText.setText(highlightQuotes(this,bulletList(goDevListText.getText().toString())));

        //noinspection SpellCheckingInspection
        Button devOptsTryAgain = findViewById(R.id.ppkt_canYouSeeDeveloperOptions_tryAgainButton);
        Button devOptsNext = findViewById(R.id.ppkt_canYouSeeDeveloperOptions_nextButton);
        TextView headerText = findViewById(R.id.ppkt_canYouSeeDeveloperOptions_text);
        TextView developerOptionsCheckList = findViewById(R.id.ppkt_canYouSeeDeveloperOptions_listText);
        setClickAction(devOptsTryAgain, new PairCodeRunnable(2, developerOptionsCheckList, this));
        setClickAction(devOptsNext, new PairCodeRunnable(3, developerOptionsCheckList, this));
        headerText.setText(highlightQuotes(this,headerText.getText().toString()));
        developerOptionsCheckList.setText(highlightQuotes(this,bulletList(developerOptionsCheckList.getText().toString())));

        Button enableWirelessPrev = findViewById(R.id.ppkt_enableWirelessDebugging_previousButton);
        Button enableWirelessNext = findViewById(R.id.ppkt_enableWirelessDebugging_nextButton);
        //noinspection SpellCheckingInspection
        TextView enableWirelessCheckList = findViewById(R.id.ppkt_enableWirelessDebugging_listText);
        setClickAction(enableWirelessPrev, new ActivityActionRunnable(this, 6));
        setClickAction(enableWirelessNext, new ActivityActionRunnable(this, 7));
        //noinspection SpellCheckingInspection
        enableWirelessCheckList.setText(highlightQuotes(this,bulletList(enableWirelessCheckList.getText().toString())));

        Button connPortPrev = findViewById(R.id.ppkt_connectionPort_previousButton);
        Button connPortNext = findViewById(R.id.ppkt_connectionPort_nextButton );
        //noinspection SpellCheckingInspection
        TextView conPortList = findViewById(R.id.ppkt_connectionPort_listText);
        TextView connPortCodeView = findViewById(R.id.ppkt_connectionPort_inputText);
        Numpad connPortNumpad = findViewById(R.id.ppkt_connectionPort_numpad);
        // Port fields use NUMBER mode, while the pairing code field below uses CODE mode.
        connPortNumpad.setOutputTextView(connPortCodeView, InputMode.NUMBER);
        setClickAction(connPortPrev, new ActivityActionRunnable(this, 1));
        // The port is read from connPortCodeView when Next is pressed, not as it is typed.
        setClickAction(connPortNext, new PairCodeRunnable(1, connPortCodeView, this));
        conPortList.setText(highlightQuotes(this,bulletList(conPortList.getText().toString())));

        Button pairingCodePrev = findViewById(R.id.ppkt_pairCode_previousButton);
        Button pairingCodeNext = findViewById(R.id.ppkt_pairCode_nextButton);
        //noinspection SpellCheckingInspection
        TextView pairCodeList = findViewById(R.id.ppkt_pairCode_listText);
        TextView pairCodeView = findViewById(R.id.ppkt_pairCode_inputText);
        Numpad numpad = findViewById(R.id.ppkt_pairCode_numpad);
        numpad.setOutputTextView(pairCodeView, InputMode.CODE);
        setClickAction(pairingCodePrev, new ActivityActionRunnable(this, 0));
        setClickAction(pairingCodeNext, new PairCodeRunnable(0, pairCodeView, this));
        pairCodeList.setText(highlightQuotes(this,bulletList(pairCodeList.getText().toString())));

        setClickAction(findViewById(R.id.ppkt_fixingSuccessful_okButton),
            new ActivityActionRunnable(this, 2));

        TextView fixingFailedSuggestion = findViewById(R.id.ppkt_fixingFailed_text);
        Button fixingFailedOk = findViewById(R.id.ppkt_fixingFailed_okButton);
        // Makes links in this page's text respond to taps; the two info pages below do the same.
        fixingFailedSuggestion.setMovementMethod(LinkMovementMethod.getInstance());
        setClickAction(fixingFailedOk, new ActivityActionRunnable(this,16));

        TextView noDeviceNecessary = findViewById(R.id.ppkt_noDeviceInfo_text);
        Button noDeviceNecessaryOk = findViewById(R.id.ppkt_noDeviceInfo_okButton);
        noDeviceNecessary.setMovementMethod(LinkMovementMethod.getInstance());
        setClickAction(noDeviceNecessaryOk, new ActivityActionRunnable(this,8));

        TextView noDeveloperOptions = findViewById(R.id.ppkt_noDeveloperOptions_text);
        Button noDeveloperOptionsOk = findViewById(R.id.ppkt_noDeveloperOptions_okButton);
        noDeveloperOptions.setMovementMethod(LinkMovementMethod.getInstance());
        setClickAction(noDeveloperOptionsOk, new ActivityActionRunnable(this,5));

        Button pairingFailedQuit = findViewById(R.id.ppkt_pairingFailed_GiveUpButton);
        Button pairingFailedTryAgain = findViewById(R.id.ppkt_pairingFailed_tryAgainButton);
        // Only the heading is given here: ActivityStringRunnable adds the multi-window flag,
        // failingCommand and the log as they are when the button is pressed.
        String log =
        "<br>Gave up when pairing failed:<br>============================";

        // The last argument tells the two give-up buttons apart: 1 here for a pairing failure, 0
        // further down for a connection failure.
        setClickAction(pairingFailedQuit, new ActivityStringRunnable(this, log,1));
        setClickAction(pairingFailedTryAgain, new ActivityActionRunnable(this,12));

        Button connectionFailedGiveUp = findViewById(R.id.ppkt_connectionFailed_GiveUpButton);
        Button connectionFailedTryAgain = findViewById(R.id.ppkt_connectionFailed_tryAgainButton);

        log =
            "<br>Gave up when connection failed:<br>===============================";

        setClickAction(connectionFailedGiveUp, new ActivityStringRunnable(this, log,0));
        setClickAction(connectionFailedTryAgain, new ActivityActionRunnable(this,9));

        Button wirelessDebuggingAlreadyEnabledPrev = findViewById(R.id.ppkt_wirelessDebuggingAlreadyEnabled_previousButton);
        Button wirelessDebuggingAlreadyEnabledNext = findViewById(R.id.ppkt_wirelessDebuggingAlreadyEnabled_nextButton );
        setClickAction(wirelessDebuggingAlreadyEnabledPrev, new ActivityActionRunnable(this, 14));
        setClickAction(wirelessDebuggingAlreadyEnabledNext, new ActivityActionRunnable(this, 15));

        Button pairingPortPrev = findViewById(R.id.ppkt_pairPort_previousButton);
        Button pairingPortNext = findViewById(R.id.ppkt_pairPort_nextButton );
        //noinspection SpellCheckingInspection
        TextView pairingPortList = findViewById(R.id.ppkt_pairPort_listText);
        TextView pairingPortView = findViewById(R.id.ppkt_pairPort_inputText);
        Numpad pairingNumpad = findViewById(R.id.ppkt_pairPort_numpad);
        pairingNumpad.setOutputTextView(pairingPortView, InputMode.NUMBER);
        setClickAction(pairingPortPrev, new ActivityActionRunnable(this, 13));
        setClickAction(pairingPortNext, new PairCodeRunnable(6, pairingPortView, this));
        pairingPortList.setText(highlightQuotes(this,bulletList(pairingPortList.getText().toString())));

        // Outside multi-window mode the flipper starts on its first page; in it, the stored step
        // is restored, and showPage saves it again.
        if(isInMultiWindowMode())
            showPage(SettingsStore.getInt("ppkt current step",0));
    }

    /**
     * Splits on "\n" and gives each line a BulletSpan with a 10 dp gap converted to whole pixels,
     * for example density 2.75 gives 27 px. A newline goes between items but not after the last,
     * and String.split drops trailing empty strings, so a trailing newline adds no empty bullet.
     */
    public final SpannableStringBuilder bulletList(String input)
    {

        int bulletIndent = (int) (getResources().getDisplayMetrics().density * 10);
        String[] items = input.split("\n");
        SpannableStringBuilder builder = new SpannableStringBuilder();

        for (int i = 0; i < items.length; i++) {
            SpannableString spannable = new SpannableString(items[i]);
            spannable.setSpan(new BulletSpan(bulletIndent), 0, items[i].length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.append(spannable);

            if (i < items.length - 1)
                builder.append("\n");
        }

        return builder;
    }

    // Highlights and bolds every quoted part of the text and removes its quotes.
    public static SpannableStringBuilder highlightQuotes(Context context, CharSequence input)
    {
        // The quoted text may not contain a quote, so a lone unmatched quote stays in the text
        // unchanged.
        Pattern pattern = Pattern.compile("\"([^\"]*)\"");
        Matcher matcher = pattern.matcher(input);
        final Resources r = context.getResources();
        SpannableStringBuilder ssb = new SpannableStringBuilder(input);
        // The matcher walks the original input, but each match deletes two quote characters from
        // ssb, so later match positions move left by 2 for each earlier match. For `a "bc" d "e"`,
        // the second match at 9..12 becomes 7..10 and the span covers 8..9, the "e".
        int offset = 0;
        while(matcher.find()){
            int nStart = matcher.start() - offset;
            int nEnd = matcher.end() - offset;
            ForegroundColorSpan fcs = new ForegroundColorSpan(r
                    .getColor(R.color.highlighted));
            StyleSpan bss = new StyleSpan(Typeface.BOLD);
            // Colour and bold cover only the text inside the quotes, from nStart+1 to nEnd-1.
            ssb.setSpan(fcs, nStart+1, nEnd-1, 0);
            ssb.setSpan(bss, nStart+1, nEnd-1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            // The opening quote is deleted first, which moves the closing quote one place left to
            // nEnd-2, and that is the index deleted next.
            ssb.delete(nStart,nStart+1);
            ssb.delete(nEnd-2,nEnd-1);
            offset += 2;}
        return ssb;
    }

    /**
     * Starts the guide from the scene's activity, then queues a report under a fixed key with the
     * support report followed by the caller's message.
     */
    public static void startGuide(VrScene scene, String message) {

        scene.activity.startActivity(new Intent(scene.activity, PhantomProcessKillingDisablingGuideActivity.class));

        Preconditions.sendPending
                (
                        "UFBLVFN0YXJ0ZWQ",
                        AppSupport.buildSupportReport(scene.activity,false)+message,
                        false,false, null
                );
    }

    public final boolean isDeveloperOptionsEnabled()
    {
        // On "eng" builds a missing setting counts as enabled; on other builds it counts as
        // disabled.
        int defaultValue = Build.TYPE.equals("eng") ? 1 : 0;

        return Settings.Global.getInt(getContentResolver(),
                Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, defaultValue) != 0;
    }

    /**
     * Only when b is true does reason choose a report: 3, 1, 2 and 4 each send the support report
     * plus message under their own key, and any other value sends nothing. Either way the stored
     * step goes back to 0 and the activity finishes.
     */
    public final void finishGuide(final int reason,boolean b,String message)
    {
        if(message == null)
            message = "";

        if(b) {
            if (reason == 3)
                Preconditions.sendPending
            (
                                "UFBLVEFib3J0ZWQ",
                                     AppSupport.buildSupportReport(this,false) + message,false,false,null
            );
            else if (reason == 1)
                    Preconditions.sendPending
            (
                           "UFBLVFN1Y2Nlc3M",
                        AppSupport.buildSupportReport(this,false) + message,false,false,null
            );
            else if (reason == 2)
                Preconditions.sendPending
            (
                            "UFBLVEZhaWxlZA",
                        AppSupport.buildSupportReport(this,false) + message,false,false,null
            );
            else if (reason == 4)
                Preconditions.sendPending
            (
                            "UFBLVEdhdmVVcA",
                        AppSupport.buildSupportReport(this,false) + message,false,false,null
            );
        }

        SettingsStore.putInt(0, "ppkt current step");
        this.finish();

        // finish() only schedules the close, so the tutorial is still asked to show after it.
        if(gestureTutorial != null)
            gestureTutorial.showGesturesTutorial();
    }

    /**
     * Takes a position, not an id. The slide direction comes from comparing it with the shown
     * position, so going from 2 to 5 slides in from the right. Asking for the page already shown
     * returns before anything is animated or saved.
     */
    public final void showPage(int dp)
    {
        if (dp == viewFlipper.getDisplayedChild())
            return;
        if (dp > viewFlipper.getDisplayedChild()) {
            viewFlipper.setInAnimation(this.slideInRight);
            viewFlipper.setOutAnimation(this.slideOutLeft);
        }
        else {
            viewFlipper.setInAnimation(this.slideInLeft);
            viewFlipper.setOutAnimation(this.slideOutRight);
        }

        viewFlipper.setDisplayedChild(dp);

        SettingsStore.putInt(dp, "ppkt current step");
    }

    /**
     * The parameter holds a page view id, not a position. It is looked up in pageIds by linear
     * search; on a match the page is shown with showPage, otherwise an error is logged and false
     * is returned.
     */
    public final boolean jumpToPage(int reason)
    {
        for (int i = 0; i < this.pageIds.length; i++) {
            if (this.pageIds[i] == reason) {
                showPage(i);
                return true;
            }
        }

        AppLog.error("sdf", "Couldn't jump to page, ID not found.");
        return false;
    }

    /**
     * Always animates forward and, unlike showPage, does not save the step.
     */
    public final void showNextPage() {
        viewFlipper.setInAnimation(this.slideInRight);
        viewFlipper.setOutAnimation(this.slideOutLeft);

        viewFlipper.showNext();
    }

    /**
     * Reads the port from settings with 12345 as default. Port 5555 runs `$BIN/adb devices`, and
     * any other port, such as 37123, runs `$BIN/adb connect localhost:37123`.
     */
    public final void checkConnection()
    {
        this.connectionCheckStarted = true;

        int defaultValue = 12345;
        int port = SettingsStore.getInt("ppkt connection port", defaultValue);
        String command = port == 5555 ? "$BIN/adb devices" : "$BIN/adb connect localhost:" + port;

        TaggedHolder handler = new TaggedHolder(this, 2);

        ActionRunnable runnable = new ActionRunnable(this, command, handler,5);
        // The payload is attached after the runnable is built but before run(), so it is in place
        // when the command starts.
        handler.payload = new DeviceCheckListener(this,handler);
        // Called directly, so the runnable starts on the calling thread.
        runnable.run();
    }

    /**
     * Returns false without launching when no activity resolves the action. Otherwise it replaces
     * all intent flags with a fixed value and opens the settings screen through Launch with the
     * "top_or_left" option.
     */
    public final boolean launchSettingsAction(String action) {
        Intent intent = new Intent(action);

        if (getPackageManager().resolveActivity(intent, 0) == null)
            return false;

        intent.setFlags(1344274432);

        Launch.launchWithOption(this, intent, "top_or_left",null);
        return true;
    }

    public final void showPreviousPage() {
        viewFlipper.setInAnimation(this.slideInLeft);
        viewFlipper.setOutAnimation(this.slideOutRight);

        viewFlipper.showPrevious();
    }

    /**
     * Puts the wrapper script from the common bin folder in front of the command and splits the
     * whole line on single spaces, so no argument can contain a space. Environment variables carry
     * the kernel and API versions and the common folders; STD_INPUT is added only when input is
     * non-null.
     */
    public final void runCommand(String command, String input, final OutputListener o) {
        AppUtils.init(this);
        String fs = AppUtils.commonDir.getAbsolutePath();
        command = fs + "/bin/runCommand.sh " + command;

        String[] parts = command.split(" ");
        HashMap<String, String> envVars = new HashMap<>();
        envVars.put("OS_VERSION", System.getProperty("os.version"));
        envVars.put("ANDROID_VERSION", ""+ Build.VERSION.SDK_INT);
        envVars.put("COMMON_FILESYSTEM",fs);
        envVars.put("COMMON_FILESYSTEM_HOME",AppUtils.getCommonHPath());

        if(input != null)
            envVars.put("STD_INPUT",input);

        // Runs in the shared threadGroup and returns at once; output reaches o through
        // ActivityLogSink.
        AppSupport.runCommandAsync(parts,fs,envVars,threadGroup,
                new ActivityLogSink(this, o));
    }

    /**
     * Every button in the guide gets its click through DebouncedClickListener, which wraps the
     * given runnable.
     */
    public final void setClickAction(Button button, Runnable onClick) {
        button.setOnClickListener(new DebouncedClickListener(this,onClick));
    }

    /**
     * Callable from worker threads, because the text update is posted with runOnUiThread.
     */
    public final void showErrorOnUiThread(final int descriptionResourceId, final TextView output)
    {
        Runnable update = new UiTask(descriptionResourceId,2,this,output);

        runOnUiThread(update);
    }


    /**
     * Empty text shows the no-port error and posts MultiRoleTask with code 19 to the callback. A
     * number from 1025 to 65535 is checked on a new named thread in threadGroup. Anything else,
     * such as 80, 70000 or an overflow that leaves -1, shows the invalid-port error and posts the
     * callback with that port and false.
     */
    public final void checkConnectionPort(final TextView output, final ConnectionCallback callback)
    {
        final String text = output.getText().toString();

        if (text.isEmpty()) {
            showErrorOnUiThread(R.string.ppkt_noPort, output);
            runOnUiThread(new MultiRoleTask(callback, 19));
            return;
        }

        // The numpad gives digits only; a number too long for an int is out of range as well.
        int port = -1;
        try {
            port = Integer.parseInt(text);
        } catch (NumberFormatException ignored) {
        }

        if (port > 1024 && port < 65536)
            new Thread(threadGroup, new DatabaseRetryTask(this, port, output, callback), "isConnectionPortOpenThread").start();
        else {
            showErrorOnUiThread(R.string.ppkt_invalidPort, output);
            runOnUiThread(new CallbackInvokeRunnable(callback, port, false));

        }
    }

    @Override
    public final void onPause()
    {
        super.onPause();

        // Lets other code tell whether the guide is in the foreground.
        this.paused = true;
    }

    @Override
    public final void onResume()
    {
        super.onResume();

        this.paused = false;
    }

    @Override
    public final void onBackPressed()
    {
        // Below Android 10 no page is wired (see onCreate): back just closes the activity.
        if (viewFlipper == null) {
            super.onBackPressed();
            return;
        }
        // The choice depends on the page's view id, not on its position.
        int id = viewFlipper.getCurrentView().getId();
        switch(id)
        {
            case R.id.ppkt_noDeviceInfo_page:
            case R.id.ppkt_noDeveloperOptions_page:
            case R.id.ppkt_fixingFailed_page:
                // Failure and info end pages close with reason 2 and the success page with reason
                // 1; b is false, so no report is sent from the back button.
                finishGuide(2,false, null);
                break;
            case R.id.ppkt_fixingSuccessful_page:
                finishGuide(1,false, null);
                break;
            default:
                // For other pages, back builds an HTML log with the page's resource name, whether
                // the screen was ever split (the stored flag or the current mode), and
                // failingCommand when set. It then asks for confirmation: Yes passes the log to
                // DialogStartListener and No just closes the dialog.
                String pageID = getResources().getResourceEntryName(pageIds[viewFlipper.getDisplayedChild()]);
                final String log =
                "<pre>"+
                        "<br>Exited using back button:<br>=========================" +
                        "<br>Page resource ID: "+pageID+"." +
                        "<br>Screen splits   : "+(SettingsStore.getBoolean("ppkt entered multi-window",false) || isInMultiWindowMode())+'.' +
                        (failingCommand == null ? "" : "<br>Failing command : "+ failingCommand) +
                        "</pre>";

                String exitMessage = getResources().getString(R.string.ppkt_exitTutorial);
                new AlertDialog.Builder(this)
                        .setMessage(exitMessage)
                        .setPositiveButton(getResources().getString(R.string.ppkt_yes), new DialogStartListener(this, log))
                        .setNegativeButton(getResources().getString(R.string.ppkt_no), null)
                        .show();
        }
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfiguration)
    {
        super.onConfigurationChanged(newConfiguration);
        // The flag is only ever set to true, never cleared in this class, so it records that
        // multi-window was entered at some point.
        if(isInMultiWindowMode())
            SettingsStore.putBoolean("ppkt entered multi-window",true);
    }



}

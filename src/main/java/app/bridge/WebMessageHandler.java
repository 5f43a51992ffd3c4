/*
 * Turns text messages from the web pages of the built-in applications into native actions. The
 * integer kind, fixed at construction, picks one branch of accept, and that branch casts target
 * and payload to the types it expects. Each branch matches the message against exact strings or
 * prefixes, parses any value after the prefix, and then acts. It may inject scripts back into the
 * page, drive the browser session, send key events, or store settings and apply them to the live
 * desktop. accept returns true when a message was handled and false when no prefix matched.
 */
package app.bridge;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.garsanix.GeckoView.MyGeckoView;
import com.garsanix.vr_desktop.Applications.BrowserApplication;
import com.garsanix.vr_desktop.Applications.KeyboardApplication;
import com.garsanix.vr_desktop.Applications.Linux.LinuxApplication;
import com.garsanix.vr_desktop.Applications.PromptApplication;
import com.garsanix.vr_desktop.Applications.SettingsApplication;
import com.garsanix.vr_desktop.LaunchActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;

import compat.WindowFlags;

import app.billing.AppUtils;
import app.cache.AppSupport;
import app.download.BusyWaitTask;
import app.download.LicenseManager;
import app.download.TaggedHolder;
import app.download.VrScene;
import app.gecko.MessageHandler;
import app.input.InputController;
import app.input.KeyboardInputController;
import app.input.MessageFormat;
import app.transport.CctBackendTask;
import app.touch.DeviceState;
import app.touch.MouseTracker;
import app.touch.SettingsStore;
import app.touch.ToastOverlay;
import app.window.AndroidViewWindow;

import server.AssetRequestHandler;

import util.Preconditions;

/**
 * Handles messages sent by the web pages of the built-in applications; the integer {@code kind}
 * selects the application {0: browser, 1: keyboard, 2: prompt, otherwise: settings}.
 */
public final class WebMessageHandler implements MessageHandler {

    /**
     * Picks the branch of accept: 0 is browser, 1 is keyboard, 2 is prompt, and any other value is
     * settings. It also decides which casts target and payload must survive.
     */
    public final int kind;
    /**
     * The application this handler serves. accept casts it to BrowserApplication,
     * KeyboardApplication, PromptApplication or SettingsApplication according to kind.
     */
    public final ApplicationComponents target;
    /**
     * Per-kind extra object. For the keyboard it is a char[] scratch buffer that every Char
     * message overwrites at index 0, so it needs a length of at least one.
     */
    public final Object payload;

    /**
     * The payload type must match kind: browser uses MyGeckoView, keyboard uses char[], prompt
     * uses ErrorDialog, and settings uses MyGeckoView. A mismatch throws ClassCastException in
     * accept.
     */
    public WebMessageHandler(ApplicationComponents target, Object payload, int kind) {
        // Nothing is checked here. A wrong target or payload type only fails later, with a
        // ClassCastException, when the first message reaches accept.
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    /**
     * Returns true when the message matched a command of this kind and was acted on, and false
     * when no command matched. Parse errors such as NumberFormatException, and cast errors, are
     * not caught and propagate to the caller.
     */
    @Override
    public boolean accept(final String message) {

        // Every case block ends in a return, so control never falls through into the next
        // application's case.
        switch (kind) {
        case 0:
        {
        BrowserApplication app = (BrowserApplication) target;
        MyGeckoView parameter = (MyGeckoView) payload;
                // Sent by the browser frame page when it is ready. It installs the toolbar
                // controls by reading three assets and writing them into the page.
                if (message.equals("Start drawing frame")) {
                    LaunchActivity activity = app.launchContext.activity;
                    String html = AppSupport.readAssetAsString(activity,"apps/browser/controls/content.html");
                    String css = AppSupport.readAssetAsString(activity,"apps/browser/controls/content.css");
                    String js = AppSupport.readAssetAsString(activity,"apps/browser/controls/content.js");
                    // The CSS is wrapped in a style element and put before the markup, so one
                    // innerHTML assignment installs both. The markup is placed inside a JavaScript
                    // template literal, so the asset text must not contain backticks or ${
                    // sequences.
                    html = MessageFormat.concat("<style>", css, "</style>") + html;
                    parameter.runScript("document.getElementById('extraUiContainer').innerHTML = `" + html + "`");
                    // The control script runs only after the markup is in the DOM, so its lookups
                    // of the injected elements succeed.
                    parameter.runScript(js);
                    // In pop-up mode, the current URL and loading state are pushed into the
                    // freshly injected controls so they reflect the session already in progress.
                    if (app.popUpMode) {
                        app.setUrlText(app.currentUrl);
                        if (app.isPopUp) {
                            app.isPopUp = true;
                            app.frame.view.runScript("document.getElementById('reloadButton').removeAttribute('disabled')");
                        }
                        app.setLoading(app.isLoading);
                    }
                    return true;
                } else if (message.startsWith("Load URL: ")) {
                    // For "Load URL:  example.com ", indexOf finds the prefix's own colon. Adding
                    // 2 skips the colon and one space, and trim removes the rest, leaving
                    // "example.com". A URL with its own colon is safe because the prefix colon
                    // comes first.
                    String trimmed = message.substring(message.indexOf(":") + 2).trim();

                    if (!AppUtils.isWebUrl(trimmed)) {
                        // Text that is not a web URL counts as a search query when it has a space
                        // or no dot. For example, "cats dogs" becomes the search URL with
                        // q=cats+dogs, because URLEncoder encodes a space as a plus sign.
                        if (trimmed.contains(" ") || !trimmed.contains(".")) {
                            try {
                                String googleSearchPrefix = "https://google.com/search?q=";
                                trimmed = googleSearchPrefix + URLEncoder.encode(trimmed, "utf-8");
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    if (!AppUtils.isWebUrl(trimmed)) {
                        trimmed = "http://" + trimmed;
                    }
                    // A blocked host is replaced by the URL of a local asset page served by
                    // AssetRequestHandler. That page is loaded instead, and its URL is also what
                    // the address bar shows.
                    if (AppUtils.isBlockedHost(trimmed)) {
                        String pornBlockedUrl = AssetRequestHandler.toAssetUrl("PornBlocking/PornSiteBlocked.html");
                        trimmed = pornBlockedUrl;
                    }
                    // Mail links are not loaded in the session. They go to another app through an
                    // ACTION_VIEW intent. Any failure, such as no app to handle it, is printed and
                    // swallowed, and the message still counts as handled.
                    if (AppUtils.isMailto(trimmed)) {
                        try {
                            app.launchContext.activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(trimmed)));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        ((AndroidViewWindow)app.content).view.getSession().loadUri(trimmed);
                        // The address bar gets the final URL after the search, scheme and block
                        // rewrites, not the text the user typed.
                        app.setUrlText(trimmed);
                    }
                    return true;
                } else if (message.equals("Go backward")) {
                    ((AndroidViewWindow)app.content).view.getSession().goBack();
                    // The navigation commands act on the session of the content window, which must
                    // be an AndroidViewWindow. They do not use the controls view held in payload.
                    return true;
                } else if (message.equals("Go forward")) {
                    ((AndroidViewWindow)app.content).view.getSession().goForward();
                    return true;
                } else if (message.equals("Reload")) {
                    ((AndroidViewWindow)app.content).view.getSession().reload();
                    return true;
                } else if (message.equals("Stop")) {
                    ((AndroidViewWindow)app.content).view.getSession().stop();
                    return true;
                }
                // An unrecognised browser message is reported as not handled.
                return false;
            }
        case 1:
        {
            KeyboardApplication keyboard = (KeyboardApplication) target;
            char[] charArray = (char[]) payload;
            // Becomes true only for Char, Key and Special messages, so a Focus message plays no
            // click or vibration.
            boolean hapticFeedback = false;

            // Re-dispatches the active view's last hover event as a generic motion event at the
            // same position. When toMotionEvent returns null, nothing is dispatched, but the
            // message still counts as handled.
            if (message.startsWith("Focus")) {
                MotionEvent event = MyGeckoView.activeView.getLastHoverEvent().toMotionEvent();
                if (event != null) {
                    MyGeckoView.activeView.dispatchGenericMotionEvent(event);
                }
            } else {
                KeyboardInputController inputMethod = keyboard.inputMethod;
                if (message.startsWith("Char ")) {
                    // Only the first UTF-16 unit after "Char " is copied. For example, "Char a"
                    // yields 'a', and "Char ab" also yields 'a'.
                    message.substring(5).getChars(0, 1, charArray, 0);
                    char character = charArray[0];
                    try {
                        // Replaces the current selection range of the active editable with the
                        // single character, which inserts it at the cursor when the range is
                        // empty. Any exception, including a missing editable, is swallowed, and
                        // the click feedback still follows.
                        MyGeckoView.activeEditable.replace(MyGeckoView.selectionStart, MyGeckoView.selectionEnd, "" + character);
                    } catch (Exception e) {
                    }
                } else if (message.startsWith("Key ")) {
                    String keyCodeString = message.substring(4);
                    // The number is an Android key code. For example, "Key 67" sends KEYCODE_DEL.
                    // Each code is sent as a down event followed by an up event, as a real key
                    // press would be.
                    int keyCode = Integer.parseInt(keyCodeString);
                    inputMethod.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
                    inputMethod.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
                } else if (message.startsWith("Special ")) {
                    String keyCodeString = message.substring(8);
                    int keyCode = Integer.parseInt(keyCodeString);
                    // Special key 102 pastes with Ctrl+V
                    if (keyCode == 102) {
                        // Down time and event time are 0, repeat is 0, and META_CTRL_ON is set on
                        // both events, so the receiver sees Ctrl held for the whole V press.
                        inputMethod.sendKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_V, 0, KeyEvent.META_CTRL_ON));
                        inputMethod.sendKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_V, 0, KeyEvent.META_CTRL_ON));
                    }
                } else return false;
                // Reached for every Char, Key and Special message. That includes Special codes
                // other than 102, which send no key but still click. Unknown prefixes have already
                // returned false and get no feedback.
                hapticFeedback = true;
            }
            if (hapticFeedback) {
                // The key-click sound and the virtual-key vibration both come from the keyboard's
                // host view.
                keyboard.host.view.playSoundEffect(AudioManager.FX_KEY_CLICK);
                keyboard.host.view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            }
            return true;
        }
        case 2:
        {
            PromptApplication prompt = (PromptApplication) target;
            ErrorDialog parameter = (ErrorDialog) payload;
            // Sent by the prompt page when it has loaded. It fills in the title, the message and
            // the buttons, in that order.
            if (message.startsWith("Prompt started")) {
                MyGeckoView webView = prompt.view.view;

                // The title goes into a template literal, so it must not contain backticks or ${
                // sequences.
                webView.runScript("document.title = `" + parameter.title + "`");
                // On Samsung devices below Android 10, a style rule that moves the button text
                // down 2px is inserted between the message header and the body. On other devices
                // this string is empty.
                String shift = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
                        Build.MANUFACTURER.toUpperCase().contains("SAMSUNG") ? "<style>.button-text { top: 2px; }</style>" : "";
                String messageWithFormatting = parameter.messageHeader + shift + parameter.message;
                // The HTML is Base64-encoded so that quotes, backticks and newlines cannot end the
                // script literal. Only Base64 characters reach the page.
                String messageWithFormattingBase64 = Preconditions.toBase64(messageWithFormatting);
                webView.runScript("setMessageBase64(`" + messageWithFormattingBase64 + "`)");

                if (!parameter.hideButtons) {
                    // A prompt that shows buttons but lists none gets a single OK button.
                    if (parameter.buttons.isEmpty()) {
                        webView.runScript("createButton('OK')");
                    } else {
                        // Labels are joined with semicolons. For example, the two buttons of the
                        // VR dialog below become "DON'T REMIND ME;OK". A label that itself
                        // contains a semicolon would therefore arrive as two buttons.
                        StringBuilder allButtons = new StringBuilder();
                        for (String button : parameter.buttons) {
                            if (allButtons.length() > 0) allButtons.append(";");
                            allButtons.append(button);
                        }
                        webView.runScript("createButtons(`" + allButtons.toString() + "`)");
                    }

                    // Button dimensions are sent only when buttons are shown, and only after the
                    // buttons have been created.
                    webView.runScript("setButtonsDimensions(" + parameter.buttonWidth + ", " + parameter.buttonHeight + ")");
                }

                // The handler is called once the page has been filled, on the start message, and
                // receives the prompt application.
                if (parameter.dismissHandler != null) parameter.dismissHandler.onSelect(prompt);
            } else if (message.startsWith("Prompt: ")) {
                // "Prompt: OK" yields "OK". The callback gets it, then the prompt closes.
                String result = message.substring(message.indexOf(":") + 2);
                prompt.submit(result);
            } else return false;
            // Both handled prompt messages end here. Any other prompt message returned false
            // above.
            return true;
        }
        default:
        {
            SettingsApplication settings = (SettingsApplication) target;
            MyGeckoView parameter = (MyGeckoView) payload;
            VrScene scene = settings.scene;
            ToastOverlay toast = scene.toastOverlay;
            // Read once per message. The "Applies after restarting Linux" toasts appear only when
            // a Linux application instance exists, although the setting is stored either way.
            boolean canLinuxSettingTakeEffect = LinuxApplication.instance != null;
            // When this is null, no desktop manager is reachable. Handlers then only store the
            // setting and skip applying it live.
            TaggedHolder tag = scene.resourceHolder;
            LaunchActivity activity = scene.activity;
            final int currentSdkVersion = Build.VERSION.SDK_INT;
            // Pushes every stored value into the page. The defaults here must match those used by
            // the change handlers below, or the page will show a value different from the one a
            // later change is compared against.
            if (message.startsWith("Settings started")) {
                parameter.runScript("updateSetting('SdkVersion: " + currentSdkVersion + "')");
                parameter.runScript("updateSetting('CursorSpeed: " + SettingsStore.getFloat("Settings_General_CursorSpeed", 1) + "')");
                parameter.runScript("updateSetting('ScrollingSpeed: " + SettingsStore.getFloat("Settings_General_ScrollingSpeed", 1) + "')");
                parameter.runScript("updateSetting('DesktopLookingAround: " + SettingsStore.getBoolean("Settings_General_LookingAround", false) + "')");
                parameter.runScript("updateSetting('FullscreenWidth: " + SettingsStore.getFloat("Settings_FullscreenWidth", 1.3F) + "')");
                parameter.runScript("updateSetting('FullscreenHeight: " + SettingsStore.getFloat("Settings_FullscreenHeight", 1.3F) + "')");
                parameter.runScript("updateSetting('IgnoreCutouts: " + SettingsStore.getBoolean("Settings_General_IgnoreCutouts", true) + "')");
                parameter.runScript("updateSetting('ReleaseMouse: " + SettingsStore.getBoolean("Settings_General_ReleaseMouse", true) + "')");
                parameter.runScript("updateSetting('VR: " + SettingsStore.getBoolean("Settings_VR_Stereo", false) + "')");
                parameter.runScript("updateSetting('IPD: " + SettingsStore.getFloat("Settings_VR_IPD", -.1F) + "')");
                parameter.runScript("updateSetting('VRLookingAround: " + SettingsStore.getBoolean("Settings_VR_LookingAround", true) + "')");
                parameter.runScript("updateSetting('VRFullscreenWidth: " + SettingsStore.getFloat("Settings_VR_FullscreenWidth", 1.3F) + "')");
                parameter.runScript("updateSetting('VRFullscreenHeight: " + SettingsStore.getFloat("Settings_VR_FullscreenHeight", 1.2F) + "')");
                parameter.runScript("updateSetting('StartLinuxFullscreen: " + SettingsStore.getBoolean("Settings_Linux_StartFullscreen", false) + "')");
                parameter.runScript("updateSetting('Audio: " + SettingsApplication.isLinuxAudioEnabled(activity) + "')");
                // Below API level 27 the AAudio sink always reads as false, whatever is stored.
                // The AAudioSink handler below uses the same rule.
                parameter.runScript("updateSetting('AAudioSink: " + (currentSdkVersion < 27 ? false : SettingsStore.getBoolean("Settings_Linux_AAudioSink", true)) + "')");
                parameter.runScript("updateSetting('Sharpen: " + SettingsApplication.isSharpenEnabled() + "')");
                parameter.runScript("updateSetting('16BitColor: " + SettingsStore.getBoolean("Settings_Linux_16bitColor", false) + "')");
                parameter.runScript("updateSetting('HardwareAcceleration: " + SettingsStore.getBoolean("Settings_Linux_HardwareAcceleration", false) + "')");
                parameter.runScript("updateSetting('BusyLoop: " + SettingsStore.getBoolean("Settings_Linux_BusyLoop", false) + "')");
                parameter.runScript("updateSetting('LimitMemory: " + SettingsStore.getBoolean("Settings_Linux_LimitMemory", false) + "')");
                parameter.runScript("updateSetting('ForceEnglishLocale: " + SettingsStore.getBoolean("Settings_Linux_ForceEnglishLocale", false) + "')");
                parameter.runScript("updateSetting('RunAsRoot: " + SettingsStore.getBoolean("Settings_Linux_RunAsRoot", true) + "')");
                parameter.runScript("updateSetting('Ulauncher: " + SettingsApplication.isUlauncherEnabled(activity) + "')");
                parameter.runScript("updateSetting('SafeMode: " + SettingsStore.getBoolean("Settings_Linux_SafeMode", false) + "')");
                // Builds one updateSetting call that lists the labels for the scale slider,
                // followed by the current slider position.
                var sb = new StringBuilder();
                sb.append("updateSetting('Scale: ");
                final int scaleCount = 6;
                // i runs from 0 to 6 inclusive, giving 7 stops at slider values 0, 1/6, ..., 1.
                // Each computed scale is rounded to a percent. 100 is shown bold and italic, other
                // multiples of 100 are bold, and the rest are plain. Every entry ends with a
                // comma, for example "125%,".
                for (int i = 0; i <= scaleCount; i++) {
                    float value = i / (float)scaleCount;
                    int computedScale = Math.round(SettingsApplication.computeScale(activity, value) * 100);
                    if (computedScale == 100) {
                        sb.append("<strong><em>");
                        sb.append(computedScale);
                        sb.append("%</em></strong>,");
                    } else if (computedScale % 100 == 0) {
                        sb.append("<strong>");
                        sb.append(computedScale);
                        sb.append("%</strong>,");
                    } else {
                        sb.append(computedScale);
                        sb.append("%,");
                    }
                }
                // Maps the stored general scale back to a slider position. For example, a general
                // scale of 1.0 with a density scale of 1.3 gives (1.0-0.7)/(1.3-0.7) = 0.5. This
                // is float division, so a density scale of exactly 0.7 yields Infinity or NaN
                // rather than an exception.
                float desktopScale = (SettingsApplication.getGeneralScale(scene) - 0.7F) / (SettingsApplication.getDensityScale(activity) - 0.7F);
                sb.append(desktopScale);
                sb.append("')");
                parameter.runScript(sb.toString());
                // Sent last, after all values are in place, so the general panel appears already
                // filled.
                parameter.runScript("updateSetting('Show general settings')");
            } else if (message.startsWith("Scale: ")) {
                String newValueString = message.substring(message.indexOf(":") + 2);
                float newValue = Float.parseFloat(newValueString);
                // The slider value from 0 to 1 goes through computeScale again. The result is
                // stored only when it differs from the current general scale.
                float desktopScale = SettingsApplication.computeScale(activity, newValue);
                if (SettingsApplication.getGeneralScale(scene) != desktopScale) {
                    SettingsStore.putFloat("Settings_General_Scale", desktopScale);
                    // Apply the new density and bring the windows into view
                    if (tag != null) {
                        // The new density takes effect at once. The task that brings the windows
                        // into view is posted to run 2000 ms later.
                        MyGeckoView.setGlobalDisplayDensity(desktopScale);
                        androidx.lifecycle.MultiRoleTask runnable = new androidx.lifecycle.MultiRoleTask(tag, 17);
                        ((LicenseManager)tag.extra).postDelayed(runnable, "Bring windows into view", 2000);
                    }
                }
            } else if (message.startsWith("CursorSpeed: ")) {
                String newValueString = message.substring(message.indexOf(":") + 2);
                float newValue = Float.parseFloat(newValueString);
                SettingsStore.putFloat("Settings_General_CursorSpeed", newValue);
                // Cursor speed is stored unconditionally and, when a desktop exists, copied
                // straight into the input controller.
                if (tag != null) ((LicenseManager)tag.extra).inputController.moveSpeed = newValue;
            } else if (message.startsWith("ScrollingSpeed: ")) {
                String newValueString = message.substring(message.indexOf(":") + 2);
                float newValue = Float.parseFloat(newValueString);
                SettingsStore.putFloat("Settings_General_ScrollingSpeed", newValue);
                if (tag != null) ((LicenseManager)tag.extra).inputController.scrollSpeed = newValue;
            } else if (message.startsWith("DesktopLookingAround: ")) {
                String newValueString = message.substring(message.indexOf(":") + 2);
                boolean newValue = Boolean.parseBoolean(newValueString);
                // Most toggles below follow this pattern: compare with the stored value, then
                // write and apply only on a change. Sending the same value again does nothing.
                if (SettingsStore.getBoolean("Settings_General_LookingAround", false) != newValue) {
                    SettingsStore.putBoolean("Settings_General_LookingAround", newValue);
                    if (tag != null) ((LicenseManager)tag.extra).refreshLookingAround();
                }
            } else if (message.startsWith("FullscreenWidth: ")) {
                String newValueString = message.substring(message.indexOf(":") + 2);
                float newValue = Float.parseFloat(newValueString);
                // The fullscreen width and height are only stored. Nothing here applies them to an
                // open window.
                SettingsStore.putFloat("Settings_FullscreenWidth", newValue);
            } else if (message.startsWith("FullscreenHeight: ")) {
                String newValueString = message.substring(message.indexOf(":") + 2);
                float newValue = Float.parseFloat(newValueString);
                SettingsStore.putFloat("Settings_FullscreenHeight", newValue);
            } else if (message.startsWith("IgnoreCutouts: ")) {
                String newValueString = message.substring(message.indexOf(":") + 2);
                boolean newValue = Boolean.parseBoolean(newValueString);
                if (SettingsStore.getBoolean("Settings_General_IgnoreCutouts", true) != newValue) {
                    SettingsStore.putBoolean("Settings_General_IgnoreCutouts", newValue);
                    if (tag != null) {
                        LicenseManager licenseManager = (LicenseManager) tag.extra;
                        // Cutout modes exist only on API level 28 and above. true selects
                        // SHORT_EDGES and false selects NEVER. The attributes are written back to
                        // the window so the change takes effect.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            WindowManager.LayoutParams attributes = licenseManager.activity.getWindow().getAttributes();
                            WindowFlags.setCutoutMode(attributes, newValue ? WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES : WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER);
                            licenseManager.activity.getWindow().setAttributes(attributes);
                        }
                    }
                }
            } else if (message.startsWith("Orientation: ")) {
                String orientation = message.substring(message.indexOf(":") + 2);
                // Only the exact string "cw" means clockwise. Any other value takes the
                // counter-clockwise path.
                boolean isClockwise = orientation.equals("cw");
                int requestedOrientation;
                if (isClockwise) {
                    // In VR mode both directions toggle between landscape and reverse landscape,
                    // so the requested direction makes no difference there.
                    if (scene.isVrMode) {
                        // VR toggles between landscape and reverse landscape
                        int savedOrientation = SettingsStore.getInt("Settings_General_ScreenOrientationVR", ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                        requestedOrientation = (savedOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                        // putInt takes the value first and the key second, the reverse of the
                        // getInt calls.
                        SettingsStore.putInt(requestedOrientation, "Settings_General_ScreenOrientationVR");
                    } else {
                        int savedOrientation = SettingsStore.getInt("Settings_General_ScreenOrientation", ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                        // Clockwise cycle: landscape to reverse portrait, to reverse landscape, to
                        // portrait, back to landscape. An unknown stored value restarts at
                        // landscape.
                        switch (savedOrientation) {
                            case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
                                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                                break;
                            case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
                                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                                break;
                            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
                                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                                break;
                            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
                                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                                break;
                            default:
                                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                                break;
                        }
                        SettingsStore.putInt(requestedOrientation, "Settings_General_ScreenOrientation");
                    }
                } else {
                    if (scene.isVrMode) {
                        int savedOrientation = SettingsStore.getInt("Settings_General_ScreenOrientationVR", ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                        requestedOrientation = (savedOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                        SettingsStore.putInt(requestedOrientation, "Settings_General_ScreenOrientationVR");
                    } else {
                        int savedOrientation = SettingsStore.getInt("Settings_General_ScreenOrientation", ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                        // Counter-clockwise cycle, the reverse of the clockwise one: landscape to
                        // portrait, to reverse landscape, to reverse portrait, back to landscape.
                        // An unknown stored value goes to portrait.
                        switch (savedOrientation) {
                            case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
                                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                                break;
                            case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
                                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                                break;
                            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
                                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                                break;
                            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
                                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                                break;
                            default:
                                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                                break;
                        }
                        SettingsStore.putInt(requestedOrientation, "Settings_General_ScreenOrientation");
                    }
                }
                // Change the orientation of the current window immediately, if such a window is being rendered
                if (tag != null) {
                    LicenseManager licenseManager = (LicenseManager) tag.extra;
                    VrScene currentScene = licenseManager.scene;
                    // With no current scene, the orientation is applied directly to the activity.
                    // Otherwise the scene applies it.
                    if (currentScene == null) AppSupport.applyOrientation(licenseManager.activity, requestedOrientation);
                    else currentScene.setOrientation(requestedOrientation, true);
                }
            } else if (message.startsWith("ReleaseMouse: ")) {
                String newValueString = message.substring(message.indexOf(":") + 2);
                boolean newValue = Boolean.parseBoolean(newValueString);
                if (SettingsStore.getBoolean("Settings_General_ReleaseMouse", true) != newValue) {
                    SettingsStore.putBoolean("Settings_General_ReleaseMouse", newValue);
                    // The controller's pointerTrapped flag takes the new ReleaseMouse value as it
                    // is.
                    if (tag != null) ((LicenseManager)tag.extra).inputController.pointerTrapped = newValue;
                }
            } else if (message.startsWith("VR: ")) {
                String newValueString = message.substring(message.indexOf(":") + 2);
                boolean newValue = Boolean.parseBoolean(newValueString);
                if (SettingsStore.getBoolean("Settings_VR_Stereo", false) != newValue) {
                    SettingsStore.putBoolean("Settings_VR_Stereo", newValue);
                    if (tag != null) {
                        if (newValue) {
                            // Enabling VR first checks the stored dialog flag. While that flag is
                            // true and no input device is found, the user is asked to connect one.
                            if (SettingsStore.getBoolean("Should show connect input device dialog", true)) {
                                InputController inputController = ((LicenseManager)tag.extra).inputController;
                                boolean isMouseConnected = false;
                                Iterator iterator = MouseTracker.devices.iterator();
                                while (iterator.hasNext()) {
                                    if (((DeviceState) iterator.next()).connected) {
                                        isMouseConnected = true;
                                        break;
                                    }
                                }
                                // A device counts as connected if any tracked mouse reports
                                // connected, or if either remote cursor server, TCP or Bluetooth,
                                // has a connection.
                                isMouseConnected = isMouseConnected || inputController.cursorTcpServer.isConnected() || inputController.cursorBluetoothServer.isConnected();
                                if (!isMouseConnected) {
                                    VrScene vrScene = ((LicenseManager) tag.extra).scene;
                                    // The setting is already stored as true, but this path does
                                    // not switch the scene into VR mode. It only shows the dialog,
                                    // whose callback receives the answer.
                                    ErrorDialog prompt = new ErrorDialog(vrScene);
                                    prompt.title = "Connect Input Device";
                                    prompt.message = "Welcome to the VR MODE! In order to make the most out of this experience, please:" +
                                            "<ul>" +
                                            "  <li>Attach a mouse to the device. Or,</li>" +
                                            "  <li>Control the cursor from another phone using <a href='https://play.google.com/store/apps/details?id=com.example.remote' target='_blank'>our remote app</a>.</li>" +
                                            "</ul>" +
                                            "Want to use the gyroscope instead? <a href='mailto:support@vrapp.example?subject=Request gyroscope'>Let us know</a>." +
                                            "<p>Don't forget to adjust the IPD and the scale, and make sure screen auto-brightness is turned off.</p>";
                                    // The dialog is 428 by 360, with two buttons of 170 by 28.
                                    // Their labels reach the page joined by a semicolon, as in the
                                    // prompt case above.
                                    prompt.ownsScene = true;
                                    prompt.addButton("DON'T REMIND ME");
                                    prompt.addButton("OK");
                                    prompt.setSize(428, 360);
                                    prompt.buttonWidth = 170;
                                    prompt.buttonHeight = 28;
                                    prompt.callback = new CctBackendTask(tag, 12);
                                    PromptApplication.create(prompt, null);
                                } else {
                                    ((LicenseManager) tag.extra).scene.setVrMode(true);
                                    ((LicenseManager) tag.extra).refreshLookingAround();
                                }
                            } else {
                                ((LicenseManager) tag.extra).scene.setVrMode(true);
                                ((LicenseManager) tag.extra).refreshLookingAround();
                            }
                        } else {
                            ((LicenseManager) tag.extra).scene.setVrMode(false);
                            ((LicenseManager) tag.extra).refreshLookingAround();
                        }
                        // Runs after VR is enabled on every path, including the dialog path. Touch
                        // mode is turned off whenever tap-to-click is on.
                        if (newValue) {
                            InputController inputController = ((LicenseManager)tag.extra).inputController;
                            if (inputController.touchController.tapToClickEnabled) inputController.setTouchMode(false);
                        }
                    }
                }
            } else if (message.startsWith("IPD: ")) {
                String newValueString = message.substring(message.indexOf(":") + 2);
                float newValue = Float.parseFloat(newValueString);
                // The default is -0.1 and the comparison is an exact float equality. On a change,
                // the value becomes the scene's scroll offset and the wallpaper is redrawn.
                if (SettingsStore.getFloat("Settings_VR_IPD", -.1F) != newValue) {
                    SettingsStore.putFloat("Settings_VR_IPD", newValue);
                    if (tag != null) {
                        ((LicenseManager)tag.extra).scene.setScrollOffset(newValue);
                        ((LicenseManager)tag.extra).wallpaper.forceRedraw();
                    }
                }
            } else if (message.startsWith("VRLookingAround: ")) {
                String newValueString = message.substring(message.indexOf(":") + 2);
                boolean newValue = Boolean.parseBoolean(newValueString);
                if (SettingsStore.getBoolean("Settings_VR_LookingAround", true) != newValue) {
                    SettingsStore.putBoolean("Settings_VR_LookingAround", newValue);
                    if (tag != null) ((LicenseManager)tag.extra).refreshLookingAround();
                }
            } else if (message.startsWith("VRFullscreenWidth: ")) {
                String newValueString = message.substring(message.indexOf(":") + 2);
                float newValue = Float.parseFloat(newValueString);
                SettingsStore.putFloat("Settings_VR_FullscreenWidth", newValue);
            } else if (message.startsWith("VRFullscreenHeight: ")) {
                String newValueString = message.substring(message.indexOf(":") + 2);
                float newValue = Float.parseFloat(newValueString);
                SettingsStore.putFloat("Settings_VR_FullscreenHeight", newValue);
            } else if (message.startsWith("StartLinuxFullscreen: ")) {
                String newValueString = message.substring(message.indexOf(":") + 2);
                boolean newValue = Boolean.parseBoolean(newValueString);
                // Only stored. Nothing is applied live.
                if (SettingsStore.getBoolean("Settings_Linux_StartFullscreen", false) != newValue) {
                    SettingsStore.putBoolean("Settings_Linux_StartFullscreen", newValue);
                }
            } else if (message.startsWith("Audio: ")) {
                String newValueString = message.substring(message.indexOf(":") + 2);
                boolean newValue = Boolean.parseBoolean(newValueString);
                // The comparison uses what isLinuxAudioEnabled reports for this activity, but the
                // new value is written to the raw store key.
                if (SettingsApplication.isLinuxAudioEnabled(activity) != newValue) {
                    SettingsStore.putBoolean("Settings_Linux_Audio", newValue);
                    if (canLinuxSettingTakeEffect) toast.show(500, "Applies after restarting Linux");
                }
            } else if (message.startsWith("AAudioSink: ")) {
                String newValueString = message.substring(message.indexOf(":") + 2);
                boolean newValue = Boolean.parseBoolean(newValueString);
                // Below API level 27 the current value always counts as false. Sending true there
                // writes true, but the settings page will still read false.
                boolean currentSetting = currentSdkVersion < 27 ?
                        false
                        : SettingsStore.getBoolean("Settings_Linux_AAudioSink", true);
                if (currentSetting != newValue) {
                    SettingsStore.putBoolean("Settings_Linux_AAudioSink", newValue);
                    if (canLinuxSettingTakeEffect) toast.show(500, "Applies after restarting Linux");
                }
            } else if (message.startsWith("Sharpen: ")) {
                String newValueString = message.substring(message.indexOf(":") + 2);
                boolean newValue = Boolean.parseBoolean(newValueString);
                // Only stored, with no restart toast.
                if (SettingsApplication.isSharpenEnabled() != newValue) {
                    SettingsStore.putBoolean("Settings_Linux_Sharpen", newValue);
                }
            } else if (message.startsWith("16BitColor: ")) {
                String newValueString = message.substring(message.indexOf(":") + 2);
                boolean newValue = Boolean.parseBoolean(newValueString);
                if (SettingsStore.getBoolean("Settings_Linux_16bitColor", false) != newValue) {
                    SettingsStore.putBoolean("Settings_Linux_16bitColor", newValue);
                    if (canLinuxSettingTakeEffect) toast.show(500, "Applies after restarting Linux");
                }
            } else if (message.startsWith("HardwareAcceleration: ")) {
                String newValueString = message.substring(message.indexOf(":") + 2);
                boolean newValue = Boolean.parseBoolean(newValueString);
                if (SettingsStore.getBoolean("Settings_Linux_HardwareAcceleration", false) != newValue) {
                    SettingsStore.putBoolean("Settings_Linux_HardwareAcceleration", newValue);
                    if (canLinuxSettingTakeEffect) toast.show(500, "Applies after restarting Linux");
                }
            } else if (message.startsWith("BusyLoop: ")) {
                String newValueString = message.substring(message.indexOf(":") + 2);
                boolean newValue = Boolean.parseBoolean(newValueString);
                if (SettingsStore.getBoolean("Settings_Linux_BusyLoop", false) != newValue) {
                    SettingsStore.putBoolean("Settings_Linux_BusyLoop", newValue);
                    // Stop the running busy loop and start a new one if enabled
                    if (tag != null) {
                        // Any running task is told to stop through its running flag, and its
                        // reference is cleared. The old thread is signalled, not joined, before a
                        // replacement starts.
                        if (tag.payload != null) {
                            ((BusyWaitTask)tag.payload).running = false;
                            tag.payload = null;
                        }
                        if (newValue) {
                            var task = new BusyWaitTask(tag);
                            tag.payload = task;
                            // The new task runs on a thread named busyLoopThread in the manager's
                            // thread group, and tag.payload keeps a reference so a later toggle
                            // can stop it.
                            new Thread(((LicenseManager)tag.extra).threadGroup, task, "busyLoopThread").start();
                        }
                    }
                }
            } else if (message.startsWith("LimitMemory: ")) {
                String newValueString = message.substring(message.indexOf(":") + 2);
                boolean newValue = Boolean.parseBoolean(newValueString);
                if (SettingsStore.getBoolean("Settings_Linux_LimitMemory", false) != newValue) {
                    SettingsStore.putBoolean("Settings_Linux_LimitMemory", newValue);
                    if (canLinuxSettingTakeEffect) toast.show(500, "Applies after restarting Linux");
                }
            } else if (message.startsWith("ForceEnglishLocale: ")) {
                String newValueString = message.substring(message.indexOf(":") + 2);
                boolean newValue = Boolean.parseBoolean(newValueString);
                if (SettingsStore.getBoolean("Settings_Linux_ForceEnglishLocale", false) != newValue) {
                    SettingsStore.putBoolean("Settings_Linux_ForceEnglishLocale", newValue);
                    if (canLinuxSettingTakeEffect) toast.show(500, "Applies after restarting Linux");
                }
            } else if (message.startsWith("RunAsRoot: ")) {
                String newValueString = message.substring(message.indexOf(":") + 2);
                boolean newValue = Boolean.parseBoolean(newValueString);
                if (SettingsStore.getBoolean("Settings_Linux_RunAsRoot", true) != newValue) {
                    SettingsStore.putBoolean("Settings_Linux_RunAsRoot", newValue);
                    if (canLinuxSettingTakeEffect) toast.show(500, "Applies after restarting Linux");
                }
            } else if (message.startsWith("Ulauncher: ")) {
                String newValueString = message.substring(message.indexOf(":") + 2);
                boolean newValue = Boolean.parseBoolean(newValueString);
                // As with Audio, the comparison uses the derived state from isUlauncherEnabled,
                // while the write goes to the stored key.
                if (SettingsApplication.isUlauncherEnabled(activity) != newValue) {
                    SettingsStore.putBoolean("Settings_Linux_Ulauncher", newValue);
                    if (canLinuxSettingTakeEffect) toast.show(500, "Applies after restarting Linux");
                }
            } else if (message.startsWith("SafeMode: ")) {
                String newValueString = message.substring(message.indexOf(":") + 2);
                boolean newValue = Boolean.parseBoolean(newValueString);
                if (SettingsStore.getBoolean("Settings_Linux_SafeMode", false) != newValue) {
                    SettingsStore.putBoolean("Settings_Linux_SafeMode", newValue);
                    if (canLinuxSettingTakeEffect) toast.show(500, "Applies after restarting Linux");
                }
            } else return false;
            return true;
        } }
    }

}

/*
 * A Runnable whose work is chosen by kind; first and second are untyped arguments that each branch
 * casts to what it needs. The branches hand work on rather than doing it: they post a delayed
 * launch to the main looper, finish a scheduled job, write a log line, pass an event to listeners
 * or a registry entry, or act on a KindEvent's target.
 */
package app.tasks;

// The library kinds (profile installer delay, job service, log writer, listener events) split off
// from BackgroundTask; nothing in the app builds them, so this file stays out of the build (OUT.md).

import actions.DeployAction;

import android.app.job.JobParameters;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.view.TextureView;

import app.bridge.ErrorDialog;

import app.cache.AppSupport;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService;
import com.garsanix.GeckoView.MyGeckoView;
import com.garsanix.vr_desktop.Applications.LauncherApplication;
import com.garsanix.vr_desktop.Applications.Linux.DeployLinuxImage;
import com.garsanix.vr_desktop.Applications.Linux.LinuxApplication;
import com.garsanix.vr_desktop.Applications.SettingsApplication;
import com.garsanix.vr_desktop.NativeUtils;

import data.ListenerEntry;
import data.ListenerRegistry;

import app.download.ArchiveCheckpoint;
import app.download.LicenseManager;
import app.download.PostedTask;
import app.download.TaggedHolder;
import app.download.VrScene;

import gms.GmsBridge;

import logging.LogWriter;

import media.ListenerHolder;
import media.ListenerNotifier;

import app.pairing.DeviceCheckListener;
import app.pairing.OutputListener;
import app.pairing.PairingResultListener;

import surface.BaseEvent;
import surface.HandlerSurface;
import surface.KindEvent;
import surface.PostedAction;
import surface.Releasable;

import text.Strings;

import app.touch.AppLog;
import app.touch.SettingsStore;

import util.Preconditions;

import app.window.AndroidViewWindow;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

import nom.vrd.LinuxActivity;
import nom.vrd.R;

public final class LibraryTask implements Runnable {

    /**
     * Kinds without their own case all fall into the event branch, so an unknown kind needs second
     * to be a KindEvent.
     */
    public final int kind;
    /**
     * Its type depends on kind. Kind 0, kind 13 and the event branch ignore it.
     */
    public final Object first;
    public final Object second;

    public LibraryTask(int kind, Object first, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;

    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                Context context = (Context) second;
                // From API 28 on, the handler comes from AsyncHandlerFactory; below that a plain
                // Handler is used. Both are bound to the main looper.
                Handler handler = Build.VERSION.SDK_INT >= 28 ? AsyncHandlerFactory.create(Looper.getMainLooper())
                        : new Handler(Looper.getMainLooper());
                // Math.max(1000, 1) is always 1000, so the random part is 0 to 999 ms.
                int delay = new Random().nextInt(Math.max(1000, 1));
                // Adding 5000 makes the total wait between 5000 and 5999 ms.
                handler.postDelayed(new LaunchTask(context, 0), delay + 5000);
                break;
            }
            case 1: {
                JobInfoSchedulerService service = (JobInfoSchedulerService) first;
                JobParameters params = (JobParameters) second;
                // false tells the scheduler not to reschedule this job.
                service.jobFinished(params, false);
                break;
            }
            case 8: {

                LogWriter self = (LogWriter) first;
                String msg = (String) second;

                self.writer.println(msg);
                // Flushing after every line sends each message out at once instead of waiting for
                // the buffer to fill.
                self.writer.flush();
                break;
            }
            case 11: {
                CopyOnWriteArrayList lis = (CopyOnWriteArrayList) first;
                ListenerHolder evt = (ListenerHolder) second;

                // Because the list is copy-on-write, it can be read here while other threads
                // change it.
                ListenerNotifier.deliver(lis, evt);
                break;
            }
            case 13: {
                ListenerEntry ret = (ListenerEntry) second;

                ListenerRegistry.notifyEntry(ret);
                break;
            }
            default: {
                BaseEvent ret = (BaseEvent) second;

                KindEvent event = (KindEvent) ret;
                // Event kind 0 posts a PostedAction of kind 1 to the target's own handler, so that
                // work runs on the handler's thread. Any other event kind releases the target
                // directly on this thread.
                switch (event.kind) {
                    case 0:
                        ((HandlerSurface) event.target).handler.post(new PostedAction((HandlerSurface) event.target, 1));
                        break;

                    default:
                        ((Releasable) event.target).release();
                        break;
                }
                break;
            }
        }
    }
}

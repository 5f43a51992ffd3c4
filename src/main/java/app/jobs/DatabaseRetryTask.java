package app.jobs;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.NetworkOnMainThreadException;
import android.os.SystemClock;
import android.widget.TextView;

import app.bridge.InternetTesterPME;
import app.pairing.CallbackInvokeRunnable;
import app.pairing.ConnectionCallback;
import app.pairing.PageContainer;
import app.store.EventDatabase;
import app.store.EventStore;
import app.store.TransactionException;
import app.store.TransactionExecutor;
import app.support.LockedRetryHandler;
import app.time.UptimeClock;
import app.transport.CctBackendTask;
import app.transport.TransportContext;

import com.garsanix.vr_desktop.PhantomProcessKillingDisablingGuide.PhantomProcessKillingDisablingGuideActivity;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Objects;

import nom.vrd.R;

/**
 * The id picks the mode. The activity constructor sets 1, which probes a local port. The PageHost
 * constructor sets 0, which records or dispatches an attempt. The shared fields hold different
 * types in each mode.
 */
public final class DatabaseRetryTask implements Runnable {
    public final int id;
    public final Object owner;
    public final int number;
    public final Object argument;
    public final Object callback;

    public DatabaseRetryTask(PhantomProcessKillingDisablingGuideActivity activity, int port, TextView textView, ConnectionCallback connectionCallback) {
        this.id = 1;
        this.owner = activity;
        this.number = port;
        this.argument = textView;
        this.callback = connectionCallback;
    }

    public DatabaseRetryTask(PageHost pageHost, TransportContext transportContext, int attempt, Runnable runnable) {
        this.id = 0;
        this.owner = pageHost;
        this.argument = transportContext;
        this.number = attempt;
        this.callback = runnable;
    }

    @Override // java.lang.Runnable
    public final void run() {
        if (this.id != 0) {
            PhantomProcessKillingDisablingGuideActivity phantomProcessKillingDisablingGuideActivity = (PhantomProcessKillingDisablingGuideActivity) this.owner;
            int i = this.number;
            TextView textView = (TextView) this.argument;
            PageContainer pageContainer = (PageContainer) this.callback;
            InternetTesterPME internetTesterPME = PhantomProcessKillingDisablingGuideActivity.finishListener;
            phantomProcessKillingDisablingGuideActivity.getClass();
            boolean z = false;
            try {
                Socket socket = new Socket();
                // The connection goes to localhost on the given port, with a 1000 ms timeout. The
                // port counts as open only if connect returns.
                socket.connect(new InetSocketAddress("localhost", i), 1000);
                socket.close();
                z = true;
            } catch (NetworkOnMainThreadException e) {
                throw e;
            } catch (Exception e2) {
                e2.printStackTrace();
            }
            // Status text is posted only when the port is closed. The callback always receives the
            // result, and it runs on the UI thread.
            if (!z) {
                phantomProcessKillingDisablingGuideActivity.postStatusText(R.string.ppkt_closedPort, textView);
            }
            phantomProcessKillingDisablingGuideActivity.runOnUiThread(new CallbackInvokeRunnable(pageContainer, i, z));
            return;
        }
        PageHost pageHost = (PageHost) this.owner;
        TransportContext transportContext = (TransportContext) this.argument;
        int i2 = this.number;
        Runnable runnable = (Runnable) this.callback;
        AttemptCounter attemptCounter = pageHost.attemptCounter;
        TransactionExecutor transactionExecutor = pageHost.executor;
        try {
            EventDatabase eventDatabase = pageHost.database;
            Objects.requireNonNull(eventDatabase);
            ((EventStore) transactionExecutor).runInTransaction(new CctBackendTask(eventDatabase, 1));
            boolean z2 = false;
            // getActiveNetworkInfo can return null when there is no network, and that counts as
            // offline.
            NetworkInfo activeNetworkInfo = ((ConnectivityManager) pageHost.context.getSystemService("connectivity")).getActiveNetworkInfo();
            if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
                z2 = true;
            }
            // When online, the event is dispatched with the current attempt number. When offline,
            // the next attempt number is stored in its own transaction.
            if (z2) {
                pageHost.dispatch(transportContext, i2);
            } else {
                EventStore eventStore = (EventStore) transactionExecutor;
                SQLiteDatabase database = eventStore.database();
                LockedRetryHandler lockedRetryHandler = new LockedRetryHandler(8);
                long now = ((UptimeClock) eventStore.clock).now();
                // Keep retrying to begin the transaction while the database is locked, until the lock timeout passes.
                while (true) {
                    try {
                        database.beginTransaction();
                    } catch (SQLiteDatabaseLockedException e) {
                        // The deadline is measured from the time taken before the loop. It limits
                        // the total wait to lockTimeout, not the wait per attempt.
                        if (((UptimeClock) eventStore.clock).now() < eventStore.settings.lockTimeout + now) {
                            SystemClock.sleep(50L);
                            continue;
                        }
                        lockedRetryHandler.apply(e);
                    }
                    try {
                        attemptCounter.updateAttempts(transportContext, i2 + 1, false);
                        database.setTransactionSuccessful();
                    } finally {
                        // If updateAttempts throws, setTransactionSuccessful is skipped, so
                        // endTransaction rolls the change back.
                        database.endTransaction();
                    }
                    break;
                }
            }
        } catch (TransactionException unused) {
            // If a transaction fails, the attempt count is still raised, without a surrounding
            // transaction.
            attemptCounter.updateAttempts(transportContext, i2 + 1, false);
        } finally {
            // The completion callback runs on every path, including exceptions that are not caught
            // here.
            runnable.run();
        }
    }
}

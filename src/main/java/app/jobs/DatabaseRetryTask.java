/*
 * Checks from a background runnable whether anything is listening on a local TCP port, then
 * reports back through the activity. run() connects to localhost with a one-second timeout. If the
 * port is closed it shows an error string in the TextView, and in both cases it posts a
 * CallbackInvokeRunnable carrying the port and the open flag to the UI thread.
 */
package app.jobs;

import android.os.NetworkOnMainThreadException;
import android.widget.TextView;

import app.bridge.GestureTutorialDialog;
import app.pairing.CallbackInvokeRunnable;
import app.pairing.ConnectionCallback;
import app.pairing.PageContainer;

import com.garsanix.vr_desktop.PhantomProcessKillingDisablingGuide.PhantomProcessKillingDisablingGuideActivity;

import java.net.InetSocketAddress;
import java.net.Socket;

import nom.vrd.R;

/**
 * The id picks the mode. The activity constructor sets 1, which probes a local port.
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

    @Override // java.lang.Runnable
    public final void run() {
        // With id 0, run returns without doing anything.
        if (this.id != 0) {
            PhantomProcessKillingDisablingGuideActivity phantomProcessKillingDisablingGuideActivity = (PhantomProcessKillingDisablingGuideActivity) this.owner;
            int port = this.number;
            TextView textView = (TextView) this.argument;
            // The callback is cast to PageContainer here, so the ConnectionCallback given to the
            // constructor must also be a PageContainer or this throws ClassCastException.
            PageContainer pageContainer = (PageContainer) this.callback;
            GestureTutorialDialog gestureTutorial = PhantomProcessKillingDisablingGuideActivity.gestureTutorial;
            phantomProcessKillingDisablingGuideActivity.getClass();
            boolean portOpen = false;
            try {
                Socket socket = new Socket();
                // A refused connection or a wait longer than 1000 ms throws and leaves portOpen
                // false; the socket is closed only after a successful connect.
                socket.connect(new InetSocketAddress("localhost", port), 1000);
                socket.close();
                portOpen = true;
            } catch (NetworkOnMainThreadException e) {
                throw e;
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (!portOpen) {
                phantomProcessKillingDisablingGuideActivity.showErrorOnUiThread(R.string.ppkt_closedPort, textView);
            }
            // Posted whether or not the port is open, so the callback hears both outcomes.
            phantomProcessKillingDisablingGuideActivity.runOnUiThread(new CallbackInvokeRunnable(pageContainer, port, portOpen));
            return;
        }
    }
}

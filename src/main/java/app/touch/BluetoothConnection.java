/*
 * Serves one remote client over a Bluetooth RFCOMM channel. waitForConnection blocks until a
 * client connects, then opens a line reader and a PrintWriter on the socket for readLine and
 * writeLine. closeConnection tears all of this down, and the adapter-state receiver also calls it
 * when Bluetooth turns off. startListening and stopListening register or unregister that receiver
 * and set the inherited paused flag, which the receiver checks before restarting the connection.
 */
package app.touch;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import app.download.DeployHandler;
import app.input.CursorTimeout;

import com.garsanix.vr_desktop.LaunchActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.UUID;

public final class BluetoothConnection extends BaseConnection
{
	public final Activity activity;

	/** Null when Bluetooth is not supported */
	public final BluetoothAdapter adapter;
	public AdapterStateReceiver receiver;

	public BluetoothSocket socket;
	/** "Server" socket from which we can accept a "connection" */
	public BluetoothServerSocket serverSocket;
	public InputStream input;
	public BufferedReader reader;
	public PrintWriter writer;
	/** True while the server socket is being created */
	public boolean listening;

	public BluetoothConnection(LaunchActivity activity,DeployHandler deployHandler,
				ThreadGroup threadGroup,CursorTimeout cursorTimeout)
	{
		super(
				deployHandler,
				threadGroup,
				cursorTimeout
		);
		this.activity = activity;
		adapter = BluetoothAdapter.getDefaultAdapter();
		// Without an adapter no receiver is created, so receiver stays null.
		if (adapter == null) return;
		receiver = new AdapterStateReceiver(
				BluetoothConnection.this
		);
	}

	/**
	 * Any exception from the adapter query counts as disabled.
	 */
	private static boolean isAdapterEnabled(BluetoothAdapter adapter)
	{
		if (adapter == null) return false;
		try {
			return adapter.isEnabled();
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * @return true if a client socket is connected
	 * */
	@Override
	public final boolean isConnected()
	{
		return socket != null && socket.isConnected();
	}

	@Override
	public final boolean isListening()
	{
		return listening;
	}

	/**
	 * Waits for one client; returns 1 when connected, else an error code.
	 * */
	@Override
	public final int waitForConnection()
	{
		// Error codes: 5 no adapter, 6 adapter disabled, 2 listen failed, 3 accept failed, 7
		// accept failed and the adapter is now off.
		if (adapter == null) {
			return 5;
		}
		if (!isAdapterEnabled(adapter)) {
			return 6;
		}
		BluetoothServerSocket listener;
		try {
			listening = true;
			listener = serverSocket =
					adapter.listenUsingRfcommWithServiceRecord(
							"Sample Remote Service",
							UUID.fromString("55976f30-08a3-11e9-b568-0800200c9a66")
					);
		} catch (IOException e) {
			AppLog.error("sdf","Bluetooth socket's listen() failed: "+e);
			return 2;
		}
		finally {
			listening = false;
		}
		try {
			// Blocks until a client connects; closing the server socket from another thread, as
			// closeConnection does, makes it throw and ends the wait.
			socket = listener.accept();
			// Only one client is served: the server socket is closed as soon as the first one is
			// accepted.
			serverSocket.close();
			input = this.socket.getInputStream();
			reader = new BufferedReader(new InputStreamReader(input));
			writer = new PrintWriter(this.socket.getOutputStream());
			return 1;
		} catch (IOException e) {
			AppLog.error("sdf","Bluetooth socket's accept() failed");
			closeConnection();
			// Rechecking the adapter separates an accept aborted by Bluetooth going off (7) from
			// other failures (3).
			return !isAdapterEnabled(adapter) ? 7 : 3;
		}
	}

	/** @return the next line if data is available, else null */
	@Override
	public final String readLine()
	{
		String msg = null;
		try {
			// Reading only when bytes are available keeps the call from waiting when nothing has
			// arrived; any exception, such as input being null after closeConnection, yields null.
			if (input.available() > 0) msg = reader.readLine();
		} catch (Exception ignored) {}
		return msg;
	}

	@Override
	public final void closeConnection()
	{
		if (adapter == null) return;
		// notify needs the adapter's monitor held; it wakes one thread waiting on the adapter, if
		// any.
		synchronized (adapter) {
			adapter.notify();
		}
		// Each stream and socket is closed in its own try, so one failure does not skip the
		// others.
		try {
			if (reader != null) reader.close();
		} catch (Exception e) {e.printStackTrace();}
		try {
			if (writer != null) writer.close();
		} catch (Exception e) {e.printStackTrace();}
		try {
			if (serverSocket != null) serverSocket.close();
		} catch (Exception e) {e.printStackTrace();}
		try {
			if (socket != null) socket.close();
		} catch (Exception e) {e.printStackTrace();}
		// Clearing the fields makes isConnected false and leaves nothing stale for the next
		// waitForConnection.
		input = null;
		reader = null;
		writer = null;
		serverSocket = null;
		socket = null;
	}

	@Override
	public final void writeLine(String line)
	{
		try {
			writer.println(line);
			// The flush sends the line at once; a null writer before any connection ends as a
			// caught exception.
			writer.flush();
		} catch (Exception e) {e.printStackTrace();}
	}

	public final void stopListening()
	{
		if (started) stopConnection(false);
		// Setting paused keeps the receiver from restarting the connection when the adapter comes
		// back on; unregistering a receiver that is not registered throws, which is ignored.
		this.paused = true;
		try {activity.unregisterReceiver(receiver);} catch (Exception ignored) {}
	}

	public final void startListening()
	{
		if (started) startConnection();
		paused = false;
		// Register to be notified whenever the Bluetooth adapter's state changes
		IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
		// The receiver stays registered until stopListening.
		activity.registerReceiver(receiver,filter);
	}

	/** Serves again when the adapter comes on, and drops the link when it goes off. */
	public static final class AdapterStateReceiver extends BroadcastReceiver
	{
		public final BluetoothConnection connection;

		public AdapterStateReceiver(BluetoothConnection connection)
		{
			this.connection = connection;
		}

		@Override
		public final void onReceive(Context context, Intent intent)
		{
			// A missing extra gives ERROR, which matches neither branch and is ignored.
			int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
			if (state == BluetoothAdapter.STATE_ON) {
				if (connection.started && !connection.paused) connection.startConnection();
			} else if (state == BluetoothAdapter.STATE_TURNING_OFF || state == BluetoothAdapter.STATE_OFF) {
				// The link is dropped as soon as the adapter starts turning off, not only once it
				// is off.
				connection.closeConnection();
			}
		}
	}
}


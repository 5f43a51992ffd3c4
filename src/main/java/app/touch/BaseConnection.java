/*
 * Common loop of a remote cursor server. start or reconnect spawns one worker that runs serve,
 * which waits for a client through the subclass's waitForConnection. readLines then pulls lines
 * until the client drops, a stop is requested or the link times out. Parsed commands are posted to
 * the handler's thread to drive the InputController, while ping is answered on the worker itself.
 * stopRequested, connected and paused are volatile because the worker reads them while other
 * threads set them. Subclasses supply the socket work through the abstract methods.
 */
package app.touch;

import app.download.DeployHandler;
import app.input.CursorTimeout;
import app.input.InputController;

/**
 * A remote cursor server: a worker thread waits for one companion client, reads its text lines and
 * applies them to the cursor on the handler's thread.
 * <p>
 * Lines (space separated, pixels with x to the right and y down):
 * <ul>
 * <li>{@code move <dx> <dy>} moves the cursor by the delta</li>
 * <li>{@code press <button>} and {@code release <button>} press and release button 1 (primary)
 * or 2 (secondary)</li>
 * <li>{@code scroll <amount>} scrolls, positive amounts up, as a mouse wheel</li>
 * <li>{@code mode <n>} sets the input mode (1 touch, 2 mouse, 3 remote, 4 stylus)</li>
 * <li>{@code ping} is answered with {@code pong}</li>
 * </ul>
 * Any line keeps the client alive; a client silent for TIMEOUT_MS gets onTimeout.
 */
public abstract class BaseConnection
{
	/**
	 * Milliseconds of silence after which readLines calls onTimeout. For example, a last line at
	 * 1000 with now at 6001 gives 5001, which is more than 5000 and fires.
	 */
	public static final long TIMEOUT_MS = 5000L;

	public final DeployHandler handler;
	public final ThreadGroup threadGroup;
	public final CursorTimeout timeout;
	/** Set once the server was started */
	public boolean started;
	/** While set, lines are read but not applied and no timeout fires */
	public volatile boolean paused;
	/** True while a client is served */
	public volatile boolean connected;
	/**
	 * Set by stopConnection and cleared by startConnection; serve and readLines check it on every
	 * pass, so setting it ends the worker after its current step.
	 */
	public volatile boolean stopRequested;
	public Thread worker;
	/**
	 * now() value of the last line, or of the connect, from which silence is measured.
	 */
	public long lastLineTime;

	public BaseConnection(DeployHandler handler, ThreadGroup threadGroup, CursorTimeout timeout)
	{
		this.handler = handler;
		this.threadGroup = threadGroup;
		this.timeout = timeout;
	}

	public abstract boolean isConnected();

	public abstract boolean isListening();

	/** @return 1 when a client is connected, else an error code */
	public abstract int waitForConnection();

	/** @return the next line, or null when none came */
	public abstract String readLine();

	public abstract void closeConnection();

	public abstract void writeLine(String line);

	public final void start()
	{
		startConnection();
	}

	public final void stop()
	{
		stopConnection(false);
	}

	/** Starts the worker unless it runs already. */
	public final synchronized void startConnection()
	{
		// A worker that is still ending keeps running instead.
		stopRequested = false;
		if (worker != null && worker.isAlive()) return;

		// The worker joins the given thread group and is named after the subclass, for example
		// "Remote cursor SocketConnection".
		worker = new Thread(threadGroup, this::serve, "Remote cursor " + getClass().getSimpleName());
		worker.start();
	}

	/** Stops the worker; with wait, returns once it has ended. */
	public final void stopConnection(boolean wait)
	{
		Thread thread;
		synchronized (this) {
			stopRequested = true;
			thread = worker;
		}
		// Closing the sockets ends a blocking accept() or read.
		closeConnection();
		connected = false;
		// Joining from the worker itself would never return, so that case and a missing worker
		// skip the wait.
		if (wait && thread != null && thread != Thread.currentThread()) {
			try {
				thread.join();
			} catch (InterruptedException ignored) {}
		}
	}

	/** Drops the client; the worker then waits for the next one. */
	public final void disconnect()
	{
		closeConnection();
		connected = false;
	}

	/** Drops the client and serves a fresh connection, starting the worker when it is not running. */
	public final void reconnect()
	{
		disconnect();
		startConnection();
	}

	public final void setConnected(boolean value)
	{
		// Clearing the flag also closes the sockets, so a worker blocked in a read leaves its
		// loop.
		if (!value) closeConnection();
		connected = value;
	}

	public final void serve()
	{
		while (!stopRequested) {
			// Codes: 1 means connected, and 3 means an accept failed and is retried after a
			// second. Any other code shows wifiError when timeout.mode is 0, else bluetoothError,
			// and ends the worker. A 3 after a stop request matches no branch, and the loop
			// condition ends it.
			int result = waitForConnection();
			if (result == 1) {
				AppLog.error("sdf", "Remote cursor: client connected");
				connected = true;
				// Starting the clock at connect gives a new client TIMEOUT_MS to send its first
				// line.
				lastLineTime = now();
				readLines();
				connected = false;
			} else if (result == 3 && !stopRequested) {
				// Accepting failed once; wait a moment before listening again.
				pause(1000L);
			} else if (result != 3) {
				AppLog.error("sdf", "Remote cursor: can't accept connections, code " + result);
				NamedSlot error = timeout.mode == 0 ? timeout.wifiError : timeout.bluetoothError;
				timeout.owner.host.toastOverlay.enqueue(error, true);
				break;
			}
		}
	}

	public final void readLines()
	{
		while (!stopRequested && isConnected()) {
			String line;
			try {
				line = readLine();
			} catch (RuntimeException e) {
				// The connection was closed from another thread.
				line = null;
			}
			long now = now();
			if (line != null) {
				lastLineTime = now;
				if (!paused) handleLine(line.trim());
			} else if (paused) {
				lastLineTime = now;
			} else if (now - lastLineTime > TIMEOUT_MS) {
				// Returning lets serve clear connected and wait for the next client unless a stop
				// was requested.
				timeout.onTimeout();
				return;
			} else if (!(this instanceof SocketConnection)) {
				// Only the TCP read waits for data; others poll.
				pause(16L);
			}
		}
	}

	/** Wall time in ms on this worker thread (the socket timeouts count it too). */
	public static long now()
	{
		// Milliseconds from System.nanoTime; only differences between two calls carry meaning.
		return System.nanoTime() / 1000000L;
	}

	public static void pause(long ms)
	{
		try {
			Thread.sleep(ms);
		} catch (InterruptedException ignored) {}
	}


	public final void handleLine(String line)
	{
		// The line was trimmed, but inner double spaces give empty fields. For example, "move  5
		// 3" gives parts[1] as "", the float parse fails, and the line is logged as bad.
		String[] parts = line.split(" ");
		final InputController controller = timeout.owner;
		try {
			switch (parts[0]) {
				case "move": {
					final float dx = Float.parseFloat(parts[1]);
					final float dy = Float.parseFloat(parts[2]);
					// Controller work is posted so it runs only on the handler's thread. The
					// deltas are negated before moveBy, so "move 5 -3" moves by -5 and 3.
					handler.handler.post(() -> {
						controller.loadCursorImages();
						InputController.setInputMode(controller, 3);
						controller.markActivity();
						controller.resetVisibilityTimer(false);
						controller.pointerController.moveBy(-dx, -dy, true);
					});
					return;
				}
				case "press":
				case "release": {
					// Any button number other than 1 counts as secondary, for example "press 3".
					final boolean primary = Integer.parseInt(parts[1]) == 1;
					final boolean press = parts[0].equals("press");
					handler.handler.post(() -> {
						controller.loadCursorImages();
						InputController.setInputMode(controller, 3);
						if (press) InputController.onCursorDown(controller, primary);
						else InputController.onCursorUp(controller, primary);
					});
					return;
				}
				case "scroll": {
					final float amount = Float.parseFloat(parts[1]);
					// Scroll skips the image loading and mode switch that move and press do.
					handler.handler.post(() -> InputController.onScroll(controller, amount));
					return;
				}
				case "mode": {
					final int mode = Integer.parseInt(parts[1]);
					// The number goes to setInputMode unchecked.
					handler.handler.post(() -> {
						controller.loadCursorImages();
						InputController.setInputMode(controller, mode);
					});
					return;
				}
				case "ping":
					// The reply is written on the worker thread, without the handler.
					writeLine("pong");
					return;
				default:
					AppLog.error("sdf", "Remote cursor: unknown line " + line);
			}
		} catch (RuntimeException e) {
			// Missing fields and unparsable numbers throw inside the switch, so a bad line is
			// logged and skipped while the client stays connected.
			AppLog.error("sdf", "Remote cursor: bad line " + line);
		}
	}
}

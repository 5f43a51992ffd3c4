package app.touch;

import app.download.DeployHandler;
import app.input.CursorTimeout;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;

/** Accepts one TCP client on the given port */
public final class SocketConnection extends BaseConnection
{
	public final int port;
	/** "Server" socket from which we can accept a "connection" ... */
	public ServerSocket serverSocket;
	public Socket socket;
	public BufferedReader reader;
	public PrintWriter writer;
	/** The start of a line whose end has not come yet */
	public final StringBuilder partLine = new StringBuilder();

	public SocketConnection(
			DeployHandler deployHandler,
			ThreadGroup threadGroup,
			CursorTimeout cursorTimeout,
			int port) {
		super(
				deployHandler,
				threadGroup,
				cursorTimeout
		);
		this.port = port;
	}

	/**
	 * Returns true if the client is connected ...
	 * */
	@Override
	public final boolean isConnected()
	{
		return socket != null && socket.isConnected();
	}

	/**
	 *  True while the server socket exists.
	 */
	@Override
	public final boolean isListening()
	{
		return serverSocket != null;
	}

	/**
	 * Waits for one client; returns 1 when connected, else an error code.
	 * */
	@Override
	public final int waitForConnection()
	{
		int result = 2;
		// Clears state left by an earlier connection before binding again.
		this.serverSocket = null;
		socket = null;
		reader = null;
		writer = null;
		partLine.setLength(0);
		try {
			// Create Socket:
			this.serverSocket = new ServerSocket();
			// Lets the port bind again right after an earlier listener closed, while old
			// connections still linger.
			serverSocket.setReuseAddress(true);
			// Bind:
			serverSocket.bind(new InetSocketAddress(port));
			// Accept:
			result = acceptClient();
			// The listener closes once a client is accepted, so only one client is served per
			// call.
			if (serverSocket != null) serverSocket.close();
			serverSocket = null;
		} catch (BindException ignored) {
			// Codes: 1 connected, 2 other failure, 3 listening stopped, 4 port already in use.
			result = 4;
		}
		catch (final Exception e) {
			e.printStackTrace();
			result = 2;
		}
		finally {
			// Any failure tears down whatever sockets and streams were already made.
			if (result != 1) closeConnection();
		}
		return result;
	}

	/** @return the next line, or null on failure or when it has not fully come yet */
	@Override
	public final String readLine()
	{
		String msg = null;
		try {
			// Characters read before the read timeout stay in partLine for the next call.
			for (int c = reader.read(); c != -1; c = reader.read()) {
				if (c == '\n') {
					msg = partLine.toString();
					partLine.setLength(0);
					break;
				}
				partLine.append((char) c);
			}
		} catch (IOException ignored) {}
		return msg;
	}

	@Override
	public final void closeConnection()
	{
		try {
			if (reader != null) reader.close();
		} catch (IOException e) {e.printStackTrace();}
		try {
			if (writer != null) writer.close();
		} catch (Exception e) {e.printStackTrace();}
		try {
			if (socket != null) socket.close();
		} catch (IOException e) {e.printStackTrace();}
		reader = null;
		writer = null;
		socket = null;
		if (serverSocket != null) {
			try {
				serverSocket.close();
			} catch (IOException e) {e.printStackTrace();}
			serverSocket = null;
		}
	}

	@Override
	public final void writeLine(String line) {
		writer.println(line);
		writer.flush();
	}

	/**
	 * @return 1 if client connected, else err code :
	 * {2,3}
	 * */
	public final int acceptClient()
	{
		ServerSocket listener = this.serverSocket;
		int result = 2;
		try {
			// Accept:
			socket = listener.accept();
			// A 16 ms read timeout makes readLine() return null soon when no whole line arrives,
			// instead of blocking.
			socket.setSoTimeout(16);
			reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			writer = new PrintWriter(socket.getOutputStream());
			result = 1;
			AppLog.error("sdf","Client connected");
		} catch (SocketException e) {
			// A closed server socket means listening was stopped:
			if (!listener.isClosed()) e.printStackTrace();
			else result = 3;
		} catch (IOException e) {e.printStackTrace();}
		finally {
			if (result != 1) closeConnection();
		}
		return result;
	}
}

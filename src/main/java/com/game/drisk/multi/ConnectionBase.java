/*
 * Base for one-shot request/reply connections run on a thread. run opens a socket with a 15-second
 * connect timeout and wraps its streams. It then calls the subclass's send, then receive, and
 * closes the socket. Any exception raised while connecting, sending or receiving goes to
 * connectionError. checkUpdate and checkUserStatus let every subclass test the reply's first int
 * and read the extra int for version and user-status replies, dispatching to promptUpdate or
 * alertBanned.
 */
package com.game.drisk.multi;

import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public abstract class ConnectionBase implements Runnable {
	/**
	 * Applies to connect only; no read timeout is set, so receive blocks until the server replies
	 * or closes the stream.
	 */
	public static final int TIMEOUT_MS = 15000;

	private String server;
	private int port;

	private Socket socket;
	private DataOutputStream dos;
	private DataInputStream dis;

	public ConnectionBase(String s, int p) {
		server = s;
		port = p;
	}

	public void run() {
		Log.v("drisk-m", "connecting to " + server + ":" + port + " ...");
		try {
			socket = new Socket();
			socket.connect(new InetSocketAddress(server, port), TIMEOUT_MS);

			Log.v("drisk-m", "connected");
			dos = new DataOutputStream(socket.getOutputStream());
			dis = new DataInputStream(socket.getInputStream());

			// Each connection carries exactly one request and one reply, so the request must be
			// fully written before the reply is read.
			send();
			receive();

		} catch (Exception e) {
			Log.v("drisk-m", "open exception");

			connectionError(e);
			e.printStackTrace();
		}

		// Runs after both success and failure, so a socket whose connect failed is still closed.
		try {
			socket.close();
			// Clearing the field makes isConnected return false once the exchange has ended.
			socket = null;
		} catch (Exception e) {
			Log.v("drisk-m", "close exception");
			e.printStackTrace();
		}
		Log.v("drisk-m", "disconnected");
	}

	abstract public void receive() throws IOException;

	abstract public void send() throws IOException;

	abstract public void promptUpdate(int newestVersion);

	abstract public void alertBanned();

	abstract public void connectionError(Exception e);

	public boolean isConnected() {
		return socket == null ? false : socket.isConnected();
	}

	protected Socket getSocket() {
		return socket;
	}

	public DataInputStream getDIS() {
		return dis;
	}

	public DataOutputStream getDOS() {
		return dos;
	}

	public static void sendVersion(DataOutputStream dos) throws IOException {
		dos.writeInt(Protocol.VERSION_OFFSET + Protocol.VERSION_CODE);
	}

	/**
	 * Reads the newest-version int only when the command matches, so on false the stream is left
	 * untouched for the caller.
	 */
	public boolean checkUpdate(int command) throws IOException {
		Log.v("drisk-m", "new version: " + Boolean.toString(command == Protocol.TYPE_VERSION));
		if (command == Protocol.TYPE_VERSION) {
			int newestVersion = dis.readInt();
			promptUpdate(newestVersion);
			return true;
		}
		return false;
	}

	/**
	 * Returns true only for a banned status; any other status value is still consumed and false is
	 * returned.
	 */
	public boolean checkUserStatus(int command) throws IOException {
		if (command == Protocol.TYPE_USER_STATUS) {
			int banType = dis.readInt();
			if (banType == Protocol.USER_STATUS_BANNED) {
				alertBanned();
				return true;
			}
		}
		return false;
	}
}

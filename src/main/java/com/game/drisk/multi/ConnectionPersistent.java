/*
 * Keeps one long-lived server connection open for a game. send announces the game and account IDs,
 * then starts a thread that writes a keep-alive int every 20 seconds. receive loops over server
 * notices, each a protocol int and a code int, plus an updated count for game notices. Game
 * notices store that count in the loader and post its game runnable to the UI thread; any other
 * protocol posts the chat runnable. setParams must run before send, or both IDs go out as 0.
 * postKill writes 0, closes the socket and interrupts the keep-alive thread.
 */
package com.game.drisk.multi;

import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ConnectionPersistent extends ConnectionBase {
	private int gameID;
	private int driskID;

	private LoaderPersistent loader;

	/**
	 * Kept from send so that keepAlive and doKill write on the same stream; it is null until send
	 * runs, which both methods check.
	 */
	private DataOutputStream dos;
	private Thread keepAlive;

	public ConnectionPersistent(String url, int port, LoaderPersistent loader) {
		super(url, port);
		this.loader = loader;
	}

	public void setParams(int gameID, int driskID) {
		this.gameID = gameID;
		this.driskID = driskID;
	}

	@Override
	public void run() {
		super.run();
	}

	@Override
	public void connectionError(Exception e) {
		e.printStackTrace();
	}

	@Override
	public void promptUpdate(int versionCode) {
	}

	@Override
	public void alertBanned() {
	}

	@Override
	public void receive() throws IOException {
		DataInputStream dis = getDIS();

		int protocol = dis.readInt();

		// Track informs
		while (true) {
			int code = dis.readInt();

			if (protocol == Protocol.TYPE_PERSISTENT_GAME) {
				int updated = dis.readInt();
				loader.setUpdated(code, updated);
				loader.getActivity().runOnUiThread(loader.getGameRunnable());
			}
			else {
				loader.getActivity().runOnUiThread(loader.getChatRunnable());
			}

			// The next protocol is read at the end of each pass. The loop has no exit, so it ends
			// only when a read throws, for example after doKill closes the socket.
			protocol = dis.readInt();
		}
	}

	@Override
	public void send() throws IOException {
		loader.connected();
		dos = getDOS();

		// Send where it's at
		dos.writeInt(Protocol.TYPE_PERSISTENT_GAME);
		dos.writeInt(gameID);
		dos.writeInt(driskID);

		// Start keep-alive
		keepAlive = new Thread(new KeepAlive());
		keepAlive.start();
	}
	
	public void keepAlive() throws IOException {
		if (dos != null) {
			Log.v("drisk-m", "keep alive");
			dos.writeInt(1);
		}
	}

	public void postKill() {
		Log.v("drisk-m", "kill persistent");
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					doKill();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	private void doKill() throws IOException {
		try {
			if (dos != null)
				dos.writeInt(0);
		} finally {
			if (getSocket() != null)
				getSocket().close();
			if (keepAlive != null) {
				keepAlive.interrupt();
			}
		}
	}

	private class KeepAlive implements Runnable {
		@Override
		public void run() {
			while (getSocket() != null && !getSocket().isClosed()) {
				try {
					keepAlive();
					Thread.sleep(20000);
				}
				catch (InterruptedException e) {
					Log.v("drisk-m", "kill keepAlive");
					break;
				}
				catch (Exception e) {
					// the connection is broken: stop keeping it alive
					e.printStackTrace();
					break;
				}
			}
		}
	}
}

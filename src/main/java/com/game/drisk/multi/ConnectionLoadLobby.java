/*
 * Requests a game's lobby by ID and reads its quick state and settings into a GameState held for
 * getLobby. send writes the type, the version, the game ID and the user ID. receive handles the
 * base-class version and ban replies, then either a lobby reply or an error code for the loader.
 */
package com.game.drisk.multi;

import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ConnectionLoadLobby extends ConnectionBase {
	private GameState gameState;
	private LoaderLobby loader;
	private int gameID;

	public ConnectionLoadLobby(String server, int port, int gameID, LoaderLobby p) {
		super(server, port);

		this.gameID = gameID;
		loader = p;
	}

	public void receive() throws IOException {
		Log.v("drisk-m", "load lobby receive");
		DataInputStream dis = getDIS();
		int type = dis.readInt();
		if (checkUpdate(type)) {
			return;
		}
		if (checkUserStatus(type)) {
			return;
		}

		if (type == Protocol.TYPE_REQUEST_LOBBY) {
			gameState = new GameState(loader.getDriskID());
			// These two ints precede the quick state and are read only to skip them.
			dis.readInt();
			dis.readInt();
			gameState.readQuickState(dis);
			gameState.readSettings(dis);

			loader.doneLoading();
		} else if (type == Protocol.TYPE_ERROR) {
			dis.readInt();
			final int error = dis.readInt();
			loader.setError(error);
		}
	}

	public void send() throws IOException {
		Log.v("drisk-m", "load game lobby");
		DataOutputStream dos = getDOS();
		dos.writeInt(Protocol.TYPE_REQUEST_LOBBY);
		ConnectionBase.sendVersion(dos);
		dos.writeInt(gameID);
		dos.writeInt(loader.getDriskID());
	}

	@Override
	public void promptUpdate(int newestVersion) {
		loader.promptUpdate(newestVersion);
	}

	@Override
	public void alertBanned() {
		loader.alertBanned();
	}

	public GameState getLobby() {
		return gameState;
	}

	@Override
	public void connectionError(Exception e) {
		// Unlike the other connections, the exception is dropped and reported as the
		// ERROR_CONNECTION code, through the same setError path used for server errors.
		loader.setError(Protocol.ERROR_CONNECTION);
	}
}

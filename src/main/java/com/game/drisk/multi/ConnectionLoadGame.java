/*
 * Requests one full game by ID and reads its state and replay. send writes the type, the version,
 * the game ID, the user ID and replayTurnCount. A full-game reply is read as state and then
 * replay, and the replay goes to the loader. An error reply gives the loader its code. The parsed
 * state stays available through getGameState until updateGameState replaces it.
 */
package com.game.drisk.multi;

import android.util.Log;

import com.game.drisk.replay.Replay;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ConnectionLoadGame extends ConnectionBase {
	private GameState gameState;
	private final LoaderGame loader;
	private final int gameID;
	private final int replayTurnCount;

	public ConnectionLoadGame(String server, int port, int gameID, int replayTurnCount, LoaderGame p) {
		super(server, port);

		this.gameID = gameID;
		this.replayTurnCount = replayTurnCount;
		loader = p;
	}

	public void receive() throws IOException {
		Log.v("drisk-m", "load game receive");
		DataInputStream dis = getDIS();
		int type = dis.readInt();
		if (checkUpdate(type)) {
			return;
		}
		if (checkUserStatus(type)) {
			return;
		}

		if (type == Protocol.GAME_FULL) {
			gameState = new GameState(loader.getDriskID());
			// The state must be read before the replay, since both come from the same stream in
			// that order.
			gameState.readState(dis);
			Replay replay = new Replay();
			replay.readReplay(dis);
			// Only the replay is passed; gameState is already assigned, so the loader can fetch it
			// through getGameState.
			loader.doneLoading(replay);

			Log.v("drisk-m", gameState.toString());
		} else if (type == Protocol.TYPE_ERROR) {
			// The first int of the error reply is skipped; the second is the code.
			dis.readInt();
			final int fault = dis.readInt();

			loader.setError(fault);
		}
	}

	public void send() throws IOException {
		DataOutputStream dos = getDOS();
		dos.writeInt(Protocol.TYPE_REQUEST);
		ConnectionBase.sendVersion(dos);
		dos.writeInt(gameID);
		dos.writeInt(loader.getDriskID());
		dos.writeInt(replayTurnCount);
	}

	@Override
	public void promptUpdate(int newestVersion) {
		loader.promptUpdate(newestVersion);
	}

	@Override
	public void alertBanned() {
		loader.alertBanned();
	}

	public GameState getGameState() {
		return gameState;
	}

	@Override
	public void connectionError(Exception e) {
		loader.connectionError(e);
	}
	
	public void updateGameState(GameState g) {
		gameState = g;
	}
}

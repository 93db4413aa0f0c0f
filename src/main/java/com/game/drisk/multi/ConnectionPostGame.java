/*
 * Uploads the current turn of one game and reports the server's answer. send builds a GameState
 * from the activity for the stored game ID and keeps it for getGameState. It then writes the
 * state, the stats tracker's stats and the replay, in that order. receive reads a code, skips the
 * game ID and reads a response.
 */
package com.game.drisk.multi;

import android.util.Log;

import com.game.drisk.Game;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ConnectionPostGame extends ConnectionBase {
	private PosterGame poster;
	private GameState gameState;
	private int gameID;
	
	public ConnectionPostGame(String url, int port, int gameID, PosterGame poster) {
		super(url, port);
		this.gameID = gameID;
		this.poster = poster;
	}
	
	@Override
	public void receive() throws IOException {
		DataInputStream dis = getDIS();
		int code;
		Log.v("drisk-m", "post receive");
		code = dis.readInt();

		if (checkUpdate(code))
			return;
		if (checkUserStatus(code))
			return;

		// Read Game ID
		dis.readInt();
		
		int response = dis.readInt();
		
		// A post-game code passes the response and the current time to updateSuccess. A delete
		// code passes the delete code itself to updateError, and any other code passes the
		// response as the error.
		if (code == Protocol.TYPE_POST_GAME)
			poster.updateSuccess(response, MultiUtil.now());
		else if (code == Protocol.TYPE_DELETE)
			poster.updateError(Protocol.TYPE_DELETE);
		else
			poster.updateError(response);
	}

	@Override
	public void send() throws IOException {
		Log.v("drisk-m", "post send");
		DataOutputStream dos = getDOS();
		
		gameState = new GameState(poster.getGameActivity().getAccount().getID());
		gameState.buildState(poster.getGameActivity(), gameID);
		gameState.sendState(dos, poster.getGameActivity().getAccount().getID());

		// Stats
		poster.getGameActivity().getStatsTracker().sendStats(dos);

		// Replay
		Game.getReplay().writeReplay(dos);
	}
	
	@Override
	public void promptUpdate(int versionCode) {
		poster.promptUpdate(versionCode);
	}

	@Override
	public void alertBanned() {
		poster.alertBanned();
	}
	
	@Override
	public void connectionError(Exception e) {
		poster.connectionError(e);
	}
	
	public GameState getGameState() {
		return gameState;
	}
}

/*
 * Posts the lobby the poster builds and reports the game ID the server returns. send writes the
 * poster's lobby state through sendLobby; receive reads a code, a game ID and a response.
 */
package com.game.drisk.multi;

import android.util.Log;

import java.io.DataInputStream;
import java.io.IOException;

public class ConnectionPostLobby extends ConnectionBase {
	private PosterLobby poster;
	
	public ConnectionPostLobby(String url, int port, PosterLobby poster) {
		super(url, port);
		this.poster = poster;
	}
	
	@Override
	public void receive() throws IOException {
		Log.v("drisk-m", "post lobby receive");
		DataInputStream dis = getDIS();
		int code = dis.readInt();

		if (checkUpdate(code))
			return;
		if (checkUserStatus(code))
			return;
		
		// idGame
		int gameID = dis.readInt();
		
		int response = dis.readInt();
		
		// Unlike the game post, success passes the returned game ID, and the response is used only
		// as the error value.
		if (code == Protocol.TYPE_POST_GAME)
			poster.updateSuccess(gameID, MultiUtil.now());
		else
			poster.updateError(response);
	}
	
	@Override
	public void send() throws IOException {
		GameState state = poster.getLobby();
		state.sendLobby(getDOS());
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
}

/*
 * Creates or updates an online lobby on the state server through a background ConnectionPostLobby.
 * The connection reads the lobby from the LobbyOnlineActivity. Success stores the lobby ID and
 * code and posts the lobby-posted runnable, and failures store an error code and post the error
 * runnable.
 */
package com.game.drisk.multi;

import com.game.drisk.app.LobbyOnlineActivity;
import com.game.drisk.app.OnlineActivity;

public class PosterLobby {
	
	private LobbyOnlineActivity loa;
	private ConnectionPostLobby postConnection;
	
	public PosterLobby(LobbyOnlineActivity loa) {
		this.loa = loa;
	}
	
	public void post() {
        postConnection = new ConnectionPostLobby(Protocol.getServerIP(), Protocol.getStatePort(), this);
        new Thread(postConnection).start();
	}
	
	public GameState getLobby() {
		return loa.getLobby();
	}
	
	public void updateSuccess(int lobbyID, int code) {
		// The values are stored before the runnable is posted, so the UI thread reads the new ID.
		loa.setLobbyID(lobbyID, code);
		loa.getHandler().post(loa.getLobbyPostedRunnable());
	}
	
	public void updateError(int error) {
		loa.setErrorCode(error);
		loa.getHandler().post(loa.getErrorRunnable());
	}
	
	public void connectionError(Exception e) {
		// A connection failure is reported as Protocol.ERROR_CONNECTION through the same error
		// path as a server error.
		loa.setErrorCode(Protocol.ERROR_CONNECTION);
		loa.getHandler().post(loa.getErrorRunnable());
	}
	
	public void promptUpdate(int version) {
		loa.runOnUiThread(OnlineActivity.getOverrideRunnable(loa, OnlineActivity.OverrideRunnable.TYPE_UPDATE));
	}
	
	public void alertBanned() {
		loa.runOnUiThread(OnlineActivity.getOverrideRunnable(loa, OnlineActivity.OverrideRunnable.TYPE_BAN));
	}
	
}

/*
 * Sends the current user's lobby slot to the server on a background thread and turns each outcome
 * into UI work on the lobby activity. It exposes the account ID, lobby and slot from the activity
 * and passes itself to the connection it starts. Each result is stored as a code on the activity
 * and then handed to the activity's handler or run on the UI thread.
 */
package com.game.drisk.multi;

import com.game.drisk.app.LobbyOnlineActivity;
import com.game.drisk.app.OnlineActivity;

public class PosterSlot {
	
	private ConnectionPostSlot postConnection;
	private LobbyOnlineActivity loa;
	
	public PosterSlot(LobbyOnlineActivity loa) {
		this.loa = loa;
	}
	
	public void post() {
		postConnection = new ConnectionPostSlot(Protocol.getServerIP(),
				Protocol.getStatePort(), this);
		new Thread(postConnection).start();
	}
	
	public boolean isCurrentPlayer() {
		return loa.isCurrentPlayer();
	}
	
	public int getDriskID() {
		return loa.getAccount().getID();
	}
	
	public GameState getLobby() {
		return loa.getLobby();
	}
	
	public int currentUserSlot() {
		return loa.currentUserSlot();
	}
	
	public void updateSuccess(int updated) {
		loa.setErrorCode(updated);
		loa.getHandler().post(loa.getSlotPostedRunnable());
	}
	
	public void updateError(int code) {
		loa.setErrorCode(code);
		loa.getHandler().post(loa.getErrorRunnable());
	}
	
	public void connectionError(Exception e) {
		loa.setErrorCode(Protocol.ERROR_CONNECTION);
		loa.getHandler().post(loa.getErrorRunnable());
	}
	
	public void promptUpdate(int versionCode) {
		loa.runOnUiThread(OnlineActivity.getOverrideRunnable(loa, OnlineActivity.OverrideRunnable.TYPE_UPDATE));
	}
	
	public void alertBanned() {
		loa.runOnUiThread(OnlineActivity.getOverrideRunnable(loa, OnlineActivity.OverrideRunnable.TYPE_BAN));
	}
}

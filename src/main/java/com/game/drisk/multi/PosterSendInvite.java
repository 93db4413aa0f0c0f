/*
 * Sends game invites to a list of account IDs through a background ConnectionPostSendInvites. The
 * connection reads the sender ID, the lobby and the current user's seat from this object, which
 * reads them from the LobbyOnlineActivity. Results return through the activity's handler.
 */
package com.game.drisk.multi;

import com.game.drisk.app.LobbyOnlineActivity;
import com.game.drisk.app.OnlineActivity;

public class PosterSendInvite {
	
	private LobbyOnlineActivity loa;
	private ConnectionPostSendInvites postConnection;
	
	public PosterSendInvite(LobbyOnlineActivity loa) {
		this.loa = loa;
	}
	
	public void sendInvites(int[] ids, int gameID) {
        // A new connection is made for each call, and setInvites must run before the thread
        // starts.
        postConnection = new ConnectionPostSendInvites(Protocol.getServerIP(), Protocol.getStatePort(), this);
        postConnection.setInvites(ids, gameID);
        new Thread(postConnection).start();	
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
		// On success, the returned value is stored with setErrorCode, and the invites runnable
		// reads it there.
		loa.setErrorCode(updated);
		loa.getHandler().post(loa.getInvitesRunnable());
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

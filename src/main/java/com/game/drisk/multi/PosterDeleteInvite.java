/*
 * Sends a list of invite IDs to the state server for deletion on a background
 * ConnectionPostDeleteInvite. The updated games list it gets back is passed to the
 * OnlineListActivity's handler. Failures post the activity's fail runnable.
 */
package com.game.drisk.multi;

import com.game.drisk.app.OnlineActivity;
import com.game.drisk.app.OnlineListActivity;

public class PosterDeleteInvite {
	
	private OnlineListActivity ola;
	protected ConnectionPostDeleteInvite invitesConnection;
	
	public PosterDeleteInvite(OnlineListActivity ola) {
		this.ola = ola;
	}
	
	protected void init() {
		invitesConnection = new ConnectionPostDeleteInvite(Protocol.getServerIP(), Protocol.getStatePort(), this);
	}
	
	public void sendDeletes(int[] deletes) {
		
		// A fresh connection is built for each send, so setDeletes must come after init.
		init();
		invitesConnection.setDeletes(deletes);
		
		new Thread(invitesConnection).start();
		
	}
	
	public void connectionError(Exception e) {
		ola.getHandler().post(ola.getFailRunnable());
	}
	
	public int getDriskID() {
		return ola.getAccount().getID();
	}
	
	/**
	 * Called from the connection thread, so the games are stored first and only the runnable runs
	 * on the handler.
	 */
	public void doneDeleting(GameState[] games) {
		ola.setGames(games);
		ola.getHandler().post(ola.getGamesLoadedRunnable());
	}
	
	public void promptUpdate(int version) {
		ola.runOnUiThread(OnlineActivity.getOverrideRunnable(ola, OnlineActivity.OverrideRunnable.TYPE_UPDATE));
	}
	
	public void alertBanned() {
		ola.runOnUiThread(OnlineActivity.getOverrideRunnable(ola, OnlineActivity.OverrideRunnable.TYPE_BAN));
	}
	
}

/*
 * Deletes messages of a given type on the state server through a background
 * ConnectionPostDeleteMessages. The refreshed games list, or a failure, is passed back to the
 * OnlineListActivity through its handler.
 */
package com.game.drisk.multi;

import com.game.drisk.app.OnlineActivity;
import com.game.drisk.app.OnlineListActivity;

public class PosterDeleteMessages {
	
	private OnlineListActivity ola;
	protected ConnectionPostDeleteMessages messagesConnection;
	
	public PosterDeleteMessages(OnlineListActivity ola) {
		this.ola = ola;
	}
	
	protected void init() {
		messagesConnection = new ConnectionPostDeleteMessages(Protocol.getServerIP(), Protocol.getStatePort(), this);
	}
	
	public void sendDeletes(int[] deletes, int type) {
		
		// A fresh connection is built for each send, so setDeletes must come after init.
		init();
		messagesConnection.setDeletes(deletes, type);
		
		new Thread(messagesConnection).start();
		
	}
	
	public void connectionError(Exception e) {
		ola.getHandler().post(ola.getFailRunnable());
	}
	
	public int getDriskID() {
		return ola.getAccount().getID();
	}
	
	public void doneDeleting(GameState[] games) {
		// The games are stored before the loaded runnable is posted, so it sees the new list.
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

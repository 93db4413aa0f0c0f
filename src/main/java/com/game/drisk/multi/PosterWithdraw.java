/*
 * Runs a withdraw post in the background: post() builds a ConnectionPostWithdraw for the server
 * address and state port, hands it this object, and starts it on a new thread.
 */
package com.game.drisk.multi;

public abstract class PosterWithdraw {
	private ConnectionPostWithdraw postConnection;
	
	public void post() {
		postConnection = new ConnectionPostWithdraw(
				Protocol.getServerIP(), Protocol.getStatePort(),
				this);
		// post() returns at once, and a second call overwrites postConnection while the first
		// thread may still be running.
		new Thread(postConnection).start();
	}
	
	public abstract void donePosting(int games);
	public abstract int getDriskID();
	public abstract int[] getGames();
	public abstract void promptUpdate(int versionCode);
	public abstract void alertBanned();
	public abstract void connectionError(Exception e);
	public abstract void updateSuccess(int updated);
	public abstract void updateError(int code);
}

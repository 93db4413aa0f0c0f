/*
 * Posts one game's state to the state server and reports the outcome to the GameActivity. post
 * clears any earlier error, raises isPosting and starts a ConnectionPostGame on a new thread.
 * Exactly one of updateSuccess, updateError or connectionError then lowers isPosting, and each of
 * them posts the same multi-posted runnable. That runnable tells success from failure by whether
 * an error was set.
 */
package com.game.drisk.multi;

import android.util.Log;

import com.game.drisk.app.GameActivity;
import com.game.drisk.app.OnlineActivity;

public class PosterGame {
	
	private GameActivity gameActivity;
	
	private ConnectionPostGame postConnection;
	private boolean isPosting;
	private int game;
	private int updated;
	
	public PosterGame(GameActivity gameActivity, int game) {
		this.gameActivity = gameActivity;
		this.game = game;
		isPosting = false;
		// updated stays -1 until the first successful post.
		updated = -1;
	}
	
	public GameActivity getGameActivity() {
		return gameActivity;
	}
	
	public GameState getGameState() {
		// Returns null before the first post, because no connection exists yet.
		return postConnection == null ? null : postConnection.getGameState();
	}
	
	public void post() {
		// The old error is cleared so that the runnable posted on success does not report it.
		gameActivity.clearMultiError();
		isPosting = true;
        postConnection = new ConnectionPostGame(Protocol.getServerIP(), Protocol.getStatePort(), game, this);
        new Thread(postConnection).start();
	}
	
	public void updateError(int error) {
		Log.v("drisk-m","update error: "+error);
		isPosting = false;
		gameActivity.setMultiError(error);
		gameActivity.getHandler().post(gameActivity.getMultiPostedRunnable());
	}
	
	public void updateSuccess(int serverUpdated, int updated) {
		Log.v("drisk-m","update success: "+updated);
		isPosting = false;
		this.updated = updated;
		// The server's timestamps are written into the state held by the connection, which
		// getGameState returns.
		postConnection.getGameState().setUpdated(updated);
		postConnection.getGameState().setServerUpdated(serverUpdated);
		gameActivity.getHandler().post(gameActivity.getMultiPostedRunnable());
	}
	
	public boolean isPosting() {
		return isPosting;
	}
	
	public void connectionError(Exception e) {
		isPosting = false;
		gameActivity.setMultiError(Protocol.ERROR_CONNECTION);
		gameActivity.getHandler().post(gameActivity.getMultiPostedRunnable());
	}
	
	public void promptUpdate(int version) {
		gameActivity.runOnUiThread(OnlineActivity.getOverrideRunnable(gameActivity, OnlineActivity.OverrideRunnable.TYPE_UPDATE));
	}
	
	public void alertBanned() {
		gameActivity.runOnUiThread(OnlineActivity.getOverrideRunnable(gameActivity, OnlineActivity.OverrideRunnable.TYPE_BAN));
	}
	
}

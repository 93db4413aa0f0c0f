/*
 * Withdraws the single game open in the game activity from the server, running the request on its
 * own thread and reporting back through the activity.
 */
package com.game.drisk.multi;

import com.game.drisk.app.GameActivity;
import com.game.drisk.app.OnlineActivity;

public class PosterWithdrawGame extends PosterWithdraw {

	private ConnectionPostWithdraw postConnection;
	private GameActivity gameActivity;
	
	public PosterWithdrawGame(GameActivity ga) {
		gameActivity = ga;
	}
	
	@Override
	public void post() {
		postConnection = new ConnectionPostWithdraw(Protocol.getServerIP(),
				Protocol.getStatePort(), this);
		// Each call to post starts a new connection and thread, and replaces the stored reference
		// to any earlier one.
		new Thread(postConnection).start();
	}

	@Override
	public void donePosting(int games) {
		
	}

	@Override
	public int getDriskID() {
		return gameActivity.getAccount().getID();
	}

	@Override
	public int[] getGames() {
		// Always a one-element array, so a withdrawal from this screen covers only the game the
		// activity is showing.
		return new int[] {gameActivity.getMultiGameID()};
	}

	@Override
	public void promptUpdate(int versionCode) {
		gameActivity.runOnUiThread(OnlineActivity.getOverrideRunnable(
				gameActivity, OnlineActivity.OverrideRunnable.TYPE_UPDATE));
	}

	@Override
	public void alertBanned() {
		gameActivity.runOnUiThread(OnlineActivity.getOverrideRunnable(
				gameActivity, OnlineActivity.OverrideRunnable.TYPE_BAN));
	}

	@Override
	public void connectionError(Exception e) {
		gameActivity.setMultiError(Protocol.ERROR_CONNECTION);
		gameActivity.getHandler().post(gameActivity.getWithdrawnPostedRunnable());
	}

	@Override
	public void updateSuccess(int updated) {
		// Success, error and connection failure all queue the same withdrawn runnable, but only
		// the two failure paths set a multiplayer error code first.
		gameActivity.getHandler().post(gameActivity.getWithdrawnPostedRunnable());
	}

	@Override
	public void updateError(int code) {
		gameActivity.setMultiError(code);
		gameActivity.getHandler().post(gameActivity.getWithdrawnPostedRunnable());
	}
	
	
}

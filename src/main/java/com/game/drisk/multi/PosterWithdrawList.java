/*
 * Withdraws every game chosen in the main online screen's context, counts how many updates succeed
 * or fail, and reports the totals once posting is done.
 */
package com.game.drisk.multi;

import com.game.drisk.app.MainOnlineActivity;
import com.game.drisk.app.OnlineActivity;

public class PosterWithdrawList extends PosterWithdraw {

	private MainOnlineActivity moa;
	private int errorCount;
	private int successCount;
	
	public PosterWithdrawList(MainOnlineActivity moa) {
		this.moa = moa;
		errorCount = 0;
		successCount = 0;
	}

	public int getDriskID() {
		return moa.getAccount().getID();
	}
	
	public int[] getGames() {
		return moa.getContextGames();
	}
	
	public void promptUpdate(int versionCode) {
		moa.runOnUiThread(OnlineActivity.getOverrideRunnable(moa, OnlineActivity.OverrideRunnable.TYPE_UPDATE));
	}
	
	public void alertBanned() {
		moa.runOnUiThread(OnlineActivity.getOverrideRunnable(moa, OnlineActivity.OverrideRunnable.TYPE_BAN));
	}
	
	public void connectionError(Exception e) {
		// A connection failure posts the fail runnable and leaves both counters as they are.
		moa.getHandler().post(moa.getFailRunnable());
	}
	
	public void donePosting(int games) {
		moa.setWithdrawResult(successCount, errorCount);
		// The counters are reset after the totals are handed over, so the next batch starts from
		// zero.
		errorCount = 0;
		successCount = 0;
		moa.getHandler().post(moa.getConnectionRunnable());
	}
	
	public void updateError(int code) {
		errorCount++;
	}
	
	public void updateSuccess(int code) {
		successCount++;
	}
}

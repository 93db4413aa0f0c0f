/*
 * Runs an account lookup on a background ConnectionAccount thread and relays its outcome to a
 * ConnectionListener on the UI thread of the OnlineActivity. lookup starts the thread and gives
 * the connection this loader; onSuccess, onFail, connectionError, promptUpdate and alertBanned
 * each post to the UI thread and call the listener only if one is set when the posted code runs.
 */
package com.game.drisk.multi;

import com.game.drisk.account.Account;
import com.game.drisk.app.OnlineActivity;

public class LoaderAccount {

	private final OnlineActivity onlineActivity;
	private Account account;
	private ConnectionAccount userConnection;
	private ConnectionListener connectionListener;

	public LoaderAccount(final OnlineActivity onlineActivity, final Account account) {
		this.onlineActivity = onlineActivity;
		this.account = account;
	}

	public void setConnectionListener(final ConnectionListener connectionListener) {
		this.connectionListener = connectionListener;
	}

	/**
	 * Looks up the account on a background connection
	 */
	public void lookup() {
		// Without a stored password no connection is opened, and the failure is reported with
		// ACCOUNT_ERROR_ENCRYPT, still through the UI thread.
		if (this.account.getPassword() == null) {
			onFail(Protocol.ACCOUNT_ERROR_ENCRYPT);
			return;
		}
		this.userConnection = new ConnectionAccount(Protocol.getServerIP(), Protocol.getUIDPort(), this.account, this);
		new Thread(this.userConnection).start();
	}

	public void onFail(final int fail) {
		this.onlineActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (LoaderAccount.this.connectionListener != null) {
					LoaderAccount.this.connectionListener.onFail(fail);
				}
			}
		});
	}

	public void onSuccess() {
		this.onlineActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (LoaderAccount.this.connectionListener != null) {
					// The listener's onSuccess receives -1 for this lookup.
					LoaderAccount.this.connectionListener.onSuccess(-1);
				}
			}
		});
	}

	public void connectionError(final Exception e) {
		this.onlineActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (LoaderAccount.this.connectionListener != null) {
					LoaderAccount.this.connectionListener.onFail(e);
				}
			}
		});
	}

	public void promptUpdate(final int versionSvr) {
		// The update prompt is posted first, then a TYPE_VERSION failure is reported so the
		// listener also learns that the lookup failed.
		this.onlineActivity.runOnUiThread(OnlineActivity.getOverrideRunnable(this.onlineActivity, OnlineActivity.OverrideRunnable.TYPE_UPDATE));
		onFail(Protocol.TYPE_VERSION);
	}

	public void alertBanned() {
		// The ban notice is posted first, then a USER_STATUS_BANNED failure goes to the listener.
		this.onlineActivity.runOnUiThread(OnlineActivity.getOverrideRunnable(this.onlineActivity, OnlineActivity.OverrideRunnable.TYPE_BAN));
		onFail(Protocol.USER_STATUS_BANNED);

	}

	public String getPackageName() {
		return this.onlineActivity.getPackageName();
	}
}

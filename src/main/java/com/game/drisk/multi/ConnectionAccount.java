/*
 * Sends the account's credentials and messaging details to the server over one connection, then
 * reports the reply to the loader. send writes the request fields in a fixed order. receive first
 * lets the base class handle version and ban replies. It then reads either an error code or a uid
 * and name, stores the pair on the account and signals success. Update, ban and connection-error
 * callbacks are all forwarded to the loader.
 */
package com.game.drisk.multi;

import android.util.Log;

import com.game.drisk.account.Account;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ConnectionAccount extends ConnectionBase {
	private Account account;
	private final LoaderAccount loader;

	public ConnectionAccount(String server, int port, Account a, LoaderAccount userLookup) {
		super(server, port);
		account = a;
		loader = userLookup;
	}

	public void receive() throws IOException {
		DataInputStream dis = getDIS();
		int command = dis.readInt();
		// A user-status reply that is not a ban has its status int consumed but returns false, so
		// it falls through to the branches below.
		if (!checkUpdate(command) && !checkUserStatus(command)) {

			if (command == Protocol.TYPE_ERROR) {
				int errorCode = dis.readInt();
				loader.onFail(errorCode);
				return;
			} else {
				// Any command other than TYPE_ERROR counts as success; the reply then carries an
				// int uid followed by a string name.
				int uid = dis.readInt();
				Log.v("drisk-m", "uid received: " + uid);

				String name = MultiUtil.readString(dis);
				Log.v("drisk-m", "name received: " + name);
				account.setDriskID(uid, name);
				loader.onSuccess();
			}
		}
	}

	public void send() throws IOException {
		Log.v("drisk-m", "device messaging send: " + account.getMessagingID());
		DataOutputStream dos = getDOS();
		dos.writeInt(Protocol.TYPE_USERID);
		ConnectionBase.sendVersion(dos);

		// mode
		dos.writeInt(account.getMode());

		// The fields carry no tags, so this fixed zero must stay between mode and email; removing
		// it would shift every later field.
		dos.writeInt(0);
		// email
		MultiUtil.writeString(dos, account.getEmail());

		// password
		MultiUtil.writeString(dos, account.getPassword());

		// username
		MultiUtil.writeString(dos, account.getUsername());

		// scoreloop
		MultiUtil.writeString(dos, account.getScoreloop());

		dos.writeInt(account.getMessagingType());
		MultiUtil.writeString(dos, account.getMessagingID());

		// The package name goes through writeLine rather than writeString, unlike the other
		// strings in this request.
		MultiUtil.writeLine(dos, loader.getPackageName());
	}

	@Override
	public void promptUpdate(int newestVersion) {
		loader.promptUpdate(newestVersion);
	}

	@Override
	public void alertBanned() {
		loader.alertBanned();
	}

	@Override
	public void connectionError(Exception e) {
		loader.connectionError(e);
	}
}

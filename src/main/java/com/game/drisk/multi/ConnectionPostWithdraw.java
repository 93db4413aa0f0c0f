/*
 * Withdraws the user from several games in one request. send writes the withdraw type, the
 * version, the account ID, the count and each game ID from poster.getGames. receive reads how many
 * results follow, then for each one a code, an ID it skips and a response. It reports each result
 * before calling donePosting with that count.
 */
package com.game.drisk.multi;

import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ConnectionPostWithdraw extends ConnectionBase {
	private PosterWithdraw poster;
	
	public ConnectionPostWithdraw(String url, int port, PosterWithdraw poster) {
		super(url, port);
		this.poster = poster;
	}
	
	@Override
	public void receive() throws IOException {
		Log.v("drisk-m", "post withdraw receive");
		DataInputStream dis = getDIS();
		int code = dis.readInt();

		if (checkUpdate(code))
			return;
		if (checkUserStatus(code))
			return;

		// The loop and donePosting use the server's count, not games.length, so the two need not
		// match.
		int sent = dis.readInt();
		
		for (int i = 0; i < sent; ++i) {
			code = dis.readInt();

			// Read ID
			dis.readInt();

			int response = dis.readInt();
			
			if (code == Protocol.TYPE_POST_GAME)
				poster.updateSuccess(MultiUtil.now());
			else if (code == Protocol.TYPE_DELETE)
				poster.updateSuccess(Protocol.TYPE_DELETE);
			else
				poster.updateError(response);
		}
		
		poster.donePosting(sent);
	}

	@Override
	public void send() throws IOException {
		Log.v("drisk-m", "post withdraw send");
		DataOutputStream dos = getDOS();
		dos.writeInt(Protocol.TYPE_POST_WITHDRAW);
		int[] games = poster.getGames();

		// Requires Version #
		ConnectionBase.sendVersion(dos);
		
		dos.writeInt(poster.getDriskID());
		dos.writeInt(games.length);

		// Game IDs
		for (int i = 0; i < games.length; ++i) {
			dos.writeInt(games[i]);
		}
	}
	
	@Override
	public void promptUpdate(int versionCode) {
		poster.promptUpdate(versionCode);
	}

	@Override
	public void alertBanned() {
		poster.alertBanned();
	}
	
	@Override
	public void connectionError(Exception e) {
		poster.connectionError(e);
	}
}

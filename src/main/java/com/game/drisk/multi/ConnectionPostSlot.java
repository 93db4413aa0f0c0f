/*
 * Claims the user's slot in a lobby game. send writes the slot type, the version, the lobby's game
 * ID, the poster's account ID, the slot from currentUserSlot and the lobby password as a line.
 * receive reads a code, skips one int and reads a response. A post-game code reports success with
 * the current time; any other code reports the response as the error.
 */
package com.game.drisk.multi;

import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ConnectionPostSlot extends ConnectionBase {
	private PosterSlot poster;
	
	public ConnectionPostSlot(String url, int port, PosterSlot poster) {
		super(url, port);
		this.poster = poster;
	}
	
	@Override
	public void receive() throws IOException {
		Log.v("drisk-m", "post slot receive");
		DataInputStream dis = getDIS();
		int code = dis.readInt();

		if (checkUpdate(code))
			return;
		if (checkUserStatus(code))
			return;

		// Skipped so that the response after it is read from the right place.
		dis.readInt();
		
		int response = dis.readInt();
		
		if (code == Protocol.TYPE_POST_GAME)
			poster.updateSuccess(MultiUtil.now());
		else
			poster.updateError(response);
	}

	@Override
	public void send() throws IOException {
		Log.v("drisk-m", "post slot send");
		DataOutputStream dos = getDOS();
		dos.writeInt(Protocol.TYPE_POST_SLOT);

		// Requires Version #
		ConnectionBase.sendVersion(dos);
		
		// Game ID, account ID and slot
		dos.writeInt(poster.getLobby().getGameID());
		dos.writeInt(poster.getDriskID());
		dos.writeInt(poster.currentUserSlot());

		MultiUtil.writeLine(dos, poster.getLobby().getPassword());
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

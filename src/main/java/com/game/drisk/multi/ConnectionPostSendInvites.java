/*
 * Sends invitations to one game for a list of accounts and reports how many the server accepted.
 * send writes the invite type, the version, the poster's account ID, the game from setInvites, the
 * count and each invitee ID. receive reads one result per invitee and counts the ones equal to
 * TYPE_POST_INVITE. setInvites must be called before the connection runs.
 */
package com.game.drisk.multi;

import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ConnectionPostSendInvites extends ConnectionBase {
	private PosterSendInvite poster;
	private int[] invites;
	private int inviteGame;
	
	public ConnectionPostSendInvites(String url, int port, PosterSendInvite poster) {
		super(url, port);
		this.poster = poster;
	}
	
	public void setInvites(int[] invites, int inviteGame) {
		this.invites = invites;
		this.inviteGame = inviteGame;
	}
	
	@Override
	public void receive() throws IOException {
		Log.v("drisk-m", "post invite receive");
		DataInputStream dis = getDIS();
		int code = dis.readInt();

		if (checkUpdate(code))
			return;
		if (checkUserStatus(code))
			return;

		int passed = 0;
		
		// Example: three invitees answered TYPE_POST_INVITE, another code, then TYPE_POST_INVITE
		// give updateSuccess(2); which invitee failed is not kept.
		for (int i = 0; i < invites.length; ++i) {
			int result = dis.readInt();
			
			if (result == Protocol.TYPE_POST_INVITE)
				passed += 1;
		}
		
		Log.v("drisk-f", "invites send: " + passed);
		poster.updateSuccess(passed);
	}
	
	@Override
	public void send() throws IOException {
		Log.v("drisk-f", "send invites");
		DataOutputStream dos = getDOS();
		dos.writeInt(Protocol.TYPE_POST_INVITE);

		// Requires Version #
		ConnectionBase.sendVersion(dos);
		
		dos.writeInt(poster.getDriskID());
		dos.writeInt(inviteGame);
		dos.writeInt(invites.length);

		for (int i = 0; i < invites.length; ++i) {
			dos.writeInt(invites[i]);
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

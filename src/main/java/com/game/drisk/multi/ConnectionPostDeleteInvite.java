/*
 * Asks the server to delete a batch of invites and reports which ones went through. send writes
 * the delete-invite type, the version, the poster's account ID, the count and each ID from
 * setDeletes. receive reads one result int per ID, in the same order, and passes the successful
 * ones to poster.doneDeleting as GameStates with -1 as the first argument. setDeletes must run
 * first, since both directions read the array.
 */
package com.game.drisk.multi;

import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class ConnectionPostDeleteInvite extends ConnectionBase {
	private PosterDeleteInvite poster;
	private int[] deletes;
	
	public ConnectionPostDeleteInvite(String url, int port, PosterDeleteInvite poster) {
		super(url, port);
		this.poster = poster;
	}
	
	public void setDeletes(int[] deletes) {
		this.deletes = deletes;
	}
	
	@Override
	public void receive() throws IOException {
		DataInputStream dis = getDIS();
		int code = dis.readInt();

		if (checkUpdate(code))
			return;
		if (checkUserStatus(code))
			return;

		receiveDeletes(dis);
	}
	
	private void receiveDeletes(DataInputStream dis) throws IOException {
		ArrayList<GameState> states = new ArrayList<GameState>();

		for (int i = 0; i < deletes.length; ++i) {
			int result = dis.readInt();
			
			// Example: deletes {5, 9} with replies TYPE_DELETE_INVITE and then any other value
			// yields one GameState, for 5; the log line below still prints both IDs.
			if (result == Protocol.TYPE_DELETE_INVITE)
				states.add(new GameState(-1, deletes[i]));
			
			Log.v("drisk-f", "deleted: " + deletes[i]);
		}

		poster.doneDeleting(states.toArray(new GameState[states.size()]));
	}

	@Override
	public void send() throws IOException {
		sendDeletes(getDOS());
	}
	
	private void sendDeletes(DataOutputStream dos) throws IOException {
		Log.v("drisk-f", "deletes");
		dos.writeInt(Protocol.TYPE_DELETE_INVITE);

		// Requires Version #
		ConnectionBase.sendVersion(dos);

		dos.writeInt(poster.getDriskID());
		dos.writeInt(deletes.length);

		for (int i = 0; i < deletes.length; ++i) {
			dos.writeInt(deletes[i]);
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

/*
 * Deletes a batch of messages of one kind and reports which went through. send writes the
 * delete-message type, the version, the poster's account ID, the kind given to setDeletes, the
 * count and each ID. receive reads one result per ID in send order and hands those answered with
 * TYPE_DELETE_MESSAGE to poster.doneDeleting, each as a GameState with -1 first. setDeletes must
 * be called before the connection runs.
 */
package com.game.drisk.multi;

import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class ConnectionPostDeleteMessages extends ConnectionBase {
	private PosterDeleteMessages poster;
	private int[] deletes;
	private int deletesType;
	
	public ConnectionPostDeleteMessages(String url, int port, PosterDeleteMessages poster) {
		super(url, port);
		this.poster = poster;
	}
	
	public void setDeletes(int[] deletes, int type) {
		this.deletes = deletes;
		this.deletesType = type;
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
			
			// A reply other than the delete-message code drops that ID silently. With deletes {3,
			// 4, 8} and only the middle reply matching, doneDeleting gets one state, for 4.
			if (result == Protocol.TYPE_DELETE_MESSAGE) {
				states.add(new GameState(-1, deletes[i]));
				Log.v("drisk-f", "deleted: " + deletes[i]);
			}
		}

		poster.doneDeleting(states.toArray(new GameState[states.size()]));
	}

	@Override
	public void send() throws IOException {
		sendDeletes(getDOS());
	}
	
	private void sendDeletes(DataOutputStream dos) throws IOException {
		Log.v("drisk-f", "send deletes");
		dos.writeInt(Protocol.TYPE_DELETE_MESSAGE);

		// Requires Version #
		ConnectionBase.sendVersion(dos);
		
		dos.writeInt(poster.getDriskID());
		dos.writeInt(deletesType);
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

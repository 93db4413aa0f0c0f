/*
 * Loads or posts chat messages for a game, as chosen by setMode before running. send writes a
 * header of type, version, game ID, the message's source ID and lastUpdated, and in post mode the
 * message itself. receive reads each returned message into the one shared chatMessage and stores
 * it in the database, then trims stored chat. Finally it tells the poster how many messages to
 * show (load mode) or the first message's target (post mode). Any other reply type is read as an
 * error.
 */
package com.game.drisk.multi;

import android.database.sqlite.SQLiteConstraintException;
import android.util.Log;

import com.game.drisk.db.DatabaseAdapter;
import com.game.drisk.db.DatabaseHelper;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ConnectionChat extends ConnectionBase {
	public static final int MODE_LOAD = 0, MODE_POST = 1;

	private PosterChat poster;
	private int mode;
	private int lastUpdated;
	/**
	 * Reused for every message: in post mode its source ID goes in the header and it is the
	 * message sent, and receive overwrites it per incoming message, so afterwards it holds the
	 * last one read.
	 */
	private ChatMessage chatMessage;

	public ConnectionChat(String server, int port, PosterChat poster) {
		super(server, port);
		this.poster = poster;
		mode = MODE_LOAD;
		chatMessage = new ChatMessage();
	}

	public void setMode(int m) {
		mode = m;
	}

	public void setUpdated(int u) {
		lastUpdated = u;
	}

	public void setMessage(ChatMessage cm) {
		chatMessage = cm;
	}

	public ChatMessage getMessage() {
		return chatMessage;
	}

	public void receive() throws IOException {
		DataInputStream dis = getDIS();
		int type = dis.readInt();
		if (checkUpdate(type)) {
			return;
		}
		if (checkUserStatus(type)) {
			return;
		}
		if (type == Protocol.TYPE_CHAT || type == Protocol.TYPE_POST_CHAT) {
			int msgCount = dis.readInt();
			int showCount = 0;
			// Stays -1 if the reply holds no messages; only the first message read sets it.
			int firstMsgTarget = -1;
			Log.v("drisk-o", "numMessages: " + msgCount);
			for (int i = 0; i < msgCount; i++) {
				readChatMessage(dis);
				Log.v("drisk-o", "message: " + chatMessage.toString());
				if (i == 0)
					firstMsgTarget = chatMessage.getTargetID();

				// An unread-marked message from this user is stored as read and not counted. For
				// example, three messages with one such own message give showCount 2.
				if (chatMessage.getGameID() == DatabaseHelper.MESSAGE_UNREAD && chatMessage.getSourceID() == poster.getDriskID())
					chatMessage.setGameID(DatabaseHelper.MESSAGE_READ);
				else
					showCount++;
				// A constraint failure means the message is already stored; skipping it keeps one
				// duplicate from aborting the rest of the loop.
				try {
					DatabaseAdapter.getInstance().insertChat(chatMessage);
				} catch (SQLiteConstraintException e) {
					// the message is already stored; ignore it silently.
				}
			}
			// Uses the game ID of whatever chatMessage holds now: the last message read, or the
			// unchanged message when the count is zero.
			DatabaseAdapter.getInstance().limitChat(chatMessage.getGameID());
			poster.chatPosted(mode == MODE_LOAD ? showCount : firstMsgTarget);
		} else {
			// error reply: skip one value, then read the error code.
			dis.readInt();
			int eCode = dis.readInt();
			// The error reply layout is one ignored int, then the code.
			poster.updateError(eCode);
		}
	}

	public void send() throws IOException {
		Log.v("drisk-o", "send " + mode);
		DataOutputStream dos = getDOS();
		if (mode == MODE_LOAD) {
			writeBasic(dos, false);
		} else {
			writeBasic(dos, true);
			chatMessage.send(dos);
		}
	}

	private void writeBasic(DataOutputStream dos, boolean post) throws IOException {
		dos.writeInt(post ? Protocol.TYPE_POST_CHAT : Protocol.TYPE_CHAT);
		ConnectionBase.sendVersion(dos);
		dos.writeInt(poster.getGameID());
		dos.writeInt(chatMessage.getSourceID());
		dos.writeInt(lastUpdated);
	}

	private void readChatMessage(DataInputStream dis) throws IOException {
		chatMessage.read(dis);
	}

	@Override
	public void promptUpdate(int newestVersion) {
		poster.promptUpdate(newestVersion);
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

/*
 * Fetches one player's name and stat table. send writes the player-card type, the version and the
 * user ID. receive reads a status code, a name, then a count of key/value int pairs. Update and
 * ban codes go to the loader through checkUpdate and checkUserStatus and end the read early;
 * otherwise the name and map go to loader.statsLoaded.
 */
package com.game.drisk.multi;

import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;

public class ConnectionPlayerCard extends ConnectionBase {
	public static final int STAT_KEY_WIN = 0;
	public static final int STAT_KEY_LOSE = 1;
	public static final int STAT_KEY_WITHDRAW = 2;
	public static final int STAT_KEY_TERRITORY_CONQUER = 3;
	public static final int STAT_KEY_TERRITORY_LOSE = 4;
	public static final int STAT_KEY_TROOP_RECRUIT = 5;
	public static final int STAT_KEY_TROOP_KILL = 6;
	public static final int STAT_KEY_TROOP_LOSE = 7;

	private final int userID;
	private final LoaderPlayerCard loader;

	public ConnectionPlayerCard(String url, int port, int userID, LoaderPlayerCard loader) {
		super(url, port);
		this.userID = userID;
		this.loader = loader;
	}

	@Override
	public void receive() throws IOException {
		DataInputStream dis = getDIS();
		// The code is checked only for update and ban status; any other value falls through to
		// reading the name.
		int code = dis.readInt();

		if (checkUpdate(code))
			return;
		if (checkUserStatus(code))
			return;
		
		String name = MultiUtil.readLine(dis);
		
		// A zero or negative count leaves the map empty, and a key sent twice keeps its last
		// value, since put replaces it.
		int numStats = dis.readInt();
		HashMap<Integer, Integer> stats = new HashMap<Integer, Integer>();
		
		for (int i = 0; i < numStats; ++i) {
			int key = dis.readInt();
			int value = dis.readInt();
			
			stats.put(key, value);
		}

		loader.statsLoaded(name, stats);
	}

	@Override
	public void send() throws IOException {
		Log.v("drisk-m", "playerCard send: " + userID);
		DataOutputStream dos = getDOS();

		dos.writeInt(Protocol.TYPE_PLAYER_CARD);

		// Requires Version #
		ConnectionBase.sendVersion(getDOS());

		dos.writeInt(userID);
	}

	@Override
	public void promptUpdate(int versionCode) {
		loader.promptUpdate(versionCode);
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

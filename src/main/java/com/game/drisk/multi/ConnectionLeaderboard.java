/*
 * Requests one page of a leaderboard and hands the result to the loader. send asks for 20 entries
 * starting at page × 20. receive first applies the base-class version and ban checks. It then
 * reads an optional entry for the user, the total user count and the loaded entries, in that
 * order.
 */
package com.game.drisk.multi;

import com.game.drisk.ui.tabs.LeaderboardEntry;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class ConnectionLeaderboard extends ConnectionBase {
	public static final int USERS_PER_PAGE = 20;

	private LoaderLeaderboard loader;

	public ConnectionLeaderboard(String server, int port, LoaderLeaderboard loader) {
		super(server, port);

		this.loader = loader;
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

		LeaderboardEntry self = null;
		// A boolean flag precedes the user's own entry; false leaves self null.
		if (dis.readBoolean())
			self = new LeaderboardEntry(dis);
		int totalUsers = dis.readInt();
		int loadedUsers = dis.readInt();
		// A negative count raises an IOException, which run passes to connectionError; zero yields
		// an empty array.
		if (loadedUsers < 0)
			throw new IOException("invalid user count: " + loadedUsers);
		ArrayList<LeaderboardEntry> entries = new ArrayList<LeaderboardEntry>();
		for (int i = 0; i < loadedUsers; i++)
			entries.add(new LeaderboardEntry(dis));
		LeaderboardEntry[] leaders = entries.toArray(new LeaderboardEntry[entries.size()]);

		loader.doneLoading(totalUsers, leaders, self);
	}

	public void send() throws IOException {
		DataOutputStream dos = getDOS();
		dos.writeInt(Protocol.TYPE_LEADERBOARD);
		ConnectionBase.sendVersion(dos);
		dos.writeInt(loader.getDriskID());
		dos.writeInt(loader.getLeaderboardID());
		// For example, page 2 gives start 40 and asks for entries 40 through 59.
		int start = loader.getLeaderboardPage() * USERS_PER_PAGE;
		int amount = USERS_PER_PAGE;
		dos.writeInt(start);
		dos.writeInt(amount);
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

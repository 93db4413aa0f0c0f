/*
 * Holds one leaderboard row. It is built either from given values or from a stream as four ints
 * (leaderboard, rank, score, player id) followed by a name line.
 */
package com.game.drisk.ui.tabs;

import com.game.drisk.multi.MultiUtil;

import java.io.DataInputStream;
import java.io.IOException;

public class LeaderboardEntry {
	public final int leaderboard;
	public final int rank;
	public final int score;
	public final int playerID;
	public final String playerName;

	public LeaderboardEntry(int leaderboard, int rank, int score, int playerID, String playerName) {
		this.leaderboard = leaderboard;
		this.rank = rank;
		this.score = score;
		this.playerID = playerID;
		this.playerName = playerName;
	}

	/**
	 * Reads in the fixed order the sender wrote; a stream that ends early fails with IOException.
	 */
	public LeaderboardEntry(DataInputStream dis) throws IOException {
		leaderboard = dis.readInt();
		rank = dis.readInt();
		score = dis.readInt();
		playerID = dis.readInt();
		playerName = MultiUtil.readLine(dis);
	}

}

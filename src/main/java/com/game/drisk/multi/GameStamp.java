/*
 * Holds a fixed record of a game's ID, its update value and its turn count. It writes that record
 * to a data stream and reads it back in the same order: int, int, short. Static helpers find or
 * remove a stamp by game ID within a list.
 */
package com.game.drisk.multi;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class GameStamp {
	private final int mGameID, mGameUpdated;
	private final short mGameTurnCount;
	
	public GameStamp(int gameID, int gameUpdated, short gameTurnCount) {
		mGameID = gameID;
		mGameUpdated = gameUpdated;
		mGameTurnCount = gameTurnCount;
	}
	
	public int getID() {
		return mGameID;
	}
	
	public int getUpdated() {
		return mGameUpdated;
	}
	
	public short getTurnCount() {
		return mGameTurnCount;
	}
	
	public void writeToStream(DataOutputStream dos) throws IOException {
		dos.writeInt(mGameID);
		dos.writeInt(mGameUpdated);
		dos.writeShort(mGameTurnCount);
	}
	
	/**
	 * Reads the fields in the exact order writeToStream writes them, 10 bytes in all.
	 */
	public static GameStamp createFromStream(DataInputStream dis) throws IOException {
		return new GameStamp(dis.readInt(), dis.readInt(), dis.readShort());
	}
	
	/**
	 * The ID must be present: getGameIndex then returns -1, and ArrayList.remove(-1) throws
	 * IndexOutOfBoundsException.
	 */
	public static void removeStamp(ArrayList<GameStamp> gameStamps, int gameID) {
		gameStamps.remove(getGameIndex(gameStamps, gameID));
	}
	
	/**
	 * A linear scan that returns the first matching position, or -1 for an empty list or no match.
	 */
	public static int getGameIndex(ArrayList<GameStamp> gameStamps, int gameID) {
		for (int i = 0; i < gameStamps.size(); i++) {
			GameStamp stamp = gameStamps.get(i);
			if (stamp.getID() == gameID) {
				return i;
			}
		}
		return -1;
	}
	
	@Override
	public String toString() {
		return "GameStamp [" + mGameID + "] (" + mGameUpdated + ", " + mGameTurnCount + ")";
	}
}

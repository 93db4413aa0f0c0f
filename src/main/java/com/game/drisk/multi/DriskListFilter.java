/*
 * Holds one set of game-list filter settings and carries them to and from a binary stream.
 * setFilter stores the values. writeToStream sends them in a fixed order: three booleans, then the
 * mode and map lists, then two plain ints, then six int lists, each list preceded by its count.
 * readFromStream consumes that same order, so the two methods must change together. The arrays are
 * kept and returned as references, not copies, so callers share them with this object.
 */
package com.game.drisk.multi;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

public class DriskListFilter {
	// Filters
	private boolean password;
	private boolean full;
	private boolean ai;
	private int[] mode;
	private String[] map;
	private int deploymentOwn;
	private int deploymentPlace;
	private int[] fog;
	private int[] supply;
	private int[] cards;
	private int[] combat;
	private int[] turnTime;
	private int[] numPlayers;

	/**
	 * Nothing is checked here; a null array passed in makes a later writeToStream throw
	 * NullPointerException when it reads that array's length.
	 */
	public void setFilter(
			  boolean password,
			  boolean full,
			  boolean ai,
			  int[] mode,
			  String[] map,
			  int deploymentOwn,
			  int deploymentPlace,
			  int[] fog,
			  int[] supply,
			  int[] cards,
			  int[] combat,
			  int[] turnTime,
			  int[] numPlayers)
	{
		this.password = password;
		this.full = full;
		this.ai = ai;
		this.mode = mode;
		this.map = map;
		this.deploymentOwn = deploymentOwn;
		this.deploymentPlace = deploymentPlace;
		this.fog = fog;
		this.supply = supply;
		this.cards = cards;
		this.combat = combat;
		this.turnTime = turnTime;
		this.numPlayers = numPlayers;
	}

	/**
	 * Needs every array field set, by setFilter or readFromStream, before it is called.
	 */
	public void writeToStream(DataOutputStream dos) throws IOException {
		// Boolean values
		dos.writeBoolean(password);
		dos.writeBoolean(full);
		dos.writeBoolean(ai);

		// Service option integers
		dos.writeInt(mode.length);
		dos.write(MultiUtil.arrayIntToByte(mode));

		// Maps
		dos.writeInt(map.length);
		// Each map name is written with MultiUtil.writeLine, and readFromStream reads it back with
		// MultiUtil.readLine, so the two must agree on the format.
		for (String s : map)
			MultiUtil.writeLine(dos, s);

		// Deployment own and place integers
		dos.writeInt(deploymentOwn);
		dos.writeInt(deploymentPlace);

		// Fog
		dos.writeInt(fog.length);
		dos.write(MultiUtil.arrayIntToByte(fog));

		// Supply
		dos.writeInt(supply.length);
		dos.write(MultiUtil.arrayIntToByte(supply));

		// Cards
		dos.writeInt(cards.length);
		dos.write(MultiUtil.arrayIntToByte(cards));

		// Combat
		dos.writeInt(combat.length);
		dos.write(MultiUtil.arrayIntToByte(combat));

		// Turn time
		dos.writeInt(turnTime.length);
		dos.write(MultiUtil.arrayIntToByte(turnTime));

		// Number of players
		dos.writeInt(numPlayers.length);
		dos.write(MultiUtil.arrayIntToByte(numPlayers));
	}

	public void readFromStream(DataInputStream dis) throws IOException {
		// Boolean values
		password = dis.readBoolean();
		full = dis.readBoolean();
		ai = dis.readBoolean();

		// Service options integers
		mode = readIntArray(dis);

		// Maps
		int numMaps = dis.readInt();
		// A negative count is rejected. Zero leaves the loop unrun and yields an empty array.
		if (numMaps < 0)
			throw new IOException("Invalid map count: " + numMaps);

		ArrayList<String> maps = new ArrayList<String>();
		for (int i = 0; i < numMaps; ++i)
			maps.add(MultiUtil.readLine(dis));
		map = maps.toArray(new String[maps.size()]);

		// Deployment own and Place
		deploymentOwn = dis.readInt();
		deploymentPlace = dis.readInt();

		// Fog
		fog = readIntArray(dis);

		// Supply
		supply = readIntArray(dis);

		// Cards
		cards = readIntArray(dis);

		// Combat
		combat = readIntArray(dis);

		// Turn time
		turnTime = readIntArray(dis);

		// numPlayers
		numPlayers = readIntArray(dis);
	}

	/**
	 * Reads a count and then four bytes per int, which MultiUtil turns back into ints.
	 */
	private int[] readIntArray(DataInputStream dis) throws IOException {
		int numInts = dis.readInt();
		int[] result;

		// The upper bound keeps numInts * 4 from overflowing. Integer.MAX_VALUE / 4 is 536870911,
		// and times 4 that is 2147483644, which still fits in an int.
		if (numInts < 0 || numInts > Integer.MAX_VALUE / 4)
			throw new IOException("Invalid array length: " + numInts);

		if (numInts == 0) {
			result = new int[0];
		}
		else {
			byte[] buffer = readBytes(dis, numInts * 4);
			result = MultiUtil.arrayByteToInt(buffer);
		}

		return result;
	}

	/**
	 * Reads in pieces of at most 4096 bytes, so the buffer grows only as data actually arrives and
	 * is not sized up front from a count taken off the stream. For example, a length of 10000 is
	 * read as 4096, 4096 and 1808 bytes. readFully throws EOFException if the stream ends early.
	 */
	private static byte[] readBytes(DataInputStream dis, int length) throws IOException {
		byte[] chunk = new byte[4096];
		ByteArrayOutputStream bos = new ByteArrayOutputStream(Math.min(length, chunk.length));
		int remaining = length;

		while (remaining > 0) {
			int n = Math.min(remaining, chunk.length);
			dis.readFully(chunk, 0, n);
			bos.write(chunk, 0, n);
			remaining -= n;
		}

		return bos.toByteArray();
	}

	public boolean getPassword() {
		return password;
	}

	public boolean getFull() {
		return full;
	}

	public boolean getAI() {
		return ai;
	}

	public int[] getMode() {
		return mode;
	}

	public String[] getMap() {
		return map;
	}

	public int getDeploymentOwn() {
		return deploymentOwn;
	}

	public int getDeploymentPlace() {
		return deploymentPlace;
	}

	public int[] getFog() {
		return fog;
	}

	public int[] getSupply() {
		return supply;
	}

	public int[] getCards() {
		return cards;
	}

	public int[] getCombat() {
		return combat;
	}

	public int[] getTurnTime() {
		return turnTime;
	}

	public int[] getNumPlayers() {
		return numPlayers;
	}

	@Override
	public String toString() {
		// Only some fields are shown here. The first "p" is password and the second is numPlayers.
		return "DriskListFilter[p: " + password + ", f: " + full + " , a: " + ai + ", m: " + Arrays.toString(map) + ", dO: " + deploymentOwn + ", dP: " + deploymentPlace + ", t: " + Arrays.toString(turnTime) + ", p: " + Arrays.toString(numPlayers) + "]";
	}
}

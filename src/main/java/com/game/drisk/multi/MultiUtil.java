/*
 * Static helpers for the multiplayer code: they read player-slot arrays, convert arrays to and
 * from bytes, and read and write strings on data streams. A slot array holds one int per seat.
 * Open seats are PLAYER_SLOT_OPEN, closed seats PLAYER_SLOT_CLOSED and AI seats PLAYER_SLOT_AI,
 * and any value whose magnitude is at least PLAYER_SLOT_PAD is a user ID. A negative entry marks
 * that seat's player as dead. For this reason most slot checks compare Math.abs of an entry. The
 * writers and readers here are built in pairs, writeLine with readLine and writeString with
 * readString, so the two sides must change together.
 */
package com.game.drisk.multi;

import android.graphics.Paint;

import com.game.drisk.Player;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public class MultiUtil {
	
	/**
	 * Shifts the local clock by the gap between two timestamps, for example yours=100, theirs=130
	 * and now()=1000 give 970.
	 */
	public static int updatedAdjust(int yours, int theirs) {
		int diff = theirs - yours;
		return now() - diff;
	}
	
	//static helpers
	public static boolean isUser(int playerID) {
		// The magnitude is checked so that a dead user, stored negated, still counts as a user.
		return Math.abs(playerID) >= Protocol.PLAYER_SLOT_PAD;
	}
	
	public static boolean isDead(int playerID) {
		return playerID < 0;
	}
	
	public static boolean canDeploy(int[] map, boolean doAIFill) {
		
		// With AI fill, no seat may still be open; without it, open seats are allowed. Either way
		// at least two users must be seated.
		return (doAIFill && isFull(map) || !doAIFill) && countUsers(map) > 1;
		
	}
	
	public static int countUsers(int[] map) {
		
		int count = 0;
		for(int i = 0; i < map.length; i++) {
			if(isUser(map[i])) count++;
		}
		
		return count;
	}
	
	public static boolean hasPlayerSlot(int[] map) {
		
		int count = 0;
		for(int i = 0; i < map.length; i++) {
			if(map[i] == Protocol.PLAYER_SLOT_OPEN || isUser(map[i])) count++;
		}
		
		// True only when at least two seats are open or held by users.
		return count > 1;
		
	}
	
	public static boolean isGameOver(int[] map) {
		
		boolean oneLeft = true;
		
		boolean aliveFound = false;
		for(int i = 0; i < map.length; i++) {
			// Only positive entries count, so dead players and open seats (0) are skipped. The
			// loop stops at the second living player.
			if(map[i] > 0 && (Math.abs(map[i]) == Protocol.PLAYER_SLOT_AI || isUser(map[i]))) {
				if(!aliveFound) aliveFound = true;
				else {
					oneLeft = false;
					break;
				}
			}
		}
		
		// Also true for an empty array or when no player is alive.
		return oneLeft;
		
	}
	
	/**
	 * The turn is the position among non-closed seats, so closed seats are skipped when counting.
	 * With {A, closed, B}, turn 1 selects B.
	 */
	public static boolean isTurn(int[] drisks, int turn, int driskID) {
		
		int count = 0;
		boolean isTurn = false;
		for(int i = 0; i < drisks.length; i++) {
			if(Math.abs(drisks[i]) != Protocol.PLAYER_SLOT_CLOSED) {
				if(count == turn) {
					// The raw entry is compared, so a dead (negated) player never matches a
					// positive ID.
					isTurn = driskID == drisks[i];
					break;
				}
				
				count++;
			}
		}
		
		return isTurn;
		
	}
	
	public static String trimString(String name, int maxWidth, Paint fontPaint) {
		int pos = name.length() - 3;
		// Each pass drops one more character before the "...". For "Alexander", the first pass
		// gives "Alexan..." and the next gives "Alexa...", until the text fits maxWidth.
		while(fontPaint.measureText(name) > maxWidth) {
			name = name.substring(0, pos) + "...";
			pos--;
		}
		
		return name;
		
	}
	
	public static String join(String[] s, String glue)
	{
	  int k = s.length;
	  if (k == 0)
	    return "";
	  StringBuilder out = new StringBuilder();
	  out.append(s[0]);
	  for (int x=1; x < k; ++x)
	    out.append(glue).append(s[x]);
	  return out.toString();
	}
	
	public static int connectedUserCount(byte[] connectionStatus) {
		
		int ccount = 0;
		for(int i = 0; i < connectionStatus.length; i++) {
			if(connectionStatus[i] != Protocol.PLAYER_STATUS_GONE) ccount++;
		}
		
		return ccount;
		
	}
	
	public static String getPlayerName(int[] players, int playerID, String[] names) {
		
		int nameIndex = 0;
		// The names array lists only user seats in seat order, so nameIndex counts the users
		// before the matching seat.
		for(int i = 0; i < players.length; i++) {
			if(Math.abs(players[i]) == playerID) {
				return names[nameIndex];
			}
			if(isUser(players[i])) nameIndex++;
		}
		
		// Returns null when no seat matches the ID.
		return null;
		
	}
	
	public static String getPlayerName(int[] players, int playerID, ArrayList<String> names) {
		
		for(int i = 0; i < players.length; i++) {
			if(Math.abs(players[i]) == playerID) {
				// Here the list is indexed by seat position, not by user count.
				return names.get(i);
			}
		}
		
		return null;
		
	}
	
	public static void writeLine(DataOutputStream dos, String s) throws IOException {
		
		// writeBytes keeps only the low byte of each char. The newline is the terminator that
		// readLine stops on.
		dos.writeBytes(s+'\n');
		
	}
	
	/** Writes the string as readString reads it: its length in bytes, then its UTF-8 bytes. */
	public static void writeString(DataOutputStream dos, String s) throws IOException {
		byte[] bytes = s.getBytes("UTF-8");
		dos.writeInt(bytes.length);
		dos.write(bytes);
	}
	
	public static int linearSearch(String[] haystack, String needle) {
		
		int index = -1;
		for(int i = 0; i < haystack.length; i++) {
			if(haystack[i].equals(needle)) {
				index = i;
				break;
			}
		}
		
		return index;
		
	}
	
	public static int linearSearch(GameState[] haystack, int needle) {
		
		int index = -1;
		for(int i = 0; i < haystack.length; i++) {
			if(haystack[i].getGameID() == needle) {
				index = i;
				break;
			}
		}
		
		return index;
		
	}
	
	public static int linearSearch(int[] haystack, int needle) {
		
		return linearSearch(haystack, needle, false);
		
	}
	
	public static int linearSearch(int[] haystack, int needle, boolean absHaystack) {
		
		int index = -1;
		for(int i = 0; i < haystack.length; i++) {
			// With absHaystack, an entry of either sign matches. An exact match counts in both
			// modes.
			if((absHaystack && Math.abs(haystack[i]) == needle) || haystack[i] == needle) {
				index = i;
				break;
			}
		}
		
		return index;
		
	}
	
	public static int linearSearch(char[] haystack, char needle) {
		
		int index = -1;
		for(int i = 0; i < haystack.length; i++) {
			if(haystack[i] == needle) {
				index = i;
				break;
			}
		}
		
		return index;
		
	}
	
	public static String readString(DataInputStream dis) throws IOException {
		int size = dis.readInt();
		// A negative length cannot come from writeString, so it is rejected before any buffer is
		// sized from it.
		if(size < 0) throw new IOException("Invalid string length: " + size);
		// Buffers start at no more than 8192 bytes, so a large length read from the stream does
		// not force one large allocation up front.
		ByteArrayOutputStream buffer = new ByteArrayOutputStream(Math.min(size, 8192));
		byte chunk[] = new byte[Math.min(size, 8192)];
		int remaining = size;
		while(remaining > 0) {
			int n = Math.min(remaining, chunk.length);
			// readFully throws EOFException if the stream ends before the stated length.
			dis.readFully(chunk, 0, n);
			buffer.write(chunk, 0, n);
			remaining -= n;
		}
		return new String(buffer.toByteArray());
	}
	
	public static String readLine(DataInputStream dis) throws IOException {
		
		StringBuffer sb = new StringBuffer();
		
		byte b = dis.readByte();
		// Reads until byte 10, the newline written by writeLine. Each byte becomes one char, and
		// EOFException is thrown if the stream ends first.
		while(b != 10) {
			sb.append((char)b);
			
			b = dis.readByte();
		}
		
		return sb.toString();
		
	}
	
	
	//General
	
	public static int now() {
		// Seconds since the epoch, narrowed to int.
		return (int)(System.currentTimeMillis()/1000);
	}
	
	
	//Array Helpers
	
	public static int[] copyOf(int[] original) {
		
		int[] copy;
		if(original == null) copy = null;
		else {
			copy = new int[original.length];
			
			System.arraycopy(original, 0, copy, 0, original.length);
		}
		
		return copy;
		
	}
	
	public static String[] copyOf(String[] original) {
		
		String[] copy;
		if(original == null) copy = null;
		else {
			copy = new String[original.length];
			
			System.arraycopy(original, 0, copy, 0, original.length);
		}
		
		return copy;
		
	}
	
	public static int arraySummate(int[] array) {
		
		int count = 0;
		for(int i = 0; i < array.length; i++) {
			count += array[i];
		}
		
		return count;
		
	}
	
	public static int[] arrayStringToInt(String[] stringArray) {
		
		int[] numberArray = new int[stringArray.length];
		for(int i = 0; i < numberArray.length; i++) {
			numberArray[i] = Integer.parseInt(stringArray[i]);
		}
		
		return numberArray;
		
	}
	
	public static String[] arrayIntToString(int[] numberArray) {
		
		String[] stringArray = new String[numberArray.length];
		for(int i = 0; i < numberArray.length; i++) {
			stringArray[i] = Integer.toString(numberArray[i]);
		}
		
		return stringArray;
		
	}
	
	public static int[] arrayByteToInt(byte[] byteArray) {
		
		int[] intArray = new int[byteArray.length / 4];
		// Expects a length that is a multiple of 4, one big-endian int per 4 bytes.
		for(int i = 0, j = 0; i < byteArray.length; i = i + 4) {
			intArray[j++] = byteArrayToInt(byteArray, i);
		}
		
		return intArray;
		
	}
	
	public static final int byteArrayToInt(byte[] value, int index) {
	    // The first byte is left unmasked because shifting it by 24 pushes its sign bits out. For
	    // example, 00 00 01 02 gives 258.
	    return (value[index] << 24) + ((value[index + 1] & 0xFF) << 16) + ((value[ index + 2] & 0xFF) << 8) + (value[index + 3] & 0xFF);
	}
	
	public static byte[] arrayIntToByte(int[] data) {
		
		byte[] newArray = new byte[data.length * 4];
		byte[] byteArray;
		for(int i = 0; i < data.length; i++) {
			
			// ByteBuffer is big-endian by default, which matches the order byteArrayToInt reads.
			byteArray = ByteBuffer.allocate(4).putInt(data[i]).array();
			System.arraycopy(byteArray, 0, newArray, i * 4, 4);
			
		}
		
		return newArray;
		
	}
	
	public static byte[] arrayShortToByte(short[] data) {
		
		byte[] newArray = new byte[data.length * 2];
		byte[] byteArray;
		for(int i = 0; i < data.length; i++) {
			
			byteArray = ByteBuffer.allocate(2).putShort(data[i]).array();
			System.arraycopy(byteArray, 0, newArray, i * 2, 2);
			
		}
		
		return newArray;
		
	}
	
	public static short[] arrayByteToShort(byte[] byteArray) {
		
		short[] shortArray = new short[byteArray.length / 2];
		for(int i = 0, j = 0; i < byteArray.length; i = i + 2) {
			// Big-endian, the reverse of arrayShortToByte. For example, 01 02 gives 258.
			shortArray[j++] = (short)(((byteArray[i] & 0xFF) << 8) + (byteArray[i + 1] & 0xFF));
		}
		
		return shortArray;
		
	}
	
	public static short[] arrayIntToShortCast(int[] intMap) {
		
		short[] newArray = new short[intMap.length];
		for(int i = 0; i < intMap.length; i++) {
			// Narrowing keeps only the low 16 bits of each value.
			newArray[i] = (short)intMap[i];
		}
		
		return newArray;
		
	}
	
	public static byte[] arrayIntToByteCast(int[] intMap) {
		
		byte[] newArray = new byte[intMap.length];
		for(int i = 0; i < intMap.length; i++) {
			// Narrowing keeps only the low 8 bits, so 200 becomes -56.
			newArray[i] = (byte)intMap[i];
		}
		
		return newArray;
		
	}
	
	public static int[] arrayByteToIntCast(byte[] byteMap) {
		
		int[] newArray = new int[byteMap.length];
		for(int i = 0; i < byteMap.length; i++) {
			// Widening sign-extends, so -56 stays -56 and is not restored to 200.
			newArray[i] = byteMap[i];
		}
		
		return newArray;
		
	}
	
	public static int[] arrayShortToIntCast(short[] shortMap) {
		
		int[] newArray = new int[shortMap.length];
		for(int i = 0; i < shortMap.length; i++) {
			newArray[i] = shortMap[i];
		}
		
		return newArray;
		
	}
	
	//Player slot helpers
	
	public static int[] closeOpenSlots(int[] players) {
		
		// open slots (0) become closed slots (2)
		for(int i = 0; i < players.length; i++) {
			if(players[i] == Protocol.PLAYER_SLOT_OPEN) players[i] = Protocol.PLAYER_SLOT_CLOSED;
		}
		
		// The array is changed in place, and the same array is returned.
		return players;
		
	}
	
	public static int[] buildMapPlayer(int[] players) {
		
		int[] player = new int[players.length];
		for(int i = 0; i < players.length; i++) {
			switch(Math.abs(players[i])) {
				case Protocol.PLAYER_SLOT_OPEN:
					player[i] = Player.PLAYER_OUT;
					break;
				case Protocol.PLAYER_SLOT_AI:
					player[i] = Player.PLAYER_AI;
					break;
				case Protocol.PLAYER_SLOT_CLOSED:
					player[i] = Player.PLAYER_OUT;
					break;
				// Any other value is a user ID. A dead user, stored negated, is still marked
				// PLAYER_IN because of the abs.
				default:
					player[i] = Player.PLAYER_IN;
			}
		}
		
		return player;
		
	}
	
	public static String[] buildMapCards(int[] players, byte[] cards) {
		
		ArrayList<String> countryCards = new ArrayList<String>(players.length);
		int pos = 0;
		String cardString;
		for(int i : players) {
			// Closed seats produce no string, but pos still moves past their three bytes. The
			// cards array therefore holds three counts for every seat, and the result has one
			// entry per non-closed seat.
			if(Math.abs(i) != Protocol.PLAYER_SLOT_CLOSED) {
				cardString = buildCards(cards[pos], cards[pos + 1], cards[pos + 2]);
				
				countryCards.add(cardString);
			}
			
			pos = pos + 3;
		}
		
		return countryCards.toArray(new String[countryCards.size()]);
		
	}
	
	private static String buildCards(int one, int two, int wild) {
		
		StringBuffer cardString = new StringBuffer();
		
		if(one > 0) cardString.append(buildCard(0, one));
		if(two > 0) cardString.append(buildCard(1, two));
		if(wild > 0) cardString.append(buildCard(2, wild));
		
		String result = cardString.toString();
		// Removes the trailing colon. For example, one=2, two=0, wild=1 builds "0:0:2:", which
		// becomes "0:0:2".
		if(result.length() > 0) result = result.substring(0, result.length() - 1);
		
		return result;
		
	}
	
	private static String buildCard(int type, int place) {
		
		StringBuffer cardString = new StringBuffer();
		
		for(int i = 0; i < place; i++) {
			cardString.append(type+":");
		}
		
		return cardString.toString();
		
	}
	
	public static String capitalize(String string) {
		
		// The string must have at least one character, or substring(0, 1) throws.
		return string.substring(0, 1).toUpperCase()+string.substring(1).toLowerCase();
		
	}
	
	public static int getWinnerIndex(int[] players) {
		
		int winner = -1;
		for(int i = 0; i < players.length; i++) {
			// The first living seat wins. Open seats (0) and negated dead players are excluded,
			// and -1 is returned if none qualifies.
			if(players[i] > 0 && Math.abs(players[i]) != Protocol.PLAYER_SLOT_CLOSED) {
				winner = i;
				break;
			}
		}
		
		return winner;
		
	}
	
	public static int getPlayerTurn(int[] players, int lastIndex) {
		
		int firstOpen = 0;
		// Turns a seat index into a turn number by counting the non-closed seats before it, the
		// same count isTurn walks. With {A, closed, B}, lastIndex 2 gives 1.
		for(int i = 0; i < lastIndex; i++) {
			if(Math.abs(players[i]) != Protocol.PLAYER_SLOT_CLOSED) firstOpen++;
		}
		
		return firstOpen;
		
	}
	
	public static boolean isFull(int[] map) {
		
		boolean full = true;
		for(int i = 0; i < map.length; i++) {
			// An empty array counts as full.
			if(map[i] == Protocol.PLAYER_SLOT_OPEN) {
				full = false;
				break;
			}
		}
		
		return full;
		
	}
	
	public static int humansRemaining(int[] players) {
		
		int count = 0;
		for(int i = 0; i < players.length; i++) {
			// Living users only: the magnitude shows a user ID and the sign shows the player is
			// not dead.
			if(isUser(players[i]) && !isDead(players[i])) {
				count++;
			}
		}
		
		return count;
		
	}
	
}

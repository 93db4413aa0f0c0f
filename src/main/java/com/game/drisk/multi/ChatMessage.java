/*
 * Holds one chat message and moves it over a data stream: send writes the fields a sender sets,
 * while read parses a longer record that starts with a message ID and ends with two timing ints.
 */
package com.game.drisk.multi;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ChatMessage {
	private int gameID, sourceID, targetID, messageID, messageTime, serverTime;
	private String sourceName, message;

	public ChatMessage() {
		sourceName = "";
	}

	public void send(DataOutputStream dos) throws IOException {
		dos.writeInt(gameID);
		dos.writeInt(sourceID);
		MultiUtil.writeLine(dos, sourceName);
		dos.writeInt(targetID);
		MultiUtil.writeLine(dos, message);
	}

	/**
	 * Field order must match the incoming record exactly; a missing or extra int shifts every
	 * later field.
	 */
	public void read(DataInputStream dis) throws IOException {
		messageID = dis.readInt();
		gameID = dis.readInt();
		sourceID = dis.readInt();
		sourceName = MultiUtil.readLine(dis);
		targetID = dis.readInt();
		message = MultiUtil.readLine(dis);
		messageTime = dis.readInt();
		// Keeps the raw received time before messageTime is replaced by MultiUtil.updatedAdjust of
		// it and the next int, so both values stay available.
		serverTime = messageTime;
		messageTime = MultiUtil.updatedAdjust(messageTime, dis.readInt());
	}

	public void setGameID(int gid) {
		gameID = gid;
	}

	public int getGameID() {
		return gameID;
	}

	public int getSourceID() {
		return sourceID;
	}

	public String getSourceName() {
		return sourceName;
	}

	public int getTargetID() {
		return targetID;
	}

	public int getMessageID() {
		return messageID;
	}

	public String getMessage() {
		return message;
	}

	public int getMessageTime() {
		return messageTime;
	}

	public int getServerTime() {
		return serverTime;
	}

	public void setSourceID(int sid) {
		// Stores the magnitude, so -5 and 5 both give 5.
		sourceID = Math.abs(sid);
	}

	public void setSourceName(String name) {
		sourceName = name;
	}

	public void setTargetID(int tid) {
		targetID = tid;
	}

	public void setMessage(String msg) {
		message = msg;
	}

	public String toString() {
		return "ChatMessage[g: " + gameID + ", s: " + sourceID + ", t: " + targetID + ", \"" + message + "\"]";
	}
}

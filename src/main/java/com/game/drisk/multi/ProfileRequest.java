/*
 * Holds a profile request (user ID, mode, text) and moves it over data streams; the stream
 * constructor reads two ints and then a MultiUtil string, and send writes the same fields in that
 * order.
 */
package com.game.drisk.multi;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ProfileRequest {
	private final int mUserID;
	private final int mRequestMode;
	private final String mData;
	
	public ProfileRequest(int userID, int requestMode, String data) {
		mUserID = userID;
		mRequestMode = requestMode;
		mData = data;
	}
	
	public ProfileRequest(DataInputStream dis) throws IOException {
		mUserID = dis.readInt();
		mRequestMode = dis.readInt();
		mData = MultiUtil.readString(dis);
	}
	
	public void send(DataOutputStream dos) throws IOException {
		dos.writeInt(mUserID);
		dos.writeInt(mRequestMode);
		// The text gets its char count as a prefix, and writeBytes then emits one byte per char,
		// dropping each high byte; a null mData throws NullPointerException here.
		dos.writeInt(mData.length());
		dos.writeBytes(mData);
	}
	
	public int getUserID() {
		return mUserID;
	}
	
	public int getRequestMode() {
		return mRequestMode;
	}
	
	public String getData() {
		return mData;
	}
}

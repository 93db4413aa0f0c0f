/*
 * Holds one friendship record between two users: a user side, a friend side and a status. It can
 * be built from a binary stream, from a database cursor row or from plain values, and send writes
 * it back in the same field order the stream constructor reads. getSortOrder only means something
 * after calculateSortOrder has been called with the viewer's own ID; before that it is 0, the same
 * as SORT_ORDER_INVITE. equals matches a record against its mirror, with user and friend swapped
 * and the same status.
 */
package com.game.drisk.account;

import android.database.Cursor;

import com.game.drisk.multi.MultiUtil;
import com.game.drisk.multi.Protocol;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class Friendship {
	
	public static final int SORT_ORDER_INVITE = 0;
	public static final int SORT_ORDER_FRIEND = 1;
	public static final int SORT_ORDER_SENT = 2;
	public static final int SORT_ORDER_BLOCKED = 3;

	private int mUserID;
	private String mUserName;
	
	private int mFriendID;
	private String mFriendName;
	
	private int mStatus;
	
	private int mSortOrder;
	
	
	
	/**
	 * Reads the five fields in exactly the order send writes them, so reordering one side breaks
	 * the other.
	 */
	public Friendship(DataInputStream dis) throws IOException {
		
		mUserID = dis.readInt();
		mUserName = MultiUtil.readString(dis);
		
		mFriendID = dis.readInt();
		mFriendName = MultiUtil.readString(dis);
		
		mStatus = dis.readInt();
		
	}
	
	/**
	 * Create from a Friendship view from database
	 * @param cursor the cursor positioned at a friendship row
	 */
	public Friendship(Cursor cursor) {

		// Column names come from the friendship view; the sort order column is not read here and
		// stays 0 until calculateSortOrder runs.
		mUserID = cursor.getInt(cursor.getColumnIndex("userID"));
		mUserName = cursor.getString(cursor.getColumnIndex("userName"));
		
		mFriendID = cursor.getInt(cursor.getColumnIndex("friendID"));
		mFriendName = cursor.getString(cursor.getColumnIndex("friendName"));
		
		mStatus = cursor.getInt(cursor.getColumnIndex("status"));
		
	}
	
	public Friendship(int userID, String userName, int friendID, String friendName, int status) {
		mUserID = userID;
		mUserName = userName;
		mFriendID = friendID;
		mFriendName = friendName;
		mStatus = status;
	}
	

	public void send(DataOutputStream dos) throws IOException {
		
		dos.writeInt(mUserID);
		MultiUtil.writeString(dos, mUserName);
		
		dos.writeInt(mFriendID);
		MultiUtil.writeString(dos, mFriendName);
		
		dos.writeInt(mStatus);
		
	}
	
	public String toString() {
		return "Friendship[" + mUserID + ": " + mUserName + ", " + mFriendID + ": " + mFriendName + ", " + mStatus + "]";
	}
	
	public int getUserID() {
		return mUserID;
	}

	public String getUserName() {
		return mUserName;
	}

	public int getFriendID() {
		return mFriendID;
	}

	public String getFriendName() {
		return mFriendName;
	}

	public int getStatus() {
		return mStatus;
	}
	
	/**
	 * Returns the friend side when the given ID is the user side, and the user side in every other
	 * case, including when the ID matches neither. Example: user 5, friend 9; getOtherID(5) gives
	 * 9, getOtherID(9) gives 5 and getOtherID(7) gives 5.
	 */
	public int getOtherID(int ourUserID) {
		return (mUserID == ourUserID ? mFriendID : mUserID);
	}
	
	public String getOtherName(int ourUserID) {
		return (mUserID == ourUserID ? mFriendName : mUserName);
	}
	
	public void calculateSortOrder(int selfUserID) {

		mSortOrder = calculateSort(selfUserID);
		
	}
	
	/**
	 * Only an invited row where the viewer is the friend side counts as an invite. Accepted,
	 * invited and blocked rows where the viewer is the user side become friend, sent and blocked.
	 * Any other mix gives -1, such as an accepted row where the viewer is the friend side.
	 */
	private int calculateSort(int selfUserID) {
		int ret;
		if (mFriendID == selfUserID && mStatus == Protocol.FRIEND_STATUS_INVITED) {
			//Invited - 0
			//	Friendship.friendID = own userID
			//	Friendship.status=0
			ret = SORT_ORDER_INVITE;
		} else if (mUserID == selfUserID && mStatus == Protocol.FRIEND_STATUS_ACCEPTED) {
			//Acknowledged - 1
			//	Friendship.userID = own userID
			//	Friendship.status=1
			ret = SORT_ORDER_FRIEND;
		} else if (mUserID == selfUserID && mStatus == Protocol.FRIEND_STATUS_INVITED) {
			//Sent - 2
			//	Friendship.userID = own userID
			//	Friendship.status=0
			ret = SORT_ORDER_SENT;
		} else if (mUserID == selfUserID && mStatus == Protocol.FRIEND_STATUS_BLOCKED) {
			//Blocked - 3
			//	Friendship.userID = own userID
			//	Friendship.status=2
			ret = SORT_ORDER_BLOCKED;
		} else {
			ret = -1;
		}
		
		return ret;
	}
	
	public int getSortOrder() {
		return mSortOrder;
	}
	
	/**
	 * Two records are equal when one is the mirror of the other. Example: (user 5, friend 9,
	 * status 1) equals (user 9, friend 5, status 1). parseFriendships relies on this to drop the
	 * mirrored duplicate of a pair.
	 */
	public boolean equals(Object other) {
		boolean ret = false;
		if(other != null) {
			if(other == this) {
				ret = true;
			} else if(other instanceof Friendship) {
				Friendship otherF = (Friendship) other;
				if(this.mFriendID == otherF.getUserID() && this.mUserID == otherF.getFriendID() && this.mStatus == otherF.getStatus()) {
					ret = true;
				}
			}
		}
		return ret;
	}
	
}

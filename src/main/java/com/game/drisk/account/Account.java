package com.game.drisk.account;

import com.game.drisk.multi.Protocol;

/**
 * Stores all local account information. User information
 * can be stored locally. Password information should
 * be encrypted.
 */
public class Account {
	// ScoreLoop key, currently empty
	private final String scoreloopKey = "";
	
	// our unique ID for an account
	private int driskID;
	
	// user-defined identification for an account
	private String userName;
	
	// 1 = user/pass auth, 2 = Google auth
	private int mMode;
	
	// place to store auth credentials
	private final String userEmail;
	private final String userPassword;
	
	// messaging registration ID and type
	private final String messagingID;
	private final int messagingType;
	
	/**
	 * Used for an account the server already knows: no password is kept and the messaging type is
	 * always none.
	 */
	public Account(int id, int mode, String username, String email) {
		driskID = id;
		userName = username;
		mMode = mode;
		userEmail = email;
		userPassword = null;
		messagingID = null;
		messagingType = Protocol.MESSAGING_ID_TYPE_NONE;
	}
	
	/**
	 * Used to build a login or register request; driskID stays 0 until setDriskID stores the
	 * server's value.
	 */
	public Account(int mode, String email, String password, String username, int messagingType, String messagingID) {
		mMode = mode;
		userEmail = email;
		userPassword = password;
		userName = username;
		this.messagingType = messagingType;
		this.messagingID = messagingID;
	}
	
	// server can reset driskID and username
	public void setDriskID(int id, String serverUserName) {
		// The server's user name replaces whatever name was sent in the request.
		driskID = id;
		setUsername(serverUserName);
	}
	
	public void setUsername(String serverUserName) {
		userName = serverUserName;
	}
	
	public int getID() {
		// debug override; 0 falls back to the real ID
		int debugID = 0;
		if (debugID != 0) {
			return debugID;
		}
		
		// Returns 0 for an account built with the request constructor until setDriskID has run.
		return driskID;
	}
	
	public int getMode() {
		return mMode;
	}
	
	public void setMode(int mode) {
		 mMode = mode;
	}
	
	public String getEmail() {
		return userEmail;
	}
	
	public String getUsername() {
		return userName;
	}
	
	public String getPassword() {
		return userPassword;
	}
	
	/**
	 * Returns the ScoreLoop key.
	 */
	public String getScoreloop() {
		return scoreloopKey;
	}
	
	public int getMessagingType() {
		return messagingType;
	}
	
	public String getMessagingID() {
		return messagingID;
	}
	
	@Override
	public String toString() {
		// Email and password are left out of the text on purpose of keeping it short; only ID and
		// name appear.
		return "Account[id: " + driskID + ", name: " + userName + "]";
	}
}

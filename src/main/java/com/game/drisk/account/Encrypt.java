package com.game.drisk.account;

import java.security.MessageDigest;

public class Encrypt {
	/**
	 * One-way hash of the text: SHA-256 as lower case hex, so the result is plain ASCII
	 */
	public static String encrypt(String plain) throws Exception {
		byte[] hash = MessageDigest.getInstance("SHA-256").digest(plain.getBytes("UTF-8"));
		StringBuilder hex = new StringBuilder();
		for (byte b : hash) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}
}

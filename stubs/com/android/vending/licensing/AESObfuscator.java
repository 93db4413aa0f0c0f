// Stand-in for the Google Play licensing library (LVL), which can't be had here.
package com.android.vending.licensing;

public class AESObfuscator {
	public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
	}
}

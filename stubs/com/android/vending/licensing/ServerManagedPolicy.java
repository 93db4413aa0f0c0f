// Stand-in for the Google Play licensing library (LVL), which can't be had here.
package com.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy {
	/**
	 * Ignores both arguments, unlike the LVL policy, which keeps its license state through them.
	 */
	public ServerManagedPolicy(Context context, AESObfuscator obfuscator) {
	}
}

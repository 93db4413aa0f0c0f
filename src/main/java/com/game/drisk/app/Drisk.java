/*
 * init marks the free version when the package name equals the free package name, and
 * isFreeVersion is false until init runs.
 */
package com.game.drisk.app;

import android.content.Context;
import android.graphics.Typeface;

public class Drisk {
	private static final String FREE_PACKAGE = "com.game.drisk.free";
	public static Typeface FONT = Typeface.DEFAULT;
	private static boolean free;

	static void init(Context context) {
		free = FREE_PACKAGE.equals(context.getPackageName());
	}

	public static boolean isFreeVersion() {
		return free;
	}
}

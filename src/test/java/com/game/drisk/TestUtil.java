package com.game.drisk;

import java.util.ArrayList;

import android.app.Activity;
import android.view.View;

import com.game.drisk.server.DriskServer;

public class TestUtil {
	/** Clicks the first view of the activity's screen that shows the text. */
	public static void click(Activity activity, String text) {
		ArrayList<View> found = new ArrayList<View>();
		activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		found.get(0).performClick();
	}

	/** Starts the stand-in server on loopback (DRISK_TEST_HOST, else 127.0.0.1) and points the app at it. */
	public static DriskServer startServer() throws Exception {
		String host = System.getenv("DRISK_TEST_HOST") == null ? "127.0.0.1" : System.getenv("DRISK_TEST_HOST");
		System.setProperty("drisk.server", host);
		return DriskServer.start(host);
	}
}

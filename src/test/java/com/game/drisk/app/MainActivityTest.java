package com.game.drisk.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import android.content.Intent;
import android.view.View;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Test
	public void buttonsOpenTheirScreens() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		String[][] targets = { { "Local game", LocalActivity.class.getName() },
				{ "Online", MainOnlineActivity.class.getName() }, { "Help", HelpActivity.class.getName() },
				{ "Tutorial", GameActivity.class.getName() } };
		for (String[] target : targets) {
			click(main, target[0]);
			Intent started = Shadows.shadowOf(main).getNextStartedActivity();
			assertEquals(target[1], started.getComponent().getClassName());
		}
		for (String link : new String[] { "Facebook", "Translate", "More games" }) {
			click(main, link);
			Intent started = Shadows.shadowOf(main).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, started.getAction());
			assertTrue(started.getData().isAbsolute());
		}
	}

	static void click(android.app.Activity activity, String text) {
		ArrayList<View> found = new ArrayList<View>();
		activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		found.get(0).performClick();
	}
}

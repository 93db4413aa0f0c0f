package com.game.drisk.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import android.content.Intent;

import com.game.drisk.TestUtil;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Test
	public void buttonsOpenTheirScreens() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		String[][] targets = { { "Local game", LocalActivity.class.getName() },
				{ "Online", MainOnlineActivity.class.getName() }, { "Help", HelpActivity.class.getName() },
				{ "Tutorial", GameActivity.class.getName() } };
		for (String[] target : targets) {
			TestUtil.click(main, target[0]);
			Intent started = Shadows.shadowOf(main).getNextStartedActivity();
			assertEquals(target[1], started.getComponent().getClassName());
		}
		for (String link : new String[] { "Facebook", "Translate", "More games" }) {
			TestUtil.click(main, link);
			Intent started = Shadows.shadowOf(main).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, started.getAction());
			assertTrue(started.getData().isAbsolute());
		}
	}
}

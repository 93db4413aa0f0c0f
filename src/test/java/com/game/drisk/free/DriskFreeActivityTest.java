/*
 * Robolectric test that the free edition's launcher starts the main menu activity and finishes
 * itself, and that a second instance built from the launcher's saved state finishes without
 * starting the menu again.
 */
package com.game.drisk.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import android.content.Intent;
import android.os.Bundle;

import com.game.drisk.app.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class DriskFreeActivityTest {
	@Test
	public void freeLauncherForwardsToTheMainMenuOnce() {
		ActivityController<DriskFreeActivity> launcher = Robolectric.buildActivity(DriskFreeActivity.class).setup();
		Intent started = Shadows.shadowOf(launcher.get()).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
		assertTrue(launcher.get().isFinishing());

		// re-created from its saved state it only finishes
		Bundle state = new Bundle();
		// The bundle filled here is handed to onCreate of the next instance through setup(state),
		// which is the only thing that sets the second launch apart from the first.
		launcher.saveInstanceState(state);
		DriskFreeActivity again = Robolectric.buildActivity(DriskFreeActivity.class).setup(state).get();
		assertNull(Shadows.shadowOf(again).getNextStartedActivity());
		assertTrue(again.isFinishing());
	}
}

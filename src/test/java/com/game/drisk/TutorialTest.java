package com.game.drisk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.game.drisk.app.GameActivity;
import com.game.drisk.app.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class TutorialTest {
	@Test
	public void tutorialRestartsAndRunsToCompletion() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		TestUtil.click(main, "Tutorial");
		Intent intent = Shadows.shadowOf(main).getNextStartedActivity();
		ActivityController<GameActivity> screen = Robolectric.buildActivity(GameActivity.class, intent).setup();
		GameActivity game = screen.get();
		Tutorial first = runningTutorial(game, null);
		assertTrue(game.isTutorial());

		// the tutorial menu's restart, while the tutorial cycles the troop button, starts a new tutorial game
		troopCycleStep(game, first);
		// Idling after the menu key lets the menu show before the restart view is touched.
		game.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		ShadowLooper.idleMainLooper();
		endsSoon(first, () -> game.findViewById(R.id.refresh).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0)));
		Tutorial second = runningTutorial(game, first);
		assertFalse(first.isTutorialing());

		// walk through every step; interrupting skips the thread's sleeps
		long end = System.currentTimeMillis() + 60000;
		// At most 60 s; if the tutorial has not finished by then, the asserts below fail.
		while (game.isTutorial() && second.isAlive() && System.currentTimeMillis() < end) {
			frame(game);
			// Each interrupt cuts short the tutorial's current sleep, so its steps pass at test
			// speed.
			second.interrupt();
			Thread.sleep(1);
		}
		// The join has a limit, so a hung thread fails the asserts instead of hanging the run.
		second.join(1000);
		ShadowLooper.idleMainLooper();
		assertFalse(game.isTutorial());
		int[] steps = { R.string.tutorial_zoompan_reset, R.string.tutorial_cards_2, R.string.tutorial_reinforce_done,
				R.string.tutorial_attack_done, R.string.tutorial_fortify_done, R.string.tutorial_complete };
		for (int step : steps) {
			assertTrue(ShadowToast.showedToast(game.getString(step)));
		}
		// Completion must be the last toast shown, not merely one of those shown.
		assertEquals(game.getString(R.string.tutorial_complete), ShadowToast.getTextOfLatestToast());
		assertEquals(Game.STAGE_REINFORCE, game.getGame().getStage());
		assertEquals(1, game.getGame().getCurrentPlayer().getId());

		// leaving the screen at that step ends its tutorial
		screen.pause().stop().destroy();
		ActivityController<GameActivity> again = Robolectric.buildActivity(GameActivity.class, intent).setup();
		Tutorial third = runningTutorial(again.get(), second);
		troopCycleStep(again.get(), third);
		endsSoon(third, () -> again.pause().stop().destroy());
	}

	/** Runs the step (a restart, leaving): its tutorial ends within 10 s, else a watchdog lets it past the troop cycle and the test fails. */
	private static void endsSoon(Tutorial tutorial, Runnable step) throws InterruptedException {
		AtomicBoolean stuck = new AtomicBoolean();
		Thread watchdog = new Thread(() -> {
			try {
				tutorial.join(10000);
			} catch (InterruptedException e) {
			}
			if (tutorial.isAlive()) {
				stuck.set(true);
				// Setting the cycle to 0 lets a stuck thread finish, so it does not keep running
				// after the failure.
				SettingsManager.putTroopCycle(0);
			}
		});
		watchdog.start();
		step.run();
		// Joining the watchdog makes stuck final before it is read, at most about 10 s after the
		// step.
		watchdog.join();
		assertFalse(stuck.get());
	}

	/** Walks the tutorial to its troop cycle step, the cycle not yet back at 0, within 60 s. */
	private static void troopCycleStep(GameActivity game, Tutorial tutorial) throws InterruptedException {
		long end = System.currentTimeMillis() + 60000;
		// The toast alone is not enough: the loop also waits until the troop cycle is away from 0.
		while (!ShadowToast.showedToast(game.getString(R.string.tutorial_reinforce_cycle)) || SettingsManager.troopCycle() == 0) {
			if (System.currentTimeMillis() > end) {
				fail("the tutorial did not reach its troop cycle step");
			}
			frame(game);
			tutorial.interrupt();
			Thread.sleep(1);
		}
	}

	/** Runs the UI thread and draws, as a device does, until a tutorial other than the given one runs on the loaded screen. */
	private static Tutorial runningTutorial(GameActivity game, Tutorial other) throws InterruptedException {
		long end = System.currentTimeMillis() + 60000;
		while (System.currentTimeMillis() < end) {
			frame(game);
			for (Thread t : Thread.getAllStackTraces().keySet()) {
				// The thread is found among all live threads; the previous tutorial is excluded
				// because it may still be alive while it ends.
				if (t instanceof Tutorial && t != other && ((Tutorial) t).isTutorialing()
						&& game.findViewById(R.id.gameLoadingContainer).getVisibility() == View.GONE) {
					return (Tutorial) t;
				}
			}
			Thread.sleep(10);
		}
		fail("no tutorial started");
		// Unreachable, since fail throws; it is only here to satisfy the compiler.
		return null;
	}

	private static void frame(GameActivity game) {
		ShadowLooper.idleMainLooper();
		// No draw until a board exists and asks for a frame.
		if (game.getGameLayout() == null || !game.getGameLayout().isDrawing()) {
			return;
		}
		View root = game.getWindow().getDecorView();
		root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
	}
}

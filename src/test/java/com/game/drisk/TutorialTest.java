package com.game.drisk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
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
		GameActivity game = Robolectric.buildActivity(GameActivity.class, intent).setup().get();
		Tutorial first = runningTutorial(game, null);
		assertTrue(game.isTutorial());

		// the tutorial menu's restart starts a new tutorial game
		game.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		ShadowLooper.idleMainLooper();
		game.findViewById(R.id.refresh).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
		Tutorial second = runningTutorial(game, first);
		assertFalse(first.isTutorialing());

		// walk through every step; interrupting skips the thread's sleeps
		long end = System.currentTimeMillis() + 60000;
		while (game.isTutorial() && second.isAlive() && System.currentTimeMillis() < end) {
			frame(game);
			second.interrupt();
			Thread.sleep(1);
		}
		second.join(1000);
		ShadowLooper.idleMainLooper();
		assertFalse(game.isTutorial());
		int[] steps = { R.string.tutorial_zoompan_reset, R.string.tutorial_cards_2, R.string.tutorial_reinforce_done,
				R.string.tutorial_attack_done, R.string.tutorial_fortify_done, R.string.tutorial_complete };
		for (int step : steps) {
			assertTrue(ShadowToast.showedToast(game.getString(step)));
		}
		assertEquals(game.getString(R.string.tutorial_complete), ShadowToast.getTextOfLatestToast());
		assertEquals(Game.STAGE_REINFORCE, game.getGame().getStage());
		assertEquals(1, game.getGame().getCurrentPlayer().getId());
	}

	/** Runs the UI thread and draws, as a device does, until a tutorial other than the given one runs. */
	private static Tutorial runningTutorial(GameActivity game, Tutorial other) throws InterruptedException {
		long end = System.currentTimeMillis() + 60000;
		while (System.currentTimeMillis() < end) {
			frame(game);
			for (Thread t : Thread.getAllStackTraces().keySet()) {
				if (t instanceof Tutorial && t != other && ((Tutorial) t).isTutorialing()) {
					return (Tutorial) t;
				}
			}
			Thread.sleep(10);
		}
		fail("no tutorial started");
		return null;
	}

	private static void frame(GameActivity game) {
		ShadowLooper.idleMainLooper();
		if (game.getGameLayout() == null || !game.getGameLayout().isDrawing()) {
			return;
		}
		View root = game.getWindow().getDecorView();
		root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
	}
}

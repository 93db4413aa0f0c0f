/*
 * Plays local games end to end under Robolectric: each test sets preferences, presses Go on
 * LocalActivity, starts GameActivity with the intent it produced, and drives the GameLayout2 board
 * with touches, keys, sensor events and lifecycle calls. AI players run on their own threads, so
 * waitFor polls a condition while idling the main looper and drawing frames the board asks for.
 * The fields controller, activity, game and layout are set by go() and shared by every helper, so
 * go must run before any other helper in a test. clock supplies increasing event times so that
 * separate taps never merge into one gesture.
 */
package com.game.drisk.app;

import static com.game.drisk.TestUtil.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowScaleGestureDetector;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSoundPool;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.SoundPool;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;

import com.game.drisk.Card;
import com.game.drisk.Game;
import com.game.drisk.Player;
import com.game.drisk.R;
import com.game.drisk.SettingsManager;
import com.game.drisk.SoundManager;
import com.game.drisk.ai.AI;
import com.game.drisk.ai.AI3;
import com.game.drisk.ai.AI4;
import com.game.drisk.ai.AIBase;
import com.game.drisk.maps.Link;
import com.game.drisk.maps.Map;
import com.game.drisk.maps.Territory;
import com.game.drisk.ui.Center;
import com.game.drisk.ui.MapDrawableDefault;
import com.game.drisk.ui.MapDrawablePaper;
import com.game.drisk.ui.MapDrawablePen;
import com.game.drisk.ui.MapDrawableReal;
import com.game.drisk.ui2.GameLayout2;

/** Local games as a player runs them: LocalActivity's Go, then the game screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LocalGameTest {
	private ActivityController<GameActivity> controller;
	private GameActivity activity;
	private Game game;
	private GameLayout2 layout;
	/**
	 * Event time in ms. Each tap or drag moves it on by 1000, so taps stay far apart; doubleTap
	 * pulls it back so its second tap falls 100 ms after the first.
	 */
	private long clock = 1000;

	/** Sets the settings and the slots, presses Go on the local screen and waits for the board. */
	private void go(String map, String slots, String... prefs) {
		// The defaults are set first and the caller's pairs after them, so a caller can override
		// them, as aiSlotsRunTheirOwnAiAtTheAiSpeed does with ai_speed "0".
		prefs("map_file", map, "player_map", slots, "ai_speed", "4", "random_start", "false");
		prefs(prefs);
		LocalActivity local = Robolectric.buildActivity(LocalActivity.class).setup().get();
		View goButton = local.findViewById(R.id.goButton);
		goButton.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		goButton.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
		Intent started = Shadows.shadowOf(local).getNextStartedActivity();
		assertEquals(map, started.getStringExtra("com.game.drisk.MapFile"));
		controller = Robolectric.buildActivity(GameActivity.class, started).setup();
		activity = controller.get();
		// The board appears only after the game has loaded, so this polls until the layout exists
		// and is attached.
		waitFor(() -> activity.getGameLayout() != null && activity.getGameLayout().getParent() != null);
		game = activity.getGame();
		layout = activity.getGameLayout();
		frame();
	}

	/** Runs the main looper and draws the board when it asked for it, as the screen would. */
	private void frame() {
		ShadowLooper.idleMainLooper();
		GameLayout2 board = activity.getGameLayout();
		// Draws only an attached board that has been laid out: Bitmap.createBitmap rejects a width
		// of 0.
		if (board != null && board.getParent() != null && board.getWidth() > 0) {
			board.draw(new Canvas(Bitmap.createBitmap(board.getWidth(), board.getHeight(), Bitmap.Config.ARGB_8888)));
		}
	}

	/** The texts the board draws. */
	private String drawnText() {
		ShadowLooper.idleMainLooper();
		final StringBuilder text = new StringBuilder();
		// A Canvas subclass records each drawText string followed by '|'. Assertions can then
		// match text and see where lines split: "Tap a set to redeem|it for 4 troops" is two
		// calls.
		layout.draw(new Canvas(Bitmap.createBitmap(layout.getWidth(), layout.getHeight(), Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(String s, float x, float y, Paint paint) {
				text.append(s).append('|');
				super.drawText(s, x, y, paint);
			}
		});
		return text.toString();
	}

	private void waitFor(Callable<Boolean> done) {
		// The 60 s deadline fails the test instead of hanging if an AI or an animation never
		// reaches the condition.
		long end = System.currentTimeMillis() + 60000;
		try {
			while (!done.call()) {
				assertTrue("timed out", System.currentTimeMillis() < end);
				ShadowLooper.idleMainLooper();
				// Frames are drawn whenever the board reports it is drawing, so animations keep
				// advancing while the test waits.
				if (activity.getGameLayout() != null && activity.getGameLayout().isDrawing()) frame();
				// The short sleep gives AI threads time to run between polls.
				Thread.sleep(2);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private void waitForMyTurn() {
		// My turn means the game is on the account's turn and at the reinforce stage, the point
		// each waiting test resumes from.
		waitFor(() -> game.isAccountTurn() && game.getStage() == Game.STAGE_REINFORCE);
		frame();
	}

	private void tap(Territory t) {
		frame();
		// A frame runs first so the drawn centre reflects the current pan and zoom.
		Center center = layout.getMapDrawable().getCenter(t.index);
		tap(center.getDrawCenterX(), center.getDrawCenterY());
	}

	/** True when a tap on the territory's centre reaches it: on screen, clear of the stage bar and the buttons. */
	private boolean tappable(Territory t) {
		Center center = layout.getMapDrawable().getCenter(t.index);
		int x = center.getDrawCenterX(), y = center.getDrawCenterY();
		// The centre must lie right of x 32, inside the width and above the stage bar's top.
		// Hit-testing at that point must return this same centre, so no other territory covers it.
		return x > 32 && x < layout.getWidth() && y < layout.getGameBar().getBarBounds().top
				&& layout.getMapDrawable().getCenterAt(x, y) == center;
	}

	private void tap(float x, float y) {
		clock += 1000;
		layout.dispatchTouchEvent(MotionEvent.obtain(clock, clock, MotionEvent.ACTION_DOWN, x, y, 0));
		// The up comes 50 ms after the down, which reads as a tap and not a long press.
		layout.dispatchTouchEvent(MotionEvent.obtain(clock, clock + 50, MotionEvent.ACTION_UP, x, y, 0));
		frame();
	}

	private void tap(RectF bounds) {
		tap(bounds.centerX(), bounds.centerY());
	}

	private void doubleTap(float x, float y) {
		tap(x, y);
		// The first tap left clock 1000 ahead. Taking back 900 means the second tap lands at +100
		// ms, close enough to count as a double tap.
		clock -= 900;
		tap(x, y);
	}

	private void drag(float x1, float y1, float x2, float y2) {
		clock += 1000;
		layout.dispatchTouchEvent(MotionEvent.obtain(clock, clock, MotionEvent.ACTION_DOWN, x1, y1, 0));
		// Ten moves at even tenths of the path, 10 ms apart. For example, (200,100) to (260,140)
		// steps by (6,4).
		for (int i = 1; i <= 10; i++) {
			layout.dispatchTouchEvent(MotionEvent.obtain(clock, clock + 10 * i, MotionEvent.ACTION_MOVE,
					x1 + (x2 - x1) * i / 10, y1 + (y2 - y1) * i / 10, 0));
		}
		layout.dispatchTouchEvent(MotionEvent.obtain(clock, clock + 120, MotionEvent.ACTION_UP, x2, y2, 0));
		frame();
	}

	/** Slides along the stage bar to the next stage. */
	private void slideBar() {
		Rect bar = layout.getGameBar().getBarBounds();
		// Runs almost the full width of the bar, from 2 px inside each end.
		drag(bar.left + 2, bar.centerY(), bar.right - 2, bar.centerY());
	}

	private void key(int code) {
		// Only a down event is sent, which is enough for the menu and back keys tested here.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		frame();
	}

	private void touchMenuItem(int id) {
		View item = activity.findViewById(id);
		clock += 1000;
		// The touch at (2,2) falls inside the item's own bounds.
		item.dispatchTouchEvent(MotionEvent.obtain(clock, clock, MotionEvent.ACTION_DOWN, 2, 2, 0));
		item.dispatchTouchEvent(MotionEvent.obtain(clock, clock + 50, MotionEvent.ACTION_UP, 2, 2, 0));
		frame();
	}

	private Player me() {
		// The current player is "me" only while it is the account's turn; the tests call this on
		// their own turn.
		return game.getCurrentPlayer();
	}

	/** My territory and the enemy next to it with the fewest troops against mine. */
	private Territory[] weakestFront() {
		Map map = game.getMap();
		Territory[] best = null;
		for (Territory t : map.getTerritories(me())) {
			for (Link l : map.getLinksFrom(t)) {
				Territory o = l.getOther(t);
				if (o.getOwner(false) != me() && tappable(t) && tappable(o) && (best == null || o.getTroops(false) - t.getTroops(false)
						< best[1].getTroops(false) - best[0].getTroops(false))) {
					best = new Territory[] { t, o };
				}
			}
		}
		return best;
	}

	/** A territory of the player, one a tap reaches if there is one. */
	private Territory mine(int playerId) {
		// With PLAYER_NOPLAYER this yields unclaimed territories. If none is tappable, the first
		// owned one is returned for touch() to hand to the board; an empty array would throw.
		Territory[] owned = game.getMap().getTerritories(playerId);
		for (Territory t : owned) {
			if (tappable(t)) return t;
		}
		return owned[0];
	}

	/** Taps the territory, or hands the tap to the board if the stage bar covers it. */
	private void touch(Territory t) {
		if (tappable(t)) {
			tap(t);
		} else {
			// clickCenter acts on the territory directly, for centres the stage bar or another
			// territory hides.
			layout.clickCenter(layout.getMapDrawable().getCenter(t.index), false);
			frame();
		}
	}

	private int stat(String name) {
		return SettingsManager.getLocalStat(name);
	}

	@Test
	public void aiPlayersPlayAGameToTheEnd() {
		// Waits for the game to end and then for the board to draw the win banner, which can lag
		// behind the game state.
		go("america", "[2, 3, 1, 1, 1, 1]");
		waitFor(() -> game.isGameOver());
		waitFor(() -> drawnText().contains("wins!"));
		Player winner = game.getCurrentPlayer();
		assertTrue(drawnText().contains("Player " + (winner.getId() + 1) + " wins!"));
		// The winner must own every territory on the map.
		assertEquals(game.getMap().getCountTerritories(), game.getMap().getTerritoryCount(winner));
		assertEquals(1, stat("games_started"));
		assertEquals(1, stat("games_finished"));
		assertEquals(1, stat("ai_wins"));
		assertEquals(1, stat("player_losses"));
		assertEquals(0, stat("player_wins"));
		assertTrue(stat("ai_troops_recruited") > 0 && stat("ai_troops_killed") > 0 && stat("ai_troops_lost") > 0);
		// Each territory an AI conquers here is lost by another AI, so the two counts must match.
		assertTrue(stat("ai_territory_conquered") >= 12 && stat("ai_territory_lost") == stat("ai_territory_conquered"));
		// a finished game closes without asking
		key(KeyEvent.KEYCODE_BACK);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void aiSlotsRunTheirOwnAiAtTheAiSpeed() throws Exception {
		// ai_speed "0" slows the AIs down. Placing my troops the way a long press does and calling
		// nextStage three times passes attack and fortify, which ends my turn.
		go("earth", "[0, 2, 3, 1, 1, 1]", "ai_speed", "0");
		Territory mine = game.getMap().getTerritories(me())[0];
		layout.reinforceHandler(mine, true);
		layout.reinforceHandler(mine, true);
		layout.nextStage();
		layout.nextStage();
		layout.nextStage();
		Player first = game.getCurrentPlayer();
		assertEquals(1, first.getId());
		AIBase thread = runningAi();
		assertTrue(thread instanceof AI && thread.getPlayer() == first);
		// a slow AI waits before it acts
		int troops = game.getMap().getTroopCount(first);
		// Half a second at the slow speed must not be enough for the AI to reinforce: the stage
		// and its troop count stay the same.
		Thread.sleep(500);
		ShadowLooper.idleMainLooper();
		assertEquals(Game.STAGE_REINFORCE, game.getStage());
		assertEquals(troops, game.getMap().getTroopCount(first));
		// Raising the speed mid-turn lets the slow AI finish. The next slot runs AI4, and the test
		// waits until play returns to me or the game ends.
		prefs("ai_speed", "4");
		waitFor(() -> game.getCurrentPlayer() != first);
		assertEquals(2, game.getCurrentPlayer().getId());
		assertTrue(runningAi() instanceof AI4);
		waitFor(() -> (game.isAccountTurn() && game.getStage() == Game.STAGE_REINFORCE) || game.isGameOver());
	}

	private AIBase runningAi() {
		// Scans every live thread for an AIBase that plays for the current player, and returns
		// null when none is running.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t instanceof AIBase && t.isAlive() && ((AIBase) t).getPlayer() == game.getCurrentPlayer()) {
				return (AIBase) t;
			}
		}
		return null;
	}

	@Test
	public void humanTurnOnEarth() {
		// Earth has 42 territories, and my slot moves first.
		go("earth", "[0, 2, 1, 1, 1, 1]", "combat_resolution", "2");
		ViewGroup screen = (ViewGroup) activity.findViewById(R.id.gameLayout);
		assertSame(layout, screen.getChildAt(0));
		assertEquals(View.GONE, activity.findViewById(R.id.gameLoadingContainer).getVisibility());
		assertEquals(42, game.getMap().getCountTerritories());
		assertTrue(game.isAccountTurn());
		// reinforce: select, then each tap moves one troop in; a long press moves the rest
		int available = game.getAvailableTroops();
		assertEquals(game.getMap().getReinforceAmount(me()), available);
		Territory[] front = weakestFront();
		Territory source = front[0], enemy = front[1];
		int start = source.getTroops(false);
		tap(source);
		// The first tap selects the territory and the second moves one troop in; troops placed
		// this way stay pending until the bar is slid.
		tap(source);
		assertEquals(1, source.getTroopsIn());
		assertEquals(available - 1, game.getAvailableTroops());
		layout.reinforceHandler(source, true);
		assertEquals(0, game.getAvailableTroops());
		slideBar();
		assertEquals(Game.STAGE_ATTACK, game.getStage());
		// Sliding to attack commits the pending troops, so the territory now holds its start plus
		// every available troop.
		assertEquals(start + available, source.getTroops(false));
		// attack and conquer: every surviving attacker moves in, one is tapped back
		int attackers = source.getTroops(false) - 1, defenders = enemy.getTroops(false);
		// Tapping the enemy picks it as target, and the second tap attacks. The conquered
		// territory receives attackers minus defenders: for example, 9 attackers against 3 leave 6
		// there.
		assertTrue("a front to win with troops to spare", attackers - defenders >= 3);
		tap(source);
		tap(enemy);
		assertSame(enemy, layout.getTargetTerritory());
		tap(enemy);
		assertSame(me(), enemy.getOwner(false));
		assertEquals(attackers - defenders, enemy.getTroops(false));
		tap(source);
		assertEquals(1, source.getTroopsIn());
		slideBar();
		assertEquals(Game.STAGE_FORTIFY, game.getStage());
		assertEquals(2, source.getTroops(false));
		// fortify along a link: the conquered territory is picked, one troop goes back
		assertSame(enemy, layout.getCurrentTerritory());
		tap(source);
		tap(source);
		assertEquals(-1, enemy.getTroopsIn());
		assertEquals(1, source.getTroopsIn());
		slideBar();
		// The slide ends my turn and hands play to the AI.
		assertTrue(game.getCurrentPlayer().isAI());
		// the AI plays, then my next turn brings the card for the conquest
		waitForMyTurn();
		assertEquals(1, me().numCards());
	}

	/** A game with the animations on, at my attack stage: the source of my weakest front is selected. */
	private Territory[] animatedFront() {
		// Reinforces the front's source, slides to attack and selects the source, so one more tap
		// on the enemy targets it.
		go("earth", "[0, 2, 1, 1, 1, 1]", "show_animations", "true");
		Territory[] front = weakestFront();
		layout.reinforceHandler(front[0], true);
		slideBar();
		tap(front[0]);
		return front;
	}

	@Test
	public void conquestAnimatesBesideTheTutorialRing() {
		Territory[] front = animatedFront();
		// the ring still plays when the attack conquers: the conquest shows for 1.75 s of the clock, then counts once
		layout.getEffectsLayer().indicatorAnimation(front[0].getCenter());
		tap(front[1]);
		tap(front[1]);
		long shown = SystemClock.uptimeMillis() + 1600;
		while (SystemClock.uptimeMillis() < shown) animationStep();
		assertTrue(layout.getEffectsLayer().isAnimating());
		for (int i = 0; i < 100 && layout.getEffectsLayer().isAnimating(); i++) animationStep();
		assertSame(me(), front[1].getOwner(false));
		assertEquals(1, stat("player_territory_conquered"));
	}

	/** Moves the clock on by 50 ms and draws once the animations took the step (or ended). */
	private void animationStep() {
		ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
		waitFor(() -> layout.isDrawing() || !layout.getEffectsLayer().isAnimating());
		frame();
	}

	@Test
	public void conquestLandsWhenTheGamePausesDuringItsAnimation() {
		Territory[] front = animatedFront();
		tap(front[1]);
		tap(front[1]);
		assertTrue(layout.getEffectsLayer().isAnimating());
		// Pausing ends the animation at once, and the conquest is still applied and counted.
		controller.pause();
		assertFalse(layout.getEffectsLayer().isAnimating());
		assertSame(me(), front[1].getOwner(false));
		assertEquals(1, stat("player_territory_conquered"));
	}

	@Test
	public void claimAndPlaceByHand() {
		// Each pass waits for my turn or for the claim and place stages to end. A claim gives an
		// unclaimed territory to me with 1 troop, and a placing tap adds 1 troop to one of mine.
		go("asia", "[0, 3, 1, 1, 1, 1]", "deployment_own", "1", "deployment_place", "8");
		Map map = game.getMap();
		assertEquals(Game.STAGE_OWNERSHIP, game.getStage());
		assertTrue(drawnText().contains("CLAIM TERRITORIES"));
		while (game.getStage() < Game.STAGE_REINFORCE) {
			waitFor(() -> game.isAccountTurn() || game.getStage() >= Game.STAGE_REINFORCE);
			if (game.getStage() == Game.STAGE_OWNERSHIP) {
				Territory free = mine(Player.PLAYER_NOPLAYER);
				touch(free);
				assertEquals(map.getPlayerAt(0), free.getOwner(false));
				assertEquals(1, free.getTroops(false));
			} else if (game.getStage() == Game.STAGE_PLACING) {
				Territory own = mine(0);
				int troops = own.getTroops(false);
				touch(own);
				assertEquals(troops + 1, own.getTroops(false));
			}
		}
		// After both stages each player holds at least 12 territories and 24 troops, and no
		// territory is left unclaimed.
		for (Player p : map.getPlayers()) {
			assertTrue(map.getTerritoryCount(p) >= 12);
			assertEquals(24, map.getTroopCount(p));
		}
		assertEquals(0, map.getTerritoryCount(Player.PLAYER_NOPLAYER));
	}

	@Test
	public void cardsAreTradedInTheOverlay() {
		go("earth", "[0, 2, 1, 1, 1, 1]");
		// Three cards are added by hand. At the start of my turn the overlay trades them for 4
		// troops and then hides.
		for (int i = 0; i < 3; i++) me().addCard(new Card(1));
		int available = game.getAvailableTroops();
		tap(layout.getAboveBoard().getCardsIcon().getBounds());
		assertEquals(View.VISIBLE, layout.getCardsOverlay().getVisibility());
		assertTrue(drawnText().contains("Tap a set to redeem|it for 4 troops"));
		Point card = layout.getCardsOverlay().getCardCenter();
		tap(card.x, card.y);
		assertEquals(available + 4, game.getAvailableTroops());
		assertEquals(0, me().numCards());
		assertEquals(View.INVISIBLE, layout.getCardsOverlay().getVisibility());
		// after the reinforcements they wait for the next turn
		for (int i = 0; i < 3; i++) me().addCard(new Card(1));
		// Once my troops are placed and play is in attack, the same tap leaves the cards alone and
		// the overlay still hides.
		layout.reinforceHandler(game.getMap().getTerritories(me())[0], true);
		slideBar();
		tap(layout.getAboveBoard().getCardsIcon().getBounds());
		assertTrue(drawnText().contains("Cards can be redeemed at|the start of your turn"));
		tap(card.x, card.y);
		assertEquals(3, me().numCards());
		assertEquals(View.INVISIBLE, layout.getCardsOverlay().getVisibility());
	}

	@Test
	public void cardsAreTradedAfterTheBoardTurns() {
		// The card centre is read after the resume, so it reflects the portrait layout rather than
		// the landscape one the overlay opened in.
		go("earth", "[0, 2, 1, 1, 1, 1]", "map_orientation", "2");
		for (int i = 0; i < 3; i++) me().addCard(new Card(1));
		int available = game.getAvailableTroops();
		tap(layout.getAboveBoard().getCardsIcon().getBounds());
		// drawn in landscape, then the board turns to portrait: a tap on the middle card trades its set
		controller.pause();
		prefs("map_orientation", "3");
		controller.resume();
		frame();
		Point card = layout.getCardsOverlay().getCardCenter();
		tap(card.x, card.y);
		assertEquals(available + 4, game.getAvailableTroops());
	}

	@Test
	public void zoomPanViewModesAndTroopStep() throws Exception {
		go("earth", "[0, 2, 1, 1, 1, 1]");
		Territory t = mine(me().getId());
		Center center = layout.getMapDrawable().getCenter(t.index);
		int x = center.getDrawCenterX(), y = center.getDrawCenterY();
		// a drag pans the board, a double tap on open board resets it
		drag(200, 100, 260, 140);
		assertTrue(center.getDrawCenterX() - x > 30 && center.getDrawCenterY() - y > 20);
		doubleTap(1, 1);
		assertEquals(x, center.getDrawCenterX());
		assertEquals(y, center.getDrawCenterY());
		// pinch out around the territory: it stays under the fingers, the board doubles
		Field field = GameLayout2.class.getDeclaredField("mScaleDetector");
		field.setAccessible(true);
		ScaleGestureDetector detector = (ScaleGestureDetector) field.get(layout);
		ShadowScaleGestureDetector pinch = Shadows.shadowOf(detector);
		clock += 1000;
		layout.dispatchTouchEvent(MotionEvent.obtain(clock, clock, MotionEvent.ACTION_DOWN, x, y, 0));
		pinch.setScaleFactor(2f);
		pinch.setFocusXY(x, y);
		assertTrue(pinch.getListener().onScaleBegin(detector));
		pinch.getListener().onScale(detector);
		layout.dispatchTouchEvent(MotionEvent.obtain(clock, clock + 100, MotionEvent.ACTION_UP, x + 60, y, 0));
		frame();
		// Scale 2 must hold within 0.01 and the centre within 2 px, so zooming keeps the focus
		// point fixed; a double tap then returns the scale to 1.
		assertEquals(2f, layout.getScale(), 0.01f);
		assertEquals(x, center.getDrawCenterX(), 2);
		assertEquals(y, center.getDrawCenterY(), 2);
		doubleTap(1, 1);
		assertEquals(1f, layout.getScale(), 0.001f);
		// the view cycle: continents with their bonuses, the link view, back to normal
		RectF viewCycle = layout.getAboveBoard().getViewCycle().getBounds();
		tap(viewCycle);
		assertEquals(GameActivity.VIEW_MODE_CONTINENT, activity.getViewMode().getMode());
		assertTrue(drawnText().contains("North America"));
		tap(viewCycle);
		assertEquals(GameActivity.VIEW_MODE_NODE, activity.getViewMode().getMode());
		tap(viewCycle);
		assertEquals(GameActivity.VIEW_MODE_NORMAL, activity.getViewMode().getMode());
		// the troop cycle: a tap now moves three troops
		tap(layout.getAboveBoard().getTroopCycle().getBounds());
		tap(t);
		tap(t);
		assertEquals(3, t.getTroopsIn());
	}

	@Test
	public void shakeAttacksWhenAttackUntilDoneIsOff() {
		go("earth", "[0, 2, 1, 1, 1, 1]");
		SensorManager sensors = (SensorManager) activity.getSystemService(android.content.Context.SENSOR_SERVICE);
		Territory[] front = weakestFront();
		layout.reinforceHandler(front[0], true);
		layout.reinforceHandler(front[0], true);
		slideBar();
		// At attack, no sensor listener exists until the dice button, left of the board just above
		// the bar, turns attack until done off.
		assertTrue(Shadows.shadowOf(sensors).getListeners().isEmpty());
		// the dice button turns attack until done off and the shake on
		Rect bar = layout.getGameBar().getBarBounds();
		tap(4, bar.top - 4);
		assertFalse(SettingsManager.quickAll());
		assertEquals(1, Shadows.shadowOf(sensors).getListeners().size());
		tap(front[0]);
		tap(front[1]);
		int troops = front[0].getTroops(false) + front[1].getTroops(false);
		// One accelerometer reading that counts as a shake rolls a single round of dice.
		Shadows.shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
				.setValues(new float[] { 25, 5, 9 }).setTimestamp(1).build());
		frame();
		// one round of dice
		int lost = Math.min(game.getAttackDi().length, game.getDefendDi().length);
		assertEquals(troops - lost, front[0].getTroops(false) + front[1].getTroops(false));
		// Pausing removes the listener and resuming adds it back. With shake_attack off, resuming
		// leaves none.
		controller.pause();
		assertTrue(Shadows.shadowOf(sensors).getListeners().isEmpty());
		controller.resume();
		assertEquals(1, Shadows.shadowOf(sensors).getListeners().size());
		// shake to attack switched off in the settings
		controller.pause();
		prefs("shake_attack", "false");
		controller.resume();
		assertTrue(Shadows.shadowOf(sensors).getListeners().isEmpty());
	}

	@Test
	public void inGameMenu() {
		go("earth", "[0, 2, 1, 1, 1, 1]");
		ShadowActivity shadow = Shadows.shadowOf(activity);
		// Touching an item hides the menu, so the menu key is pressed again before each one. Save
		// uses request code 1 and load uses 0, and main menu asks for confirmation before
		// finishing.
		key(KeyEvent.KEYCODE_MENU);
		assertTrue(activity.findViewById(R.id.menu).isShown());
		touchMenuItem(R.id.settings);
		Intent settings = shadow.getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
		assertTrue(settings.getBooleanExtra("SettingsActivity.disableGameMode", false));
		assertFalse(activity.findViewById(R.id.menu).isShown());
		key(KeyEvent.KEYCODE_MENU);
		touchMenuItem(R.id.help);
		assertEquals(HelpActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
		key(KeyEvent.KEYCODE_MENU);
		touchMenuItem(R.id.save_game);
		ShadowActivity.IntentForResult save = shadow.getNextStartedActivityForResult();
		assertEquals(LocalSaveActivity.class.getName(), save.intent.getComponent().getClassName());
		assertTrue(save.intent.getBooleanExtra("com.game.drisk.IsSaving", false));
		assertEquals(1, save.requestCode);
		key(KeyEvent.KEYCODE_MENU);
		touchMenuItem(R.id.load_game);
		ShadowActivity.IntentForResult load = shadow.getNextStartedActivityForResult();
		assertFalse(load.intent.getBooleanExtra("com.game.drisk.IsSaving", true));
		assertEquals(0, load.requestCode);
		key(KeyEvent.KEYCODE_MENU);
		touchMenuItem(R.id.main_menu);
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(confirm.isShowing());
		assertFalse(activity.isFinishing());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void menuKeyWaitsForTheGameToLoad() {
		prefs("ai_speed", "4", "random_start", "false");
		Intent go = new Intent(RuntimeEnvironment.getApplication(), GameActivity.class)
				.putExtra(GameActivity.MAP_FILE, "earth").putExtra(GameActivity.PLAYER_MAP, new int[] { 0, 2, 1, 1, 1, 1 });
		// The activity is only created, so the game has not loaded; the menu key must be ignored
		// and no menu view may exist yet.
		controller = Robolectric.buildActivity(GameActivity.class, go).create();
		activity = controller.get();
		key(KeyEvent.KEYCODE_MENU);
		assertNull(activity.findViewById(R.id.menu));
		controller.start().resume().visible();
		waitFor(() -> activity.getGameLayout() != null && activity.getGameLayout().getParent() != null);
	}

	@Test
	public void ai3RatesPlayersOfEqualStrength() {
		go("earth", "[0, 2, 1, 1, 1, 1]");
		// Rating one player against a list holding only that player gives 0.0.
		Object[] rated = new AI3(activity, me()).getPlayerEvaluations(new Player[] { me() }, game.getMap());
		assertTrue(rated[0].toString(), rated[0].toString().endsWith("rating: 0.0]"));
	}

	@Test
	public void everyBoardStyleDraws() {
		// Each style index picks the matching class in styles. The pixel at a territory centre
		// must differ from the corner pixel, so the board actually drew something.
		go("america", "[0, 2, 1, 1, 1, 1]");
		Class<?>[] styles = { MapDrawableDefault.class, MapDrawablePaper.class, MapDrawablePen.class, MapDrawableReal.class };
		for (int style = 0; style < styles.length; style++) {
			// chosen in the settings, taken up when the game comes back
			controller.pause();
			prefs("board_style", Integer.toString(style));
			controller.resume();
			assertEquals(styles[style], layout.getMapDrawable().getClass());
			Bitmap board = Bitmap.createBitmap(layout.getWidth(), layout.getHeight(), Bitmap.Config.ARGB_8888);
			layout.draw(new Canvas(board));
			Center center = layout.getMapDrawable().getCenter(0);
			assertNotEquals(board.getPixel(0, 0), board.getPixel(center.getDrawCenterX(), center.getDrawCenterY()));
		}
	}

	@Test
	public void soundsPlayThroughTheSoundManager() throws Exception {
		// The truck sound plays when the game starts and the touch sound on a tap. The first game
		// is destroyed before a second one starts.
		go("america", "[0, 0, 1, 1, 1, 1]");
		ShadowSoundPool sounds = Shadows.shadowOf(soundPool());
		assertTrue(sounds.wasResourcePlayed(R.raw.truck_start));
		tap(mine(me().getId()));
		assertTrue(sounds.wasResourcePlayed(R.raw.touch));
		controller.pause().stop().destroy();
		// a game without sound, switched on in its settings
		go("america", "[0, 0, 1, 1, 1, 1]", "play_sound", "2");
		// The pool is read again after the second go; with play_sound "2" a tap plays no touch
		// sound.
		sounds = Shadows.shadowOf(soundPool());
		tap(mine(me().getId()));
		assertFalse(sounds.wasResourcePlayed(R.raw.touch));
		controller.pause();
		prefs("play_sound", "0");
		controller.resume();
		final ShadowSoundPool pool = sounds;
		final Territory t = mine(me().getId());
		// Once sound is switched on in the settings, the test keeps tapping until the touch sound
		// is recorded.
		waitFor(() -> {
			tap(t);
			return pool.wasResourcePlayed(R.raw.touch);
		});
	}

	private static SoundPool soundPool() throws Exception {
		// get(null) works because mSoundPool is a static field; it is private, so setAccessible is
		// needed.
		Field pool = SoundManager.class.getDeclaredField("mSoundPool");
		pool.setAccessible(true);
		return (SoundPool) pool.get(null);
	}
}

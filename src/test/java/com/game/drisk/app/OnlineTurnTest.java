/*
 * Robolectric tests of a started online game between the accounts alice and bob. They reuse
 * LobbyOnlineTest's server, setup and helpers by holding an instance of it and delegating setUp
 * and tearDown to it. twoPlayerGame starts a game with alice to move, and playTurn plays a turn
 * and waits for the server update stamp to rise. openFromList and launchFromList open a game from
 * the list as the account chosen with use, and send types and sends a chat line. Most tests close
 * alice's screen before switching to bob; openGameGetsChatAndTurnUpdates keeps both screens open.
 */
package com.game.drisk.app;

import static com.game.drisk.app.LobbyOnlineTest.alice;
import static com.game.drisk.app.LobbyOnlineTest.await;
import static com.game.drisk.app.LobbyOnlineTest.bob;
import static com.game.drisk.app.LobbyOnlineTest.chat;
import static com.game.drisk.app.LobbyOnlineTest.clickDialog;
import static com.game.drisk.app.LobbyOnlineTest.dialog;
import static com.game.drisk.app.LobbyOnlineTest.dialogText;
import static com.game.drisk.app.LobbyOnlineTest.field;
import static com.game.drisk.app.LobbyOnlineTest.startGame;
import static com.game.drisk.app.LobbyOnlineTest.tap;
import static com.game.drisk.app.LobbyOnlineTest.use;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.Socket;
import java.util.ArrayList;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.game.drisk.Game;
import com.game.drisk.R;
import com.game.drisk.SettingsManager;
import com.game.drisk.TestUtil;
import com.game.drisk.maps.Territory;
import com.game.drisk.replay.Replay;
import com.game.drisk.replay.ReplayAnimator;
import com.game.drisk.server.DriskServer;
import com.game.drisk.ui.overlay.Overlay;
import com.game.drisk.ui2.GameLayout2;
import com.game.drisk.ui2.ReplayBar;
import com.game.drisk.ui2.ReplayButton;

@RunWith(RobolectricTestRunner.class)
public class OnlineTurnTest {
	/**
	 * Held as an instance so that its setUp and tearDown run around each test here; its static
	 * server and started members are read directly.
	 */
	private final LobbyOnlineTest lobby = new LobbyOnlineTest();

	@Before
	public void setUp() throws Exception {
		lobby.setUp();
	}

	@After
	public void tearDown() {
		lobby.tearDown();
	}

	/** A loading or sending dialog is up. */
	static boolean busy() {
		// Only the latest dialog is checked, so a progress dialog hidden behind a newer dialog
		// does not count as busy.
		Dialog d = ShadowDialog.getLatestDialog();
		return d instanceof ProgressDialog && d.isShowing();
	}

	static boolean ready(GameActivity g) {
		// A screen is ready once its game, layout and game state are loaded and no progress dialog
		// is showing.
		return g.getGame() != null && g.getGameLayout() != null && g.getGameState() != null && !busy();
	}

	/** Alice and bob in a started two-player game: alice's game screen, her turn. */
	static GameActivity twoPlayerGame() throws Exception {
		GameActivity a = startGame(0, 0, 2, 2, 2, 2);
		await(() -> ready(a) && a.getGame().isAccountTurn());
		return a;
	}

	/** The player places all reinforcements on one territory (long press) and goes through attack and fortify. */
	static void playTurn(GameActivity g) throws Exception {
		Game game = g.getGame();
		GameLayout2 layout = g.getGameLayout();
		// Uses the first territory held by the current player and records the server update stamp
		// before the move.
		Territory own = game.getMap().getTerritories(game.getCurrentPlayer())[0];
		int posted = g.getGameState().getServerUpdated();
		// With true, the tap on the territory's centre places every available troop, which the
		// next assertion checks.
		layout.clickCenter(layout.getMapDrawable().getCenter(own.index), true);
		assertEquals(0, game.getAvailableTroops());
		layout.nextStage();
		layout.nextStage();
		layout.nextStage();
		// The turn has reached the server once the update stamp exceeds the value read before the
		// move.
		await(() -> !busy() && g.getGameState().getServerUpdated() > posted);
	}

	/** The current account opens the game from its list of games. */
	static GameActivity openFromList(int id) throws Exception {
		GameActivity g = launchFromList(id);
		await(() -> ready(g));
		return g;
	}

	static GameActivity launchFromList(int id) throws Exception {
		MainOnlineActivity list = LobbyOnlineTest.open(MainOnlineActivity.class, null).get();
		TestUtil.click(list, "Refresh");
		ListView games = (ListView) list.findViewById(R.id.gamesList);
		await(() -> games.getAdapter() != null && games.getAdapter().getCount() > 0);
		// Clicks row 0 with the given id as the item id, so the game must be the first row; the
		// intent must carry that id.
		games.performItemClick(games.getAdapter().getView(0, null, games), 0, id);
		Intent open = Shadows.shadowOf(list).getNextStartedActivity();
		assertEquals(id, open.getIntExtra(GameActivity.MULTIPLAYER, -1));
		// Returns without waiting for the game to load; openFromList adds that wait.
		return LobbyOnlineTest.open(GameActivity.class, open).get();
	}

	static void send(OnlineActivity a, String text) throws Exception {
		EditText input = (EditText) a.findViewById(R.id.chatInput);
		input.append(text);
		a.findViewById(R.id.chatButton).performClick();
		// Waits until the input is enabled and empty again and the chat shows the text; a leading
		// "/x " prefix is dropped from the match, so "/b hi" is expected as "hi".
		await(() -> input.isEnabled() && input.length() == 0 && chat(a).contains(text.replaceFirst("^/. ", "")));
	}

	@Test
	public void turnIsPostedAndReplayedToTheNextPlayer() throws Exception {
		GameActivity a = twoPlayerGame();
		playTurn(a);
		assertFalse(a.getGame().isAccountTurn());
		LobbyOnlineTest.close(LobbyOnlineTest.started); // alice leaves the game

		use(bob);
		GameActivity b = openFromList(a.getMultiGameID());
		assertTrue(b.getGame().isAccountTurn());
		// Slot 0 of bob's map holds alice's account id.
		assertEquals(alice.getID(), b.getMultiMap()[0]);
		// alice's turn, watched as a replay
		assertEquals(1, GameActivity.getReplayLoaded().getTurns().size());
		assertEquals(0, GameActivity.getReplayLoaded().getTurns().get(0).playerID);
		// restarted while it plays: the replay goes on, stepped by the newest updater only
		Replay replay = GameActivity.getReplayLoaded();
		ReplayBar bar = b.getGameLayout().getReplayBar();
		bar.buttonHit(ReplayButton.BUTTON_ID_RESTART);
		Thread first = (Thread) field(ReplayAnimator.class, "mThread").get(replay.getAnimator());
		// The first restart's animator thread is in a timed wait, so it is still stepping when the
		// replay is restarted again.
		await(() -> first.getState() == Thread.State.TIMED_WAITING);
		bar.buttonHit(ReplayButton.BUTTON_ID_RESTART);
		await(() -> !first.isAlive() || !replay.isActive());
		// The first thread has ended while the replay stays active, so only the thread started by
		// the second restart steps it.
		assertTrue(replay.isActive());
		await(() -> !replay.isActive());
		playTurn(b);
		assertFalse(b.getGame().isAccountTurn());
	}

	@Test
	public void overlayShowsPlayersTimerAndChat() throws Exception {
		GameActivity a = twoPlayerGame();
		int id = a.getMultiGameID();
		Overlay overlay = a.getOverlay();
		// The overlay shows the game number and a turn time of "1 hour".
		assertEquals(a.getString(R.string.multi_game_id, id), ((TextView) overlay.findViewById(R.id.overlay_gameID)).getText().toString());
		assertEquals(a.getString(R.string.turn_time_display, "1 hour"), ((TextView) overlay.findViewById(R.id.overlay_turnTime)).getText().toString());
		assertEquals(View.VISIBLE, overlay.findViewById(R.id.overlay_timeLeft).getVisibility());
		for (int n = 0; n < 6; n++) {
			// Slot views are tagged "0" to "5"; only the two players' slots are visible, each with
			// player state 3.
			MultiPSelect p = (MultiPSelect) overlay.findViewWithTag(Integer.toString(n));
			assertEquals(n < 2 ? View.VISIBLE : View.GONE, p.getVisibility());
			if (n < 2) assertEquals(3, p.getPlayerState());
		}

		// a tap on bob's slot whispers to him
		tap(overlay.findViewWithTag("1"));
		// The tapped slot's whisper prefix is left in the input, so send appends "psst" to it.
		assertEquals("/b ", ((EditText) overlay.findViewById(R.id.chatInput)).getText().toString());
		send(a, "psst");
		send(a, "hello all");
		LobbyOnlineTest.close(LobbyOnlineTest.started);

		use(bob);
		GameActivity b = openFromList(id);
		await(() -> chat(b).contains("hello all"));
		// Bob sees the whisper and the public line in the order they were sent.
		assertEquals("psst\nhello all\n", chat(b));
	}

	@Test
	public void openGameGetsChatAndTurnUpdates() throws Exception {
		// both game screens stay open in this one process, where the loaded replay is shared: no replays
		SettingsManager.getPreferences().edit().putBoolean("turn_replay", false).commit();
		GameActivity a = twoPlayerGame();
		use(bob);
		GameActivity b = openFromList(a.getMultiGameID());
		assertFalse(b.getGame().isAccountTurn());

		send(b, "your move");
		await(() -> chat(a).contains("your move"));

		playTurn(a);
		// Bob's open screen picks up alice's turn without being reopened.
		await(() -> ready(b) && b.getGame().isAccountTurn());

		// the network drops the connections: they are made again, then chat comes as before
		for (Object open : new ArrayList<Object>((Set<?>) field(DriskServer.class, "open").get(LobbyOnlineTest.server))) {
			if (((Socket) open).getLocalPort() == DriskServer.PERSISTENT_PORT) ((Socket) open).close();
		}
		// Sends again up to 15 times, waiting up to 2 seconds each time while idling the looper,
		// because a line sent before the reconnection may be lost.
		for (int i = 0; i < 15 && !chat(a).contains("still there?"); i++) {
			send(b, "still there?");
			long until = System.currentTimeMillis() + 2000;
			while (System.currentTimeMillis() < until && !chat(a).contains("still there?")) {
				Thread.sleep(10);
				ShadowLooper.idleMainLooper();
			}
		}
		assertTrue(chat(a).contains("still there?"));
	}

	/** The player withdraws through the game menu and confirms. */
	static void withdraw(GameActivity g) {
		g.toggleMenu();
		ShadowLooper.idleMainLooper();
		long t = SystemClock.uptimeMillis();
		// The withdraw view is sent a raw ACTION_UP touch event instead of a click.
		g.findViewById(R.id.withdraw).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
		assertEquals(g.getString(R.string.confirm_withdraw), dialogText());
		clickDialog(DialogInterface.BUTTON_POSITIVE);
	}

	@Test
	public void withdrawLeavesTheGame() throws Exception {
		// Set before the game starts so that the AI turn run on withdrawal uses this speed.
		SettingsManager.getPreferences().edit().putString("ai_speed", "4").commit();
		GameActivity a = twoPlayerGame();
		int id = a.getMultiGameID();
		int posted = a.getGameState().getServerUpdated();
		// on her turn, with another player left: the AI plays her turn and the game goes on
		withdraw(a);
		// Withdrawing on her own turn makes the AI play her turn and post it, so the update stamp
		// rises.
		await(() -> !busy() && a.getGameState().getServerUpdated() > posted);
		LobbyOnlineTest.close(LobbyOnlineTest.started);

		use(bob);
		GameActivity b = openFromList(id);
		assertTrue(b.getGame().isAccountTurn());
		assertEquals(3, b.getPlayerStatus(0)); // gone
		// the last player left withdraws on the server
		withdraw(b);
		// Bob, the last player left, gets the withdrawn message once the server request finishes,
		// and OK closes his screen.
		await(() -> !busy() && dialog().isShowing() && dialogText().equals(b.getString(R.string.multi_withdrawn)));
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		assertTrue(b.isFinishing());

		use(alice);
		launchFromList(id);
		// Alice, opening the game again from her list, gets the same withdrawn message.
		await(() -> dialog() != null && dialog().isShowing() && dialogText().equals(b.getString(R.string.multi_withdrawn)));
	}
}

/*
 * Exercises the online lobby screens under Robolectric against a DriskServer started for each
 * test, with two accounts signed up through the app in setUp and one device switching between them
 * by use. Screens are opened through open, which records each controller so tearDown can destroy
 * them newest first before stopping the server. Helpers tap slots, post lobbies, join them and
 * start games. await idles the main looper and draws the game boards until a condition holds.
 */
package com.game.drisk.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.game.drisk.R;
import com.game.drisk.SettingsManager;
import com.game.drisk.TestUtil;
import com.game.drisk.account.Account;
import com.game.drisk.account.FriendshipUtils;
import com.game.drisk.db.DatabaseAdapter;
import com.game.drisk.multi.GameState;
import com.game.drisk.server.DriskServer;
import com.game.drisk.ui2.GameLayout2;

@RunWith(RobolectricTestRunner.class)
public class LobbyOnlineTest {
	/**
	 * Static so the static helpers can reach it. setUp replaces it with a new server for each
	 * test.
	 */
	static DriskServer server;
	static OnlineActivity host;
	/**
	 * The accounts that signUp returns; use stores one of them as the device's current account.
	 */
	static Account alice, bob;
	/** The game screen of the last {@link #startGame}. */
	static ActivityController<GameActivity> started;
	/**
	 * Controllers in the order they were opened. close removes entries, and tearDown empties the
	 * list.
	 */
	static List<ActivityController<?>> opened = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		server = TestUtil.startServer();
		TestUtil.freshDatabase();
		// Only create() runs. This activity serves as the host for the sign-ups and the logouts in
		// use.
		host = Robolectric.buildActivity(MainOnlineActivity.class).create().get();
		alice = TestUtil.signUp(host, "alice", "example.org");
		bob = TestUtil.signUp(host, "bob", "example.org");
	}

	@After
	public void tearDown() {
		// screens left open would keep their connections and threads into the next test
		try {
			while (!opened.isEmpty()) close(opened.get(opened.size() - 1));
		} finally {
			server.stop();
		}
	}

	/** Starts an activity as Android does, the screens that finished gone first, and keeps it for the end of the test. */
	static <T extends android.app.Activity> ActivityController<T> open(Class<T> type, Intent intent) throws Exception {
		// Iterates a copy, because close removes from opened. Screens that are finishing are
		// destroyed before the new one is built.
		for (ActivityController<?> c : new ArrayList<>(opened)) if (c.get().isFinishing()) close(c);
		ActivityController<T> c;
		// a device shows the screen before any answer to its requests comes back: the server answers once it is shown
		synchronized (field(DriskServer.class, "state").get(server)) {
			c = Robolectric.buildActivity(type, intent).setup();
		}
		opened.add(c);
		// Once the lock is released, idling lets the first answers reach the new screen.
		ShadowLooper.idleMainLooper();
		return c;
	}

	static Field field(Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		// Needed because the field is private.
		f.setAccessible(true);
		return f;
	}

	/** The user leaves the screen. */
	static void close(ActivityController<?> c) {
		opened.remove(c);
		// Runs the lifecycle in the order a device would when the screen is left.
		c.pause().stop().destroy();
	}

	/** The device switches to another account: logged out, then logged in as it. */
	static void use(Account a) {
		OnlineActivity.logout(host);
		SettingsManager.putAccount(a);
	}

	/** Runs the main looper and draws the boards until the condition holds (network threads post their results there). */
	static void await(BooleanSupplier condition) throws Exception {
		TestUtil.await(condition, () -> {
			ShadowLooper.idleMainLooper();
			frame();
		});
	}

	/** Draws the boards that asked for it, as the screen would (the AI waits for that). */
	static void frame() {
		for (ActivityController<?> c : new ArrayList<>(opened)) {
			if (!(c.get() instanceof GameActivity)) continue;
			GameLayout2 board = ((GameActivity) c.get()).getGameLayout();
			// Skips boards that are not drawing or not yet laid out. Bitmap.createBitmap rejects a
			// width or height of 0.
			if (board != null && board.isDrawing() && board.getWidth() > 0) {
				board.draw(new Canvas(Bitmap.createBitmap(board.getWidth(), board.getHeight(), Bitmap.Config.ARGB_8888)));
			}
		}
	}

	static AlertDialog dialog() {
		// May be null, or a dialog that was already dismissed.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static void clickDialog(int which) {
		AlertDialog d = dialog();
		d.getButton(which).performClick();
		ShadowLooper.idleMainLooper();
	}

	static String dialogText() {
		return Shadows.shadowOf(dialog()).getMessage().toString();
	}

	static void tap(View v) {
		// Down and up at the same point, 50 ms apart: a tap, well short of a long press.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	static MultiPSelect slot(LobbyOnlineActivity a, int n) {
		// Slots are tagged with their index as a string; for example, slot 3 is found by the tag
		// "3".
		return (MultiPSelect) a.findViewById(R.id.lobbySlots).findViewWithTag(Integer.toString(n));
	}

	static LobbyOnlineActivity lobby(int id, String password) throws Exception {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), LobbyOnlineActivity.class);
		i.putExtra("com.game.drisk.LobbyGame", id);
		// The password extra is added only when one is given. Id 0 opens an empty lobby to set up
		// and post.
		if (password != null) i.putExtra("com.game.drisk.LobbyPassword", password);
		return open(LobbyOnlineActivity.class, i).get();
	}

	static void awaitLoaded(LobbyOnlineActivity a) throws Exception {
		// getLobby is null until the lobby has loaded.
		await(() -> a.getLobby() != null && !a.isLoading());
	}

	static void longPress(View v) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		// Idling advances one second of looper time, which passes the long-press timeout before
		// the up arrives.
		ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
		v.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
	}

	/** The creator posts the lobby set up in the screen and waits for it to show its id. */
	static void post(LobbyOnlineActivity a) throws Exception {
		TestUtil.click(a, "Apply");
		// Confirms the dialog that Apply opens.
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		// The game id becomes positive only once the server has answered the post.
		await(() -> a.getLobby().getGameID() > 0 && ((TextView) a.findViewById(R.id.lobbyTitle)).getText().length() > 0);
	}

	/** A new lobby of the current account, posted with no password, first turn to slot 0, slot taps (1 AI, 2 closed). */
	static LobbyOnlineActivity createLobby(int... slotTaps) throws Exception {
		LobbyOnlineActivity a = lobby(0, null);
		((CheckBox) a.findViewById(R.id.lobbySettings).findViewWithTag("lobby_random_start")).setChecked(false);
		for (int i = 0; i < slotTaps.length; i++) {
			// Each tap moves a slot one state further. For example, createLobby(0, 0, 1, 2, 2, 2)
			// taps slot 2 once and slots 3 to 5 twice each.
			for (int n = 0; n < slotTaps[i]; n++) tap(slot(a, i));
		}
		post(a);
		return a;
	}

	/** The current account opens the lobby and takes a slot. */
	static LobbyOnlineActivity join(int id, int slot) throws Exception {
		LobbyOnlineActivity b = lobby(id, "");
		awaitLoaded(b);
		tap(slot(b, slot));
		TestUtil.click(b, "Apply");
		// Captured so the await can compare the slot with this account's id.
		int me = b.getAccount().getID();
		await(() -> !b.isLoading() && b.getLobby().getPlayers()[slot] == me);
		return b;
	}

	/** Alice's lobby with the slot taps, bob in slot 1, started by alice: her game screen after the first post. */
	static GameActivity startGame(int... slotTaps) throws Exception {
		use(alice);
		LobbyOnlineActivity a = createLobby(slotTaps);
		int id = a.getLobby().getGameID();
		use(bob);
		join(id, 1);
		use(alice);
		// Refresh reloads the lobby so the creator's screen sees the joined player, which enables
		// Apply.
		TestUtil.click(a, "Refresh");
		awaitLoaded(a);
		TestUtil.click(a, "Apply");
		Intent game = Shadows.shadowOf(a).getNextStartedActivity();
		// Opened through open so that tearDown closes the game screen too.
		started = open(GameActivity.class, game);
		GameActivity g = started.get();
		// Waits until the local database holds the game's turn 1 and the game state has a server
		// update time.
		await(() -> DatabaseAdapter.getInstance().selectTurn(id, 1) >= 0 && g.getGameState() != null && g.getGameState().getServerUpdated() > 0);
		return g;
	}

	@Test
	public void createPostsTheLobbySettings() throws Exception {
		use(alice);
		LobbyOnlineActivity a = lobby(0, null);
		((Spinner) a.findViewById(R.id.lobbySettings).findViewWithTag("lobby_turn_time")).setSelection(2);
		((CheckBox) a.findViewById(R.id.lobbySettings).findViewWithTag("lobby_fog_of_war")).setChecked(true);
		((EditText) a.findViewById(R.id.lobbySettings).findViewWithTag("lobby_password")).setText("pw");
		((Gallery) a.findViewById(R.id.mapGallery)).setSelection(3);
		post(a);

		GameState lobby = a.getLobby();
		assertEquals("asia", lobby.getMap());
		String[] turns = a.getResources().getStringArray(R.array.turn_values);
		assertEquals(Integer.parseInt(turns[2]), lobby.getTurnTime());
		assertEquals(1, lobby.getFogOfWar());
		assertEquals("pw", lobby.getPassword());
		assertEquals(alice.getID(), lobby.getCreatorID());
		assertTrue(((TextView) a.findViewById(R.id.lobbyTitle)).getText().toString().contains(Integer.toString(lobby.getGameID())));
	}

	@Test
	public void lobbyLoadsByIdAndTakesASlot() throws Exception {
		use(alice);
		LobbyOnlineActivity a = lobby(0, null);
		// After this long press and the taps below, the players are {0, 0, creator, 0, 1, 2}.
		longPress(slot(a, 2)); // the creator moves to slot 2
		tap(slot(a, 4)); // AI
		tap(slot(a, 5));
		tap(slot(a, 5)); // closed
		((EditText) a.findViewById(R.id.lobbySettings).findViewWithTag("lobby_password")).setText("pw");
		((Gallery) a.findViewById(R.id.mapGallery)).setSelection(0); // random
		post(a);
		int id = a.getLobby().getGameID();
		assertArrayEquals(new int[] {0, 0, alice.getID(), 0, 1, 2}, a.getLobby().getPlayers());
		assertEquals(2, SettingsManager.lobbyCreatorSlot());

		use(bob);
		LobbyOnlineActivity wrong = lobby(id, "");
		// The password prompt is the dialog whose view is an EditText.
		await(() -> wrong.getLobby() != null && Shadows.shadowOf(dialog()).getView() instanceof EditText);
		((EditText) Shadows.shadowOf(dialog()).getView()).setText("nope");
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		assertEquals(a.getString(R.string.multi_bad_password), dialogText());
		// Confirming the bad-password message finishes the screen.
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		assertTrue(wrong.isFinishing());

		// an invitation needs no password
		LobbyOnlineActivity b = lobby(id, "com.game.drisk.LobbyPassword");
		awaitLoaded(b);
		// Hidden while this account holds no slot; it is shown once the slot is taken (checked
		// below).
		assertEquals(View.GONE, b.findViewById(R.id.inviteButton).getVisibility());
		// Slot 2 is already taken, so this tap is expected to change nothing; only the slot 1 tap
		// takes effect.
		tap(slot(b, 2)); // taken
		tap(slot(b, 1));
		TestUtil.click(b, "Apply");
		await(() -> !b.isLoading() && b.getLobby().getPlayers()[1] == bob.getID());
		assertArrayEquals(new int[] {0, bob.getID(), alice.getID(), 0, 1, 2}, b.getLobby().getPlayers());
		// a random map was picked for everyone before the lobby was posted
		assertTrue(Arrays.asList(b.getResources().getStringArray(R.array.map_files)).indexOf(b.getLobby().getMap()) >= 2);
		assertEquals(View.VISIBLE, b.findViewById(R.id.inviteButton).getVisibility());
	}

	@Test
	public void longPressOnASlotFilledFromAGameStateAlone() throws Exception {
		use(alice);
		LobbyOnlineActivity a = lobby(0, null);
		MultiPSelect slot = (MultiPSelect) a.findViewById(R.id.overlay).findViewWithTag("0");
		slot.overlayPlayers(a.getLobby());
		// Filled only by overlayPlayers from the lobby's game state, with no slot taps.
		assertEquals(3, slot.getPlayerState());
		longPress(slot);
		assertNull(dialog());
	}

	@Test
	public void inviteSendsToAFriend() throws Exception {
		use(alice);
		LobbyOnlineActivity a = createLobby();
		use(bob);
		LobbyOnlineActivity b = lobby(a.getLobby().getGameID(), "");
		awaitLoaded(b);
		// bob's request is answered (and cached for bob) before the device switches to alice
		boolean[] asked = { false };
		// asked is set after the base listener has handled the success.
		FriendshipUtils.sendFriendRequest(b, 3, alice.getID(), new FriendshipUtils.FrienshipRequestListener(b) {
			@Override
			public void onSuccess(int code) {
				super.onSuccess(code);
				asked[0] = true;
			}
		});
		await(() -> asked[0]);
		use(alice);
		FriendshipUtils.sendFriendRequest(a, 3, bob.getID(), new FriendshipUtils.FrienshipRequestListener(a) {});
		// Waits until the creator's friend list holds exactly one entry.
		await(() -> FriendshipUtils.getFriends(a).length == 1);

		TestUtil.click(a, "Invite");
		// Picks the first friend in the list.
		Shadows.shadowOf(dialog()).clickOnItem(0);
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		// Waits for the dialog that reports one invited player.
		await(() -> !a.isLoading() && dialog().isShowing() && dialogText().equals(a.getString(R.string.multi_invited_list_single, 1)));
	}

	@Test
	public void lobbyChatReachesTheOtherPlayer() throws Exception {
		use(alice);
		LobbyOnlineActivity a = createLobby();
		EditText input = (EditText) a.findViewById(R.id.chatInput);
		input.setText("hello lobby");
		a.findViewById(R.id.chatButton).performClick();
		// The input is enabled again and the message is listed, so the send is done; the input was
		// cleared.
		await(() -> input.isEnabled() && chat(a).contains("hello lobby"));
		assertEquals("", input.getText().toString());

		use(bob);
		LobbyOnlineActivity b = lobby(a.getLobby().getGameID(), "");
		awaitLoaded(b);
		await(() -> chat(b).contains("hello lobby"));
	}

	/** The messages shown in the activity's chat list. */
	static String chat(OnlineActivity a) {
		ListView list = (ListView) a.findViewById(R.id.chatMessages);
		StringBuilder sb = new StringBuilder();
		// Only rows that are Cursors count; the text comes from their "message" column.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item instanceof Cursor) sb.append(((Cursor) item).getString(((Cursor) item).getColumnIndex("message"))).append('\n');
		}
		return sb.toString();
	}

	@Test
	public void filledLobbyStartsTheGame() throws Exception {
		use(alice);
		// slot 1 stays open, slot 2 AI, 3 to 5 closed
		LobbyOnlineActivity a = createLobby(0, 0, 1, 2, 2, 2);
		int id = a.getLobby().getGameID();
		assertArrayEquals(new int[] {alice.getID(), 0, 1, 2, 2, 2}, a.getLobby().getPlayers());
		// Apply stays disabled while slot 1 is open.
		assertFalse(a.findViewById(R.id.applyButton).isEnabled());

		use(bob);
		join(id, 1);

		use(alice);
		TestUtil.click(a, "Refresh");
		awaitLoaded(a);
		assertTrue(a.findViewById(R.id.applyButton).isEnabled());
		TestUtil.click(a, "Apply");
		Intent game = Shadows.shadowOf(a).getNextStartedActivity();
		assertEquals(GameActivity.class.getName(), game.getComponent().getClassName());
		assertEquals(id, game.getIntExtra(GameActivity.MULTIPLAYER, -1));
		assertTrue(game.getBooleanExtra(GameActivity.MULTIPLAYER_INIT, false));
		assertArrayEquals(new int[] {alice.getID(), bob.getID(), 1, 2, 2, 2}, game.getIntArrayExtra(GameActivity.MULTI_MAP));
		assertArrayEquals(new String[] {"alice", "bob"}, game.getStringArrayExtra(GameActivity.PLAYER_NAMES));
		assertEquals(a.getLobby().getMap(), game.getStringExtra(GameActivity.MAP_FILE));
		// Name and id arrays hold the players; PLAYER_MAP gives one entry per slot, and
		// PLAYER_NAMES lists only the two humans.
		assertArrayEquals(new int[] {0, 0, 2, 1, 1, 1}, game.getIntArrayExtra(GameActivity.PLAYER_MAP)); // humans, AI, none

		GameActivity g = open(GameActivity.class, game).get();
		await(() -> DatabaseAdapter.getInstance().selectTurn(id, 1) >= 0 && g.getGameState() != null && g.getGameState().getServerUpdated() > 0);
		// the lobby is gone: the game has started
		use(bob);
		lobby(id, "");
		// Opening the lobby after the start shows the game-started message.
		await(() -> dialog() != null && dialog().isShowing() && dialogText().equals(a.getString(R.string.multi_game_started)));
	}
}

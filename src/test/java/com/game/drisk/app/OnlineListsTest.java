/*
 * Robolectric tests for the online games list (MainOnlineActivity) and the join screen
 * (JoinOnlineActivity), run against the server that the TestUtil.Server rule provides. Each test
 * first builds lobbies and games on the server through the lobby, started and game helpers, using
 * the two accounts registered in start. It then opens a screen with open, refreshes it and reads
 * its rows through rows, row and idOf, which lay the list out so its row views exist. Dialog
 * helpers tap a dialog and then idle the main looper so that posted work runs before the
 * assertions. Loads off the main thread are waited for with await on a condition.
 */
package com.game.drisk.app;

import static com.game.drisk.TestUtil.alertMessage;
import static com.game.drisk.TestUtil.await;
import static com.game.drisk.TestUtil.call;
import static com.game.drisk.TestUtil.head;
import static com.game.drisk.TestUtil.slot;
import static com.game.drisk.TestUtil.text;
import static com.game.drisk.TestUtil.withdraw;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.support.v4.widget.CursorAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.game.drisk.R;
import com.game.drisk.SettingsManager;
import com.game.drisk.TestUtil;
import com.game.drisk.account.Account;

@RunWith(RobolectricTestRunner.class)
public class OnlineListsTest {
	/**
	 * The rule supplies the server for each test; a test can call stop on it to check what the
	 * screens do when the server is unreachable.
	 */
	@Rule
	public final TestUtil.Server server = new TestUtil.Server();
	/**
	 * Account ids returned by register; the device is logged in as me, and other is the opponent
	 * or lobby creator.
	 */
	private int me, other;

	@Before
	public void start() throws Exception {
		DipActivity.dipActivityCreate(RuntimeEnvironment.getApplication());
		TestUtil.freshDatabase();
		me = TestUtil.register("me@example.org", "secret", "me");
		other = TestUtil.register("other@example.org", "secret", "other");
		// this device is logged in as "me"
		SettingsManager.putAccount(new Account(me, 1, "me", "me@example.org"));
	}

	@Test
	public void myGamesShowTheCacheAndRefreshFromTheServer() throws Exception {
		// One lobby created by other in which me holds slot 1, and one started game where turn 0
		// belongs to me, so a refresh should list two games.
		int lobby = lobby(other, "");
		slot(me, lobby, 1, "");
		int running = started(me, 0);
		MainOnlineActivity list = open(MainOnlineActivity.class);
		// The database is fresh, so there is no cached game to show before the first refresh.
		assertEquals(0, rows(list));
		TestUtil.click(list, "Refresh");
		await(() -> rows(list) == 2);
		assertEquals("Game #" + running, idOf(list, 0));
		assertEquals("Game #" + lobby, idOf(list, 1));
		// The running game counts as "Your turn" and the lobby as "Waiting", which gives 1 and 1;
		// no game is finished yet.
		assertEquals("Your turn: 1 Waiting: 1 Completed: 0", text(list, R.id.currentGamesCount));
		assertTrue(list.findViewById(R.id.reloadButton).isEnabled());
		// the next visit shows the cached games before any refresh; a game gone from the server leaves on refresh
		withdraw(other, lobby);
		MainOnlineActivity again = open(MainOnlineActivity.class);
		assertEquals(2, rows(again));
		TestUtil.click(again, "Refresh");
		await(() -> rows(again) == 1);
		assertEquals("Game #" + running, idOf(again, 0));
		// no server: the error shows and Refresh can be pressed again
		server.stop();
		TestUtil.click(again, "Refresh");
		// The list keeps the single cached row from the last good refresh, and the re-enabled
		// button lets the user retry.
		await(() -> alertMessage().equals("Could not reach the server."));
		assertTrue(again.findViewById(R.id.reloadButton).isEnabled());
		assertEquals(1, rows(again));
	}

	@Test
	public void listOptionsHideGroups() throws Exception {
		int lobby = lobby(other, "");
		slot(me, lobby, 1, "");
		int running = started(me, 0);
		MainOnlineActivity list = refreshed();
		// Opens the list options dialog; item 0 is the lobby group, and tapping it clears that
		// group before the positive button confirms.
		TestUtil.click(list, "Show");
		ShadowLooper.idleMainLooper();
		AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Lobby games", options.getListView().getAdapter().getItem(0));
		Shadows.shadowOf(options).clickOnItem(0);
		positive(options);
		await(() -> rows(list) == 1);
		assertEquals("Game #" + running, idOf(list, 0));
		// The cleared choice is stored as list view option 3, so the hidden group stays hidden on
		// later visits.
		assertFalse(SettingsManager.listViewOption(3));
	}

	@Test
	public void openingAGameGoesToItsLobbyOrBoard() throws Exception {
		int lobby = lobby(other, "");
		slot(me, lobby, 1, "");
		int running = started(me, 0);
		MainOnlineActivity list = refreshed();
		// Row 1 holds the lobby, because the running game is listed first.
		clickRow(list, 1);
		Intent next = Shadows.shadowOf(list).getNextStartedActivity();
		assertEquals(LobbyOnlineActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(lobby, next.getIntExtra("com.game.drisk.LobbyGame", 0));
		clickRow(list, 0);
		next = Shadows.shadowOf(list).getNextStartedActivity();
		assertEquals(GameActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(running, next.getIntExtra("com.game.drisk.Multiplayer", 0));
		assertEquals(me, next.getIntExtra("com.game.drisk.AccountID", 0));
		// The default passed is true, so this assertion passes only if the extra is present and
		// set to false.
		assertFalse(next.getBooleanExtra("com.game.drisk.MultiplayerInit", true));
	}

	@Test
	public void removeFinishedGamesThroughTheContextMenu() throws Exception {
		// One game that is me's turn, then two games that other withdraws from, which the list
		// counts as completed (Completed: 2).
		int running = started(me, 0);
		withdraw(other, started(me, 0));
		withdraw(other, started(me, 0));
		MainOnlineActivity list = refreshed();
		assertEquals("Your turn: 1 Waiting: 0 Completed: 2", text(list, R.id.currentGamesCount));
		// a running game can't be removed
		AlertDialog menu = contextMenu(list, 0);
		ArrayList<View> header = new ArrayList<View>();
		menu.getWindow().getDecorView().findViewsWithText(header, "Game #" + running, View.FIND_VIEWS_WITH_TEXT);
		assertEquals(1, header.size());
		// choose still taps the item but reports it as disabled, because a running game can't be
		// removed.
		assertFalse(choose(menu, "Remove game"));
		menu.dismiss();
		// Removes the completed game in row 1, which takes the list from 3 rows to 2.
		assertTrue(choose(contextMenu(list, 1), "Remove game"));
		await(() -> rows(list) == 2);
		// The bulk action removes the one completed game that is left, so 1 row remains and the
		// alert reports a count of 1.
		assertTrue(choose(contextMenu(list, 0), "Remove completed games"));
		await(() -> rows(list) == 1);
		assertEquals("1 game removed.", alertMessage());
		// the server forgot them too
		TestUtil.click(list, "Refresh");
		await(() -> list.findViewById(R.id.reloadButton).isEnabled());
		assertEquals(1, rows(list));
		assertEquals("Game #" + running, idOf(list, 0));
	}

	@Test
	public void browseFilterAndLoadMore() throws Exception {
		// Twelve lobbies in all: the password game is created first and then eleven open ones
		// follow.
		int locked = lobby(other, "pw");
		for (int i = 0; i < 11; i++) lobby(other, "");
		JoinOnlineActivity join = open(JoinOnlineActivity.class);
		TestUtil.click(join, "Refresh");
		// The first page holds 10 games and the label counts the 2 that are not loaded yet.
		await(() -> rows(join) == 10);
		assertEquals("Load more (2 left)", text(join, R.id.load_more_label));
		join.findViewById(R.id.loadMoreButton).performClick();
		await(() -> rows(join) == 12);
		// The password game, created first, comes last in the fully loaded list.
		assertEquals("Game #" + locked, idOf(join, 11));
		assertEquals(View.GONE, join.findViewById(R.id.loadMoreButton).getVisibility());
		// leave out password games
		TestUtil.click(join, "Filter");
		Dialog filter = ShadowDialog.getLatestDialog();
		((CheckBox) filter.findViewById(R.id.filter_password)).setChecked(false);
		// Cancelling the filter dialog still stores the unchecked option, as the final assertion
		// on SettingsManager shows.
		filter.cancel();
		TestUtil.click(join, "Refresh");
		await(() -> rows(join) == 10);
		join.findViewById(R.id.loadMoreButton).performClick();
		// The same 10 plus 1 pages add up to the 11 open games once the password game is filtered
		// out.
		await(() -> rows(join) == 11);
		assertFalse(SettingsManager.multiFilterPassword());
	}

	@Test
	public void joinAListedGame() throws Exception {
		int locked = lobby(other, "pw");
		int open = lobby(other, "");
		JoinOnlineActivity join = open(JoinOnlineActivity.class);
		TestUtil.click(join, "Refresh");
		await(() -> rows(join) == 2);
		// Row 0 is the open game, which was created after the password game; it starts its lobby
		// at once with an empty password extra.
		clickRow(join, 0);
		Intent next = Shadows.shadowOf(join).getNextStartedActivity();
		assertEquals(LobbyOnlineActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(open, next.getIntExtra("com.game.drisk.LobbyGame", 0));
		assertEquals("", next.getStringExtra("com.game.drisk.LobbyPassword"));
		// a password game asks for its password
		clickRow(join, 1);
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		input(prompt).setText("nope");
		positive(prompt);
		// A wrong password shows an alert and starts no activity.
		assertEquals("Wrong game password.", alertMessage());
		assertEquals(null, Shadows.shadowOf(join).getNextStartedActivity());
		clickRow(join, 1);
		prompt = ShadowAlertDialog.getLatestAlertDialog();
		input(prompt).setText("pw");
		positive(prompt);
		next = Shadows.shadowOf(join).getNextStartedActivity();
		assertEquals(locked, next.getIntExtra("com.game.drisk.LobbyGame", 0));
		assertEquals("pw", next.getStringExtra("com.game.drisk.LobbyPassword"));
	}

	@Test
	public void joinById() throws Exception {
		int open = lobby(other, "");
		JoinOnlineActivity join = open(JoinOnlineActivity.class);
		TestUtil.click(join, "Game ID");
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		// Confirming the prompt with nothing entered gives a toast and opens nothing.
		positive(prompt);
		assertEquals("Invalid game number", ShadowToast.getTextOfLatestToast());
		assertEquals(null, Shadows.shadowOf(join).getNextStartedActivity());
		// Tries the existing lobby id and the id just after it, for which no game was created; the
		// screen starts the lobby for both without checking the id.
		for (int id : new int[] { open, open + 1 }) {
			TestUtil.click(join, "Game ID");
			prompt = ShadowAlertDialog.getLatestAlertDialog();
			input(prompt).setText(Integer.toString(id));
			positive(prompt);
			Intent next = Shadows.shadowOf(join).getNextStartedActivity();
			assertEquals(LobbyOnlineActivity.class.getName(), next.getComponent().getClassName());
			assertEquals(id, next.getIntExtra("com.game.drisk.LobbyGame", 0));
			if (id != open) {
				// an unknown id: the lobby says so
				Robolectric.buildActivity(LobbyOnlineActivity.class, next).setup();
				await(() -> alertMessage().equals("Game not found."));
			}
		}
	}

	// ---- the screens

	private MainOnlineActivity refreshed() throws Exception {
		// The list is ready once the reload button is enabled again, which ends the refresh, and
		// at least one row is present.
		MainOnlineActivity list = open(MainOnlineActivity.class);
		TestUtil.click(list, "Refresh");
		await(() -> list.findViewById(R.id.reloadButton).isEnabled() && rows(list) > 0);
		return list;
	}

	private static <T extends Activity> T open(Class<T> screen) throws Exception {
		// setup runs the full lifecycle; the explicit intent names the screen class itself.
		T activity = Robolectric.buildActivity(screen, new Intent(RuntimeEnvironment.getApplication(), screen)).setup().get();
		ListView games = (ListView) activity.findViewById(R.id.gamesList);
		// the cached list is loaded
		await(() -> games.getAdapter() != null && ((CursorAdapter) games.getAdapter()).getCursor() != null);
		return activity;
	}

	private static int rows(Activity activity) {
		ListView games = (ListView) activity.findViewById(R.id.gamesList);
		// Measures and lays out at 480 by 8000 pixels so that the ListView creates a child view
		// for every row, up to the 12 used here; row and idOf depend on this.
		games.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
		games.layout(0, 0, 480, 8000);
		// Before the adapter is set, the count is 0.
		return games.getAdapter() == null ? 0 : games.getAdapter().getCount();
	}

	private static View row(Activity activity, int position) {
		rows(activity);
		// The child index equals the adapter position only because the list is never scrolled, so
		// the first visible row is position 0.
		return ((ListView) activity.findViewById(R.id.gamesList)).getChildAt(position);
	}

	private static String idOf(Activity activity, int position) {
		return ((TextView) row(activity, position).findViewById(R.id.list_game_id)).getText().toString();
	}

	private static void clickRow(Activity activity, int position) {
		ListView games = (ListView) activity.findViewById(R.id.gamesList);
		// Passes the laid-out row view and the adapter's item id, then idles the looper so that a
		// started activity or a posted dialog takes effect.
		games.performItemClick(row(activity, position), position, games.getAdapter().getItemId(position));
		ShadowLooper.idleMainLooper();
	}

	private static AlertDialog contextMenu(Activity activity, int position) {
		// Robolectric shows the context menu as an AlertDialog, so the latest dialog is that menu.
		row(activity, position).performLongClick();
		ShadowLooper.idleMainLooper();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Picks the menu item by its title; answers whether it was enabled. */
	private static boolean choose(AlertDialog menu, String title) {
		// The adapter's items are MenuItem objects, so the title and the enabled flag are read
		// from them directly.
		ListAdapter items = menu.getListView().getAdapter();
		int i = 0;
		while (!((MenuItem) items.getItem(i)).getTitle().toString().equals(title)) i++;
		boolean enabled = ((MenuItem) items.getItem(i)).isEnabled();
		Shadows.shadowOf(menu).clickOnItem(i);
		ShadowLooper.idleMainLooper();
		return enabled;
	}

	private static void positive(AlertDialog dialog) {
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	private static EditText input(AlertDialog prompt) {
		// Takes the first EditText among the dialog's touchable views; a prompt without one makes
		// get(0) throw.
		ArrayList<View> all = prompt.getWindow().getDecorView().getTouchables();
		all.removeIf(v -> !(v instanceof EditText));
		return (EditText) all.get(0);
	}

	// ---- the other players, on the wire

	/** A game "me" plays against "other", started by the creator; turn 0 is "me", 1 is "other". */
	private int started(int creator, int turn) throws Exception {
		// The creator opens a lobby, other takes slot 1, and then the creator posts the game with
		// me and other in the first two slots, followed by four slot values of 2.
		int id = lobby(creator, "");
		slot(other, id, 1, "");
		game(creator, id, turn, new int[] { me, other, 2, 2, 2, 2 });
		return id;
	}

	private static int lobby(int creator, String password) throws Exception {
		// Sends one request through call: a header with a fixed code, then the creator and the
		// slot values. The returned int is used by the tests as the new game's id.
		return call(out -> {
			head(out, 65541);
			out.writeInt(0);
			out.writeInt(creator);
			for (int s : new int[] { creator, 0, 0, 0, 2, 2 }) out.writeInt(s);
			// The map name and the password are sent as newline-terminated text; an empty password
			// makes an open lobby.
			out.writeBytes("classic\n" + password + "\n");
			out.writeByte(0);
			out.writeInt(0);
			out.write(new byte[8]);
		}, 1);
	}

	private static void game(int user, int game, int turn, int[] slots) throws Exception {
		// Posts the game state for game as user, with turn as a single byte followed by the slot
		// values; unlike lobby, it passes 0 to call and ignores the result.
		call(out -> {
			head(out, 65540);
			out.writeInt(game);
			out.writeInt(user);
			out.writeByte(turn);
			out.writeShort(1);
			out.writeByte(2);
			out.writeShort(0);
			out.writeByte(0);
			for (int s : slots) out.writeInt(s);
			out.write(new byte[2 + 18]);
			out.writeInt(0);
			out.writeInt(0);
		}, 0);
	}
}

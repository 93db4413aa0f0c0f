/*
 * Robolectric tests for the hub's tabs: invites, messages, friends, profile, leaderboards and
 * tournaments. login resets the database, signs a player up through the app and opens the hub;
 * Peer plays the other players by writing the server protocol directly on one connection per
 * batch, so the hub then has data to load. Because the hub loads on network threads that post back
 * to the main looper, each step waits with waitFor before it checks views. PostShadow records what
 * the tournaments tab posts to its web view.
 */
package com.game.drisk.ui.tabs;

import static com.game.drisk.TestUtil.account;
import static com.game.drisk.TestUtil.call;
import static com.game.drisk.TestUtil.head;
import static com.game.drisk.TestUtil.str;
import static com.game.drisk.TestUtil.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.game.drisk.R;
import com.game.drisk.SettingsManager;
import com.game.drisk.TestUtil;
import com.game.drisk.account.Encrypt;
import com.game.drisk.account.Friendship;
import com.game.drisk.app.FriendsActivity;
import com.game.drisk.app.LobbyOnlineActivity;
import com.game.drisk.db.DatabaseAdapter;
import com.game.drisk.ui.PlayerCard;

@RunWith(RobolectricTestRunner.class)
public class FriendsHubTest {
	@Rule
	public final TestUtil.Server server = new TestUtil.Server();

	@Test
	public void invites() throws Exception {
		FriendsActivity hub = login("alice");
		Peer bob = Peer.register("bob");
		// Slot 1 open (0), so the invite is to a lobby alice can join.
		int lobby = bob.lobby(0);
		bob.invite(lobby, hub.getAccount().getID());

		hub.findViewById(R.id.tab_invites).performClick();
		TestUtil.click(hub, "Refresh");
		ListView list = (ListView) hub.findViewById(R.id.gamesList);
		waitFor(() -> list.getChildCount() == 1);
		assertEquals("1", text(hub, R.id.newInviteCount));

		ViewGroup row = (ViewGroup) list.getChildAt(0);
		// In an invite row, child 1 opens the lobby and child 0 selects the row for the Delete
		// action.
		row.getChildAt(1).performClick();
		Intent open = shadowOf(hub).getNextStartedActivity();
		assertEquals(LobbyOnlineActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(lobby, open.getIntExtra("com.game.drisk.LobbyGame", 0));

		row.getChildAt(0).performClick();
		TestUtil.click(hub, "Delete");
		waitFor(() -> list.getAdapter().getCount() == 0);
		TestUtil.click(hub, "Refresh");
		// Refresh disables the reload button until its load ends; once enabled again the list
		// shows that the deleted invite did not come back from the server.
		waitFor(() -> hub.findViewById(R.id.reloadButton).isEnabled());
		assertEquals(0, list.getAdapter().getCount());
	}

	@Test
	public void messages() throws Exception {
		FriendsActivity hub = login("alice");
		int me = hub.getAccount().getID();
		Peer bob = Peer.register("bob");
		int lobby = bob.lobby(0);
		// use up message ids so bob's message gets his own user id (a send once deleted the local row whose id equalled the recipient's)
		bob.say(lobby, 0, "x", bob.id - 1);
		// A private message (game -1) to alice naming the lobby and a number too long for a game
		// id.
		bob.say(-1, me, "join #" + lobby + ", not #99999999999", 1);

		hub.findViewById(R.id.tab_messages).performClick();
		TestUtil.click(hub, "Refresh");
		ListView list = (ListView) hub.findViewById(R.id.conversationList);
		waitFor(() -> list.getChildCount() == 1);
		assertEquals("1", text(hub, R.id.newMessageCount));

		((ViewGroup) list.getChildAt(0)).getChildAt(1).performClick();
		waitFor(() -> list.getChildCount() == 1 && list.getChildAt(0).findViewById(R.id.list_message_text) != null);
		TextView message = (TextView) list.getChildAt(0).findViewById(R.id.list_message_text);
		assertEquals("bob: join #" + lobby + ", not #99999999999", message.getText().toString());
		assertEquals(View.GONE, hub.findViewById(R.id.newMessageCount).getVisibility());
		ClickableSpan[] links = ((Spanned) message.getText()).getSpans(0, message.length(), ClickableSpan.class);
		assertEquals(1, links.length); // a number too long for a game id is no link
		// Clicking the one link opens the lobby it names.
		links[0].onClick(message);
		Intent open = shadowOf(hub).getNextStartedActivity();
		assertEquals(lobby, open.getIntExtra("com.game.drisk.LobbyGame", 0));

		((EditText) hub.findViewById(R.id.messageInput)).setText("hello");
		TestUtil.click(hub, "Send");
		waitFor(() -> list.getChildCount() == 2);
		assertEquals("You: hello", ((TextView) list.getChildAt(1).findViewById(R.id.list_message_text)).getText().toString());

		((ViewGroup) list.getChildAt(0)).getChildAt(0).performClick();
		TestUtil.click(hub, "Delete");
		waitFor(() -> list.getChildCount() == 1);
		TestUtil.click(hub, "Conversations");
		waitFor(() -> list.getChildCount() == 1 && list.getChildAt(0).findViewById(R.id.list_conversation_source) != null);
	}

	@Test
	public void composeToFriend() throws Exception {
		FriendsActivity hub = login("alice");
		int me = hub.getAccount().getID();
		Peer bob = Peer.register("bob");
		bob.friend(me);
		// Each side asks for the other's friendship, so they end up as friends.
		Peer.as(me, "alice").friend(bob.id);

		hub.findViewById(R.id.tab_messages).performClick();
		TestUtil.click(hub, "New");
		AlertDialog pick = ShadowAlertDialog.getLatestAlertDialog();
		// The hub has not loaded friends yet, so the first pick shows the no-friends message.
		assertEquals(hub.getString(R.string.multi_no_friends), shadowOf(pick).getMessage());
		pick.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		// Waits past the progress dialog shown while friends load, for the pick list that follows.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != pick && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		ShadowLooper.idleMainLooper();
		assertEquals(View.VISIBLE, hub.findViewById(R.id.messageInput).getVisibility());

		// a send that fails keeps the thread: the same send goes through once the server is back
		server.stop();
		((EditText) hub.findViewById(R.id.messageInput)).setText("hi");
		TestUtil.click(hub, "Send");
		// The send button is enabled again once the failed send ends.
		waitFor(() -> hub.findViewById(R.id.messageSend).isEnabled());
		server.restart();
		// The restarted server needs both accounts again for the retried send.
		Peer.register("alice", "bob");
		TestUtil.click(hub, "Send");
		ListView list = (ListView) hub.findViewById(R.id.conversationList);
		waitFor(() -> list.getChildCount() == 1);
		assertEquals("You: hi", ((TextView) list.getChildAt(0).findViewById(R.id.list_message_text)).getText().toString());
	}

	@Test
	public void friends() throws Exception {
		FriendsActivity hub = login("alice");
		// Both peers are registered on one connection; only bob sends a request.
		Peer bob = Peer.register("bob", "carol")[0];
		bob.friend(hub.getAccount().getID());

		hub.findViewById(R.id.tab_friends).performClick();
		TestUtil.click(hub, "Refresh");
		ListView list = (ListView) hub.findViewById(R.id.friendsList);
		waitFor(() -> row(list, "bob") != null);
		assertEquals("Friend requests", category(list, "bob"));
		assertEquals("1", text(hub, R.id.newFriendCount));

		row(list, "bob").findViewById(R.id.friendAdd).performClick();
		confirm();
		waitFor(() -> "Friends".equals(category(list, "bob")));
		assertEquals(View.GONE, hub.findViewById(R.id.newFriendCount).getVisibility());

		TestUtil.click(hub, "Add friend");
		// An unknown name gives a toast; carol then shows under sent requests.
		answer("zed");
		waitFor(() -> "zed was not found".equals(ShadowToast.getTextOfLatestToast()));
		TestUtil.click(hub, "Add friend");
		answer("carol");
		waitFor(() -> "Requests sent".equals(category(list, "carol")));
		assertEquals("carol added", ShadowToast.getTextOfLatestToast());

		row(list, "carol").findViewById(R.id.friendBlock).performClick();
		confirm();
		waitFor(() -> "Blocked".equals(category(list, "carol")));
		row(list, "bob").findViewById(R.id.friendDelete).performClick();
		confirm();
		waitFor(() -> row(list, "bob") == null);

		// A long click on a friend row opens their player card.
		row(list, "carol").performLongClick();
		assertTrue(ShadowDialog.getLatestDialog() instanceof PlayerCard);
	}

	@Test
	public void friendshipReadsBackAsSent() throws Exception {
		ByteArrayOutputStream sent = new ByteArrayOutputStream();
		// The name contains a non-ASCII letter, so this also checks it survives the write and
		// read.
		new Friendship(100, "zoë", 101, "bob", 1).send(new DataOutputStream(sent));
		Friendship read = new Friendship(new DataInputStream(new ByteArrayInputStream(sent.toByteArray())));
		assertEquals("Friendship[100: zoë, 101: bob, 1]", read.toString());
	}

	@Test
	public void addFriendFromGamePlayerMenu() throws Exception {
		FriendsActivity hub = login("alice");
		Peer bob = Peer.register("bob");
		Intent open = new Intent(hub, LobbyOnlineActivity.class).putExtra("com.game.drisk.LobbyGame", bob.lobby(0));
		LobbyOnlineActivity lobby = Robolectric.buildActivity(LobbyOnlineActivity.class, open).setup().get();
		waitFor(() -> text(lobby, R.id.lobbyTitle).length() > 0);

		long now = SystemClock.uptimeMillis();
		lobby.findViewById(R.id.lobbySlots).findViewWithTag("0")
				.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
		// Advancing the clock by 1 s turns the touch-down into a long press, which opens the
		// player menu whose item 1 adds bob as a friend.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		waitFor(() -> "bob added".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, DatabaseAdapter.getInstance().getFriendship(hub.getAccount().getID(), bob.id).getStatus());
	}

	@Test
	public void profile() throws Exception {
		FriendsActivity hub = login("alice");
		Peer.register("bob");
		hub.findViewById(R.id.tab_profile).performClick();
		assertEquals("alice@example.com", text(hub, R.id.emailValue));
		assertEquals("dRisk account", text(hub, R.id.accountValue));

		hub.findViewById(R.id.nameValue).performClick();
		answer("bob");
		// A name already used by bob is refused with that message; the second name is accepted and
		// stored.
		waitFor(() -> hub.getString(R.string.account_username_used).equals(message()));
		hub.findViewById(R.id.nameValue).performClick();
		answer("alicia");
		waitFor(() -> "alicia".equals(text(hub, R.id.nameValue)));
		assertEquals("alicia", text(hub, R.id.username));
		assertEquals("alicia", SettingsManager.getAccountName());

		ShadowToast.reset();
		hub.findViewById(R.id.passwordValue).performClick();
		answer("newpass");
		waitFor(() -> "Done".equals(ShadowToast.getTextOfLatestToast()));
		// The new password is checked by logging in directly: ids of 100 or more are users, lower
		// values are error codes.
		assertTrue(Peer.login("alice@example.com", "newpass") >= 100);

		TestUtil.click(hub, "Player card");
		assertTrue(ShadowDialog.getLatestDialog() instanceof PlayerCard);

		TestUtil.click(hub, "Log out");
		confirm();
		assertTrue(hub.isFinishing());
		// Logging out finishes the hub and clears the stored account id to -1.
		assertEquals(-1, SettingsManager.getAccountID());
	}

	@Test
	public void leaderboards() throws Exception {
		FriendsActivity hub = login("alice");
		Peer.as(hub.getAccount().getID(), "alice").win();
		// alice plus 41 players makes 42 entries; with 20 a page that is 3 pages of 20, 20 and 2.
		String[] names = new String[41];
		for (int i = 0; i < names.length; i++) {
			names[i] = "p" + i;
		}
		Peer.lose(Peer.register(names));

		hub.findViewById(R.id.tab_leaderboards).performClick();
		waitFor(() -> "[ 1 / 3 ]".equals(text(hub, R.id.leaderboard_footer_page)));
		ListView list = (ListView) hub.findViewById(R.id.leaderboardList);
		assertEquals(20, list.getAdapter().getCount());
		assertEquals("1025", text(hub.findViewById(R.id.leaderboard_single), R.id.list_leaderboard_score));
		String[][] pages = { { "next", "[ 2 / 3 ]" }, { "last", "[ 3 / 3 ]" }, { "prev", "[ 2 / 3 ]" }, { "first", "[ 1 / 3 ]" } };
		int[] buttons = { R.id.leaderboard_footer_next, R.id.leaderboard_footer_last, R.id.leaderboard_footer_prev, R.id.leaderboard_footer_first };
		for (int i = 0; i < buttons.length; i++) {
			final String page = pages[i][1];
			hub.findViewById(buttons[i]).performClick();
			waitFor(() -> page.equals(text(hub, R.id.leaderboard_footer_page)));
			// Only the "last" page (i == 1) holds 2 rows.
			assertEquals(pages[i][0], i == 1 ? 2 : 20, list.getAdapter().getCount());
		}

		TestUtil.click(hub, "Leaderboard");
		// Item 1 switches to the wins board, where alice's single win puts her first.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		waitFor(() -> " [ Wins ]".equals(text(hub, R.id.titleLeaderboardWhich)) && list.getChildCount() > 0
				&& "1".equals(text(list.getChildAt(0), R.id.list_leaderboard_score)));
		assertEquals("alice", text(list.getChildAt(0), R.id.list_leaderboard_name));
		list.getChildAt(0).performClick();
		assertTrue(ShadowDialog.getLatestDialog() instanceof PlayerCard);
	}

	@Test
	@Config(shadows = PostShadow.class)
	public void tournaments() throws Exception {
		// The & in the name checks that it is form-encoded as %26 in the post.
		FriendsActivity hub = login("al&ice");
		hub.findViewById(R.id.tab_tournaments).performClick();
		assertEquals("https://tournaments.example/drisk/tournaments/", PostShadow.url);
		// The post carries the user id 100 of the only registered account, and auth encrypts the
		// name followed by that id.
		assertEquals("driskID=100&username=al%26ice&auth=" + Encrypt.encrypt("al&ice100"), new String(PostShadow.data));
	}

	@Implements(WebView.class)
	public static class PostShadow extends ShadowWebView {
		static String url;
		static byte[] data;

		@Implementation
		protected void postUrl(String url, byte[] data) {
			PostShadow.url = url;
			PostShadow.data = data;
		}
	}

	private static View row(ListView list, String name) {
		for (int i = 0; i < list.getChildCount(); i++) {
			if (name.equals(text(list.getChildAt(i), R.id.list_friendship_name))) {
				return list.getChildAt(i);
			}
		}
		return null;
	}

	private static String category(ListView list, String name) {
		View row = row(list, name);
		return row == null ? null : text(row, R.id.titleCategoryLabel);
	}

	private static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Types the answer into the latest prompt and presses its OK button. */
	private static void answer(String text) {
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(prompt).getView()).setText(text);
		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	private static String message() {
		CharSequence message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage();
		return message == null ? null : message.toString();
	}

	/** Runs the main looper, its clock going on 10 ms a step, until the condition holds (network threads post their results to it). */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// TestUtil.await checks the condition between steps and ends the wait on its own terms if
		// it never holds.
		TestUtil.await(condition, () -> ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS));
	}

	/** Registers through the app's account connection and stores the account as the app does on login; opens the hub. */
	public static FriendsActivity login(String name) throws Exception {
		// Each test starts from an empty database, so the account stored here is the only one.
		TestUtil.freshDatabase();
		ActivityController<FriendsActivity> hub = Robolectric.buildActivity(FriendsActivity.class).create();
		// The account is stored before start, so the hub sees a signed-in user from its first
		// start.
		SettingsManager.putAccount(TestUtil.signUp(hub.get(), name, "example.com"));
		return hub.start().postCreate(null).resume().visible().get();
	}

	/** Other players, speaking the protocol to the stand-in server directly (requests batched on one connection). */
	public static class Peer {
		public int id;
		public String name;

		public static Peer as(int id, String name) {
			Peer p = new Peer();
			p.id = id;
			p.name = name;
			return p;
		}

		public static Peer register(String name) throws IOException {
			return register(new String[] { name })[0];
		}

		public static Peer[] register(final String... names) throws IOException {
			// All sign-ups go on one connection; replies are read back in the same order.
			DataInputStream in = call(out -> {
				for (String name : names) {
					account(out, 1, name + "@example.com", "x", name);
				}
			});
			Peer[] peers = new Peer[names.length];
			for (int i = 0; i < names.length; i++) {
				// Each reply is an int, the new user id, then a length-prefixed block that is
				// skipped.
				in.readInt();
				peers[i] = as(in.readInt(), names[i]);
				in.skipBytes(in.readInt());
			}
			return peers;
		}

		/** Logs in (ACCOUNT mode 0); the user id, or the error code (below 100). */
		public static int login(String email, String password) throws Exception {
			final String encrypted = Encrypt.encrypt(password);
			// The password is sent encrypted, as the app sends it.
			DataInputStream in = call(out -> account(out, 0, email, encrypted, ""));
			in.readInt();
			return in.readInt();
		}

		/** Creates a lobby with this player in slot 0, the given slot 1 (0 open, 1 AI) and the rest closed. */
		public int lobby(int second) throws IOException {
			// Returns the game id of the single lobby made for this player.
			return lobbies(second, this)[0];
		}

		public void invite(final int lobby, final int user) throws IOException {
			call(out -> {
				head(out, 65571);
				out.writeInt(id);
				out.writeInt(lobby);
				out.writeInt(1);
				out.writeInt(user);
			});
		}

		/** Posts a chat message the given times: game -1 is a private message to the target. */
		public void say(final int game, final int target, final String text, final int times) throws IOException {
			call(out -> {
				for (int i = 0; i < times; i++) {
					head(out, 65559);
					out.writeInt(game);
					out.writeInt(id);
					out.writeInt(Integer.MAX_VALUE);
					out.writeInt(game);
					out.writeInt(id);
					out.writeBytes(name + "\n");
					out.writeInt(target);
					out.writeBytes(text + "\n");
				}
			});
		}

		/** Asks for (or accepts) the user's friendship. */
		public void friend(final int user) throws IOException {
			call(out -> {
				head(out, 65584);
				out.writeInt(-1);
				out.writeInt(id);
				out.writeInt(3);
				str(out, Integer.toString(user));
			});
		}

		/** Wins a game against a dead AI. */
		public void win() throws IOException {
			final int game = lobby(1);
			// Starts the game straight away with this player and the AI slot, which the server
			// counts as a win.
			call(out -> start(out, game, id, -1, 2, 2, 2, 2));
		}

		/** Each withdraws from a running game against the AI. */
		public static void lose(final Peer... peers) throws IOException {
			// One lobby per peer is created first, so the batch below can start and leave each
			// game.
			final int[] games = lobbies(1, peers);
			call(out -> {
				for (int i = 0; i < peers.length; i++) {
					peers[i].start(out, games[i], peers[i].id, 1, 2, 2, 2, 2);
					head(out, 65543);
					out.writeInt(peers[i].id);
					out.writeInt(1);
					out.writeInt(games[i]);
				}
			});
		}

		private static int[] lobbies(final int second, final Peer... peers) throws IOException {
			DataInputStream in = call(out -> {
				// One lobby request per peer, all on one connection.
				for (Peer p : peers) {
					head(out, 65541);
					out.writeInt(0);
					out.writeInt(p.id);
					for (int slot : new int[] { p.id, second, 2, 2, 2, 2 }) {
						out.writeInt(slot);
					}
					out.writeBytes("earth\n\n");
					out.writeByte(0);
					out.writeInt(0);
					out.write(new byte[] { 0, 0, 1 | 8, 0, 0, 0, 0, 0 });
				}
			});
			int[] games = new int[peers.length];
			for (int i = 0; i < peers.length; i++) {
				// Each reply is three ints; the middle one is the new game id.
				in.readInt();
				games[i] = in.readInt();
				in.readInt();
			}
			return games;
		}

		/** The creator's first post of a lobby: the game starts with these slots, the creator to move. */
		private void start(DataOutputStream out, int game, int... slots) throws IOException {
			head(out, 65540);
			out.writeInt(game);
			out.writeInt(id);
			out.writeByte(0);
			out.writeShort(0);
			out.writeByte(0);
			out.writeShort(0);
			out.writeByte(0);
			for (int slot : slots) {
				out.writeInt(slot);
			}
			out.writeByte(0);
			// One byte and 18 zero bytes close the post; Wire.game in TurnNotificationTest writes
			// users + 18 zero bytes at the same place.
			out.write(new byte[18]);
			out.writeInt(0);
			out.writeInt(0);
		}
	}
}

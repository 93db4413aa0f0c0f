/*
 * Robolectric tests for turn notifications: logging in schedules a repeating alarm, and each alarm
 * (or push broadcast) runs a poll against the test server that posts a single notification and
 * picks the screen it opens. The setup registers two accounts and stores the first as the
 * signed-in user. The Wire helpers then write requests as the other player's device would, so the
 * poll has new turns, lobbies, invites, messages or friend requests to find. runJoin waits for the
 * poll's network threads, so the notification manager and started activities can be read right
 * after each poll.
 */
package com.game.drisk.services;

import static com.game.drisk.TestUtil.call;
import static com.game.drisk.TestUtil.head;
import static com.game.drisk.TestUtil.slot;
import static com.game.drisk.TestUtil.withdraw;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.game.drisk.R;
import com.game.drisk.SettingsManager;
import com.game.drisk.TestUtil;
import com.game.drisk.account.Account;
import com.game.drisk.app.FriendsActivity;
import com.game.drisk.app.GameActivity;
import com.game.drisk.app.LobbyOnlineActivity;
import com.game.drisk.app.MainOnlineActivity;
import com.game.drisk.app.OnlineActivity;
import com.game.drisk.db.DatabaseAdapter;
import com.game.drisk.multi.MultiUtil;
import com.game.drisk.ui.tabs.FriendsHubTest;
import com.game.drisk.ui.tabs.FriendsHubTest.Peer;

@RunWith(RobolectricTestRunner.class)
public class TurnNotificationTest {
	/**
	 * A fresh server for each test; every Wire and Peer call and every poll goes to it.
	 */
	@Rule
	public final TestUtil.Server server = new TestUtil.Server();
	private Application app;
	private ActivityController<MainOnlineActivity> online;
	/**
	 * User ids of the signed-in account and of the second account that plays against it.
	 */
	private int me, other;

	@Before
	public void start() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// The database is reset before the activity is created, so nothing left by an earlier test
		// is seen as already notified.
		TestUtil.freshDatabase();
		// Only created here: each test moves it through start and resume itself, and the alarm
		// checks depend on that resume.
		online = Robolectric.buildActivity(MainOnlineActivity.class).create();
		Account mine = register("me");
		me = mine.getID();
		other = register("other").getID();
		// Storing the account is what logs "me" in; registering "other" alone does not.
		SettingsManager.putAccount(mine);
	}

	@Test
	public void loginSetsThePollingAlarm() {
		online.start().resume();
		// The default polling interval is 30 minutes (30 * 60000 = 1800000 ms), and the alarm's
		// intent carries the signed-in user id under drisk_id for the receiver.
		ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		assertEquals(30 * 60000, alarm.interval);
		Intent poll = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(TurnNotificationReceiver.class.getName(), poll.getComponent().getClassName());
		assertEquals(me, poll.getIntExtra("drisk_id", -1));

		// frequency 0 sets none
		prefs().putString("notify_frequency", "0").commit();
		// Settings are read again on resume, so pause().resume() is how each change below takes
		// effect.
		online.pause().resume();
		assertTrue(alarms().getScheduledAlarms().isEmpty());

		// a push registration replaces polling; logging out ends it
		prefs().putString("notify_frequency", "15").commit();
		// A non-empty push registration switches polling off; an empty one switches it back on
		// with the stored 15-minute frequency.
		SettingsManager.putPlayServiceReg("push-id");
		online.pause().resume();
		assertTrue(alarms().getScheduledAlarms().isEmpty());
		SettingsManager.putPlayServiceReg("");
		online.pause().resume();
		assertEquals(15 * 60000, alarms().peekNextScheduledAlarm().interval);
		// push on and off again, the frequency unchanged: polling is back
		SettingsManager.putPlayServiceReg("push-id");
		online.pause().resume();
		assertTrue(alarms().getScheduledAlarms().isEmpty());
		// Turning notify_push off with a registration still stored also brings polling back.
		prefs().putBoolean("notify_push", false).commit();
		online.pause().resume();
		assertEquals(15 * 60000, alarms().peekNextScheduledAlarm().interval);
		// Logging out cancels the alarm without needing a resume.
		OnlineActivity.logout(online.get());
		assertTrue(alarms().getScheduledAlarms().isEmpty());
	}

	@Test
	public void yourTurnOpensTheBoardAndDeployTheLobby() throws Exception {
		online.start().resume();
		// Slots: me in slot 0, slot 1 open, the rest closed (2), as in FriendsHubTest.Peer.lobby.
		int game = Wire.lobby(me, new int[] { me, 0, 2, 2, 2, 2 });
		slot(other, game, 1, "");
		Wire.game(me, game, 1, new int[] { me, other, 2, 2, 2, 2 });
		// The last post leaves the game at turn 0, which is slot 0 (me), so the poll reports it as
		// my turn.
		Wire.game(other, game, 0, new int[] { me, other, 2, 2, 2, 2 });
		poll();
		Notification n = notification();
		assertEquals("Your turn in game #" + game, text(n));
		Intent board = open(n);
		assertEquals(GameActivity.class.getName(), board.getComponent().getClassName());
		assertEquals(game, board.getIntExtra(GameActivity.MULTIPLAYER, -1));
		assertEquals(me, board.getIntExtra("com.game.drisk.AccountID", -1));
		// GAME_FROM_NOTIFICATION marks that the board was opened by a tap on the notification.
		assertTrue(board.getBooleanExtra(GameActivity.GAME_FROM_NOTIFICATION, false));
		// the default light, sound and vibration
		assertTrue((n.flags & Notification.FLAG_SHOW_LIGHTS) != 0);
		assertEquals(Uri.parse("android.resource://com.game.drisk/" + R.raw.war), n.sound);
		// With no notification preferences stored, the light flag is set, the sound is the app's
		// raw war resource and the vibration is pattern 0.
		assertArrayEquals(TurnNotificationReceiver.VIBRATE_PATTERNS[0], n.vibrate);

		// a full lobby of mine is ready to deploy
		int lobby = Wire.lobby(me, new int[] { me, 0, 2, 2, 2, 2 });
		slot(other, lobby, 1, "");
		poll();
		assertEquals("Game #" + lobby + ": deploy your troops", text(notification()));
		Intent start = open(notification());
		assertEquals(LobbyOnlineActivity.class.getName(), start.getComponent().getClassName());
		assertEquals(lobby, start.getIntExtra("com.game.drisk.LobbyGame", -1));

		// nothing new: the notification stays, none is added
		cancel();
		// After the notice is cleared, a poll with nothing new posts nothing: items already
		// reported are not notified again.
		poll();
		assertNull(notification());
	}

	@Test
	public void inviteMessageAndFriendOpenTheirScreens() throws Exception {
		online.start().resume();
		int lobby = Wire.lobby(other, new int[] { other, 0, 1, 2, 2, 2 });
		// "other" owns the lobby and invites me, so the notice names the sender and the lobby.
		Wire.invite(other, lobby, me);
		poll();
		assertEquals("other invited you to game #" + lobby, text(notification()));
		Intent join = open(notification());
		assertEquals(LobbyOnlineActivity.class.getName(), join.getComponent().getClassName());
		assertEquals(lobby, join.getIntExtra("com.game.drisk.LobbyGame", -1));

		Wire.befriend(other, me);
		poll();
		assertEquals("Friend request from other", text(notification()));
		Intent friends = open(notification());
		assertEquals(FriendsActivity.class.getName(), friends.getComponent().getClassName());
		// A friend request opens the hub with no launch extra; a message below opens it with
		// INTENT_LAUNCH_MESSAGES.
		assertEquals(-1, friends.getIntExtra(TurnNotificationReceiver.INTENT_EXTRA_LAUNCH, -1));
		// the hub opens on its friends tab, with the request to accept
		FriendsActivity hub = Robolectric.buildActivity(FriendsActivity.class, friends).setup().get();
		// The hub loads from the server on its own threads, so the test waits until the accept
		// button of the request row is shown.
		FriendsHubTest.waitFor(() -> hub.findViewById(R.id.friendAdd) != null && hub.findViewById(R.id.friendAdd).isShown());
		assertEquals("other", TestUtil.text(hub, R.id.list_friendship_name));
		assertEquals("Friend requests", TestUtil.text(hub, R.id.titleCategoryLabel));

		Wire.message(other, me, "hello");
		poll();
		assertEquals("New message from other", text(notification()));
		Intent messages = open(notification());
		assertEquals(FriendsActivity.class.getName(), messages.getComponent().getClassName());
		assertEquals(TurnNotificationReceiver.INTENT_LAUNCH_MESSAGES, messages.getIntExtra(TurnNotificationReceiver.INTENT_EXTRA_LAUNCH, -1));
	}

	@Test
	public void severalAtOnceOpenTheOnlineList() throws Exception {
		online.start().resume();
		// Light and vibration off and sound index 6; the assertions below show that index 6 maps
		// to the system default notification sound.
		prefs().putBoolean("notify_light", false).putString("notify_sound_index", "6").putBoolean("notify_vibrate", false).commit();
		int game = Wire.lobby(me, new int[] { me, 0, 2, 2, 2, 2 });
		slot(other, game, 1, "");
		Wire.game(me, game, 0, new int[] { me, other, 2, 2, 2, 2 });
		Wire.invite(other, Wire.lobby(other, new int[] { other, 0, 1, 2, 2, 2 }), me);
		Wire.message(other, me, "one");
		Wire.message(other, me, "two");
		Wire.befriend(other, me);
		poll();
		Notification n = notification();
		// When more than one item is new, a single summary lists the count of each kind and the
		// tap opens the online list instead of a single screen.
		assertEquals("You have 1 turn, 1 invite, 2 messages, 1 friend request", text(n));
		assertEquals(MainOnlineActivity.class.getName(), open(n).getComponent().getClassName());
		assertEquals(0, n.flags & Notification.FLAG_SHOW_LIGHTS);
		assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI, n.sound);
		assertNull(n.vibrate);
	}

	@Test
	public void kindsTurnedOffAreNotNotified() throws Exception {
		online.start().resume();
		// The four notify_type flags switch off each kind; the poll still runs.
		prefs().putBoolean("notify_type_update", false).putBoolean("notify_type_invite", false)
				.putBoolean("notify_type_message", false).putBoolean("notify_type_friends", false).commit();
		int game = Wire.lobby(me, new int[] { me, 0, 2, 2, 2, 2 });
		slot(other, game, 1, "");
		Wire.game(me, game, 0, new int[] { me, other, 2, 2, 2, 2 });
		Wire.invite(other, Wire.lobby(other, new int[] { other, 0, 1, 2, 2, 2 }), me);
		Wire.message(other, me, "hello");
		Wire.befriend(other, me);
		poll();
		assertNull(notification());
		// the poll still brought them in
		assertEquals(1, DatabaseAdapter.getInstance().getCountGameSort(new int[] { 0, 1, 2 }));
		assertEquals(1, DatabaseAdapter.getInstance().getCountFriendInvites(me));
	}

	@Test
	public void anUpdateIsNotifiedOnceAndStopsPolling() throws Exception {
		online.start().resume();
		// The alarm is kept before the update, because the update cancels it and it is fired by
		// hand below.
		ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
		// The server now demands a newer version than the app reports, which the poll answers with
		// an update notice.
		server.get().requireVersion(10000062);
		poll();
		Notification n = notification();
		assertEquals("A new version of dRisk is available", text(n));
		Intent market = open(n);
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals(app.getString(R.string.market_uri), market.getDataString());
		// An update stops polling: the alarm is cancelled.
		assertTrue(alarms().getScheduledAlarms().isEmpty());

		cancel();
		// Firing the old alarm's intent directly runs the receiver once more; the update notice is
		// not posted a second time.
		runJoin(() -> send(alarm.operation));
		assertNull(notification());
	}

	@Test
	public void anOpenGameRefreshesInstead() throws Exception {
		online.start().resume();
		int third = register("third").getID();
		prefs().putBoolean("multi_use_persistent", false).commit();
		int[] players = { me, other, third, 2, 2, 2 };
		// Without this lobby the test's game would get id 1; the comment on the line explains why
		// that id is avoided.
		Wire.lobby(other, new int[] { other, 0, 2, 2, 2, 2 }); // game #1 would read as the local game (GameActivity.LOCAL_ID)
		int game = Wire.lobby(me, new int[] { me, 0, 0, 2, 2, 2 });
		slot(other, game, 1, "");
		slot(third, game, 2, "");
		// the lobby starts the game as it does
		Intent start = new Intent(app, GameActivity.class);
		start.putExtra(GameActivity.MULTIPLAYER, game);
		start.putExtra(GameActivity.MULTIPLAYER_INIT, true);
		start.putExtra(GameActivity.MULTI_MAP, players);
		start.putExtra(GameActivity.PLAYER_NAMES, new String[] { "me", "other", "third" });
		start.putExtra(GameActivity.MAP_FILE, "earth");
		start.putExtra(GameActivity.PLAYER_MAP, MultiUtil.buildMapPlayer(players));
		GameActivity board = Robolectric.buildActivity(GameActivity.class, start).setup().get();
		// Waits up to 3000 steps of 10 ms (30 s) until the board reports this game as playing and
		// its state has a server update time.
		for (int i = 0; i < 3000 && (GameActivity.playingGame() != game || board.getGameState() == null || board.getGameState().getServerUpdated() == 0); i++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
		assertEquals(game, GameActivity.playingGame());

		// someone not on turn withdraws and writes: the board reloads, nothing is notified
		int quitter = board.getGameState().getTurn() == 1 ? third : other;
		Wire.message(quitter, me, "bye");
		withdraw(quitter, game);
		while (shadowOf(app).getNextStartedActivity() != null);
		poll();
		assertNull(notification());
		// While the game is open the poll restarts its board instead of notifying; NEW_TASK is
		// needed because the start comes from outside an activity.
		Intent refresh = shadowOf(app).getNextStartedActivity();
		assertEquals(GameActivity.class.getName(), refresh.getComponent().getClassName());
		assertEquals(game, refresh.getIntExtra(GameActivity.MULTIPLAYER, -1));
		assertTrue((refresh.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}

	@Test
	public void aPushPollsWhenPushIsOn() throws Exception {
		online.start().resume();
		Wire.message(other, me, "hello");
		// The push broadcast for the app's package category; the receiver polls on it only while
		// notify_push is true.
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.game.drisk");
		prefs().putBoolean("notify_push", false).commit();
		runJoin(() -> app.sendBroadcast(push));
		assertNull(notification());
		prefs().putBoolean("notify_push", true).commit();
		runJoin(() -> app.sendBroadcast(push));
		assertEquals("New message from other", text(notification()));
	}

	private Account register(String name) throws Exception {
		// Signs up through the online activity's context with an address in the example.org
		// domain.
		return TestUtil.signUp(online.get(), name, "example.org");
	}

	private ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	private android.content.SharedPreferences.Editor prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app).edit();
	}

	/** The polling alarm goes off; waits for its poll to end. */
	private void poll() throws InterruptedException {
		// Fires the next scheduled polling alarm, so a test calling this needs the alarm that
		// login sets to still be scheduled.
		final ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
		runJoin(() -> alarms().fireAlarm(alarm));
	}

	private static void send(android.app.PendingIntent operation) {
		try {
			operation.send();
		} catch (android.app.PendingIntent.CanceledException e) {
			throw new AssertionError(e);
		}
	}

	private Notification notification() {
		// Reads only the receiver's fixed notification id, so a new post replaces the earlier one
		// and a cleared one reads as null.
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(TurnNotificationReceiver.NOTIFICATION_ID);
	}

	private void cancel() {
		TurnNotificationReceiver.clearNotification(app);
	}

	private static String text(Notification n) {
		return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	/** Taps the notification: the screen it starts. */
	private Intent open(Notification n) throws Exception {
		// The pending intent may start a chain of activities; idling the looper lets it run, and
		// the loop keeps the last intent started, which is the screen the user ends on.
		n.contentIntent.send();
		ShadowLooper.idleMainLooper();
		Intent started = null;
		for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) started = i;
		return started;
	}

	/** Runs the action, then waits for the threads it started (the poll's connection). */
	private static void runJoin(Runnable action) throws InterruptedException {
		// Threads alive before the action are noted, so only the ones the action starts are joined
		// afterwards.
		Set<Thread> before = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
		action.run();
		ShadowLooper.idleMainLooper();
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			// New threads whose names start with drisk-server are not joined; every other new
			// thread gets up to 30 s to end.
			if (!before.contains(t) && !t.getName().startsWith("drisk-server")) t.join(30000);
		}
		// A second idle delivers what the joined threads posted to the main looper.
		ShadowLooper.idleMainLooper();
	}

	/** The other players' devices, spoken on the wire to the stand-in. */
	static class Wire {
		/**
		 * Creates a lobby for uid with the given six slots on the earth map; returns the new game
		 * id read from the reply.
		 */
		static int lobby(int uid, int[] slots) throws IOException {
			return call(out -> {
				head(out, 65541);
				out.writeInt(0);
				out.writeInt(uid);
				for (int s : slots) out.writeInt(s);
				out.writeBytes("earth\n\n");
				out.writeByte(0);
				out.writeInt(0);
				out.write(new byte[8]);
			}, 1);
		}

		/** Posts a turn (no territories): the game goes to the given turn. */
		static void game(int uid, int game, int turn, int[] slots) throws IOException {
			call(out -> {
				head(out, 65540);
				out.writeInt(game);
				out.writeInt(uid);
				out.writeByte(turn);
				out.writeShort(1);
				out.writeByte(0);
				out.writeShort(0);
				out.writeByte(0);
				// Slots holding a user id (100 or more, positive or negative) are counted: for {
				// me, other, 2, 2, 2, 2 } users is 2, so 20 zero bytes follow.
				int users = 0;
				for (int s : slots) {
					out.writeInt(s);
					if (Math.abs(s) >= 100) users++;
				}
				out.write(new byte[users + 18]);
				out.writeInt(0);
				out.writeInt(0);
			}, 0);
		}

		static void invite(int uid, int game, int to) throws IOException {
			Peer.as(uid, "").invite(game, to);
		}

		static void message(int uid, int to, String text) throws IOException {
			call(out -> {
				head(out, 65559);
				// Game -1 makes the message private to the target written below.
				out.writeInt(-1);
				out.writeInt(uid);
				out.writeInt(0);
				out.writeInt(-1);
				out.writeInt(uid);
				out.writeBytes("\n");
				out.writeInt(to);
				out.writeBytes(text + "\n");
			}, 0);
		}

		static void befriend(int uid, int friend) throws IOException {
			Peer.as(uid, "").friend(friend);
		}
	}
}

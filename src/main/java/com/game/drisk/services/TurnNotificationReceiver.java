/*
 * Handles a broadcast that checks the signed-in account for new turns, game invites, messages and
 * friend requests, and posts at most one status-bar notification about them. onReceive saves the
 * context and account ID, then starts a TurnNotificationLoader. The loader's results reach the
 * instance through the four setters, and handleNotifications then reads them. handleNotifications
 * syncs the results into the local database and calls one of the do* methods. Each do* method
 * builds the notification with getNotification, attaches a back-stack PendingIntent and posts it
 * under one fixed ID, so each post replaces the previous one. promptUpdate and connectionError are
 * further entry points that use the same saved context and account ID.
 */
package com.game.drisk.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.game.drisk.R;
import com.game.drisk.SettingsManager;
import com.game.drisk.account.Friendship;
import com.game.drisk.app.DipActivity;
import com.game.drisk.app.FriendsActivity;
import com.game.drisk.app.GameActivity;
import com.game.drisk.app.LobbyOnlineActivity;
import com.game.drisk.app.MainOnlineActivity;
import com.game.drisk.app.OnlineActivity;
import com.game.drisk.db.DatabaseAdapter;
import com.game.drisk.db.DatabaseHelper;
import com.game.drisk.multi.GameState;
import com.game.drisk.multi.MultiUtil;
import com.game.drisk.multi.Protocol;

public class TurnNotificationReceiver extends BroadcastReceiver {
	/**
	 * Set in onReceive and used by every later method, so none of them may run before onReceive.
	 */
	private Context context;
	public static final int NOTIFICATION_ID = 1;
	
	public static final long[][] VIBRATE_PATTERNS;
	public static final int[] SOUND_RESOURCE;
	/**
	 * -1 means no account is signed in; onReceive then starts no loader.
	 */
	private int driskID;
	
	public static final int INTENT_LAUNCH_LANDING = 0;
	public static final int INTENT_LAUNCH_MESSAGES = 1;
	public static final int INTENT_LAUNCH_FRIENDS = 2;
	
	public static final String INTENT_EXTRA_LAUNCH = "com.game.drisk.notifyMode";
	private TurnNotificationLoader loader;
	private GameState[] games, invites;
	private Friendship[] friends;
	private String messageName;
	private int numMessages;
	
	/**
	 * Counts reloads per receiver instance. With RETRY_MAX at 2, one broadcast makes at most three
	 * load attempts: the first one plus two retries.
	 */
	private int retryCount = 0;
	public static final int RETRY_MAX = 2;
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		this.context = context;
		DipActivity.dipActivityCreate(context);
		driskID = SettingsManager.getAccountID();
		// A broadcast carrying a "drisk_id" extra is processed even when push notifications are
		// turned off in settings. Without that extra, the push setting decides.
		if (intent.getIntExtra("drisk_id", -1) == -1 &&
				!SettingsManager.notifyPush()) return;
		
		Log.v("drisk-s", "onReceive " + driskID);
		
		if (driskID != -1)
		{
			loader = new TurnNotificationLoader(this);
			// The first load passes 0 as its last argument; retries from connectionError pass 20
			// instead.
			loader.loadNotifications(driskID, DatabaseAdapter.getInstance().getPlayerGameStamps(), 
					DatabaseAdapter.getInstance().getInviteGameStamps(), 0);
		}
	}
	
	public void setGames(GameState[] games) {
		this.games = games;
	}
	
	public void setInvites(GameState[] invites) {
		this.invites = invites;
	}
	
	/**
	 * When message notifications are off, the count is forced to 0 and messageName keeps its old
	 * value. No single-message notification is then possible, and messages add nothing to the
	 * combined count.
	 */
	public void setMessages(int numMessages, String messageName)
	{
		if (!SettingsManager.notifyTypeMessage()) this.numMessages = 0;
		else {
			this.numMessages = numMessages;
			this.messageName = messageName;
		}
	}
	
	public void setFriends(Friendship[] friends) {
		this.friends = friends;
	}
	
	/**
	 * Reads games, invites and friends without null checks, so all three setters must have run
	 * first or the length logging throws.
	 */
	public void handleNotifications()
	{
		Log.v("drisk-s", "updated games: " + games.length);
		Log.v("drisk-s", "updated invites: " + invites.length);
		Log.v("drisk-s", "updated messages: " + numMessages);
		Log.v("drisk-s", "updated friends: " + friends.length);
		
		// Nothing new at all: the notification and the database are left untouched.
		if (games.length == 0 && invites.length == 0 && numMessages == 0 && friends.length == 0) return;
		
		int playGame = 0, playInvite = 0, playFriend = 0, inviteGame = 0, turnCount = 0;
		boolean deploy = false;
		String inviteName = null, friendName = null;
		
		// Must run before cacheSyncGames below. An invite counts as new only if it is not yet in
		// the invite cache, and after syncing every invite would be cached, leaving playInvite at
		// 0. If several invites are new, only the last one's ID and sender name are kept.
		for (GameState invite : invites)
		{
			if (!SettingsManager.notifyTypeInvite()) continue;
			if (invite.gameExists())
			{
				if (!DatabaseAdapter.getInstance().isGameCached(invite.getGameID(), DatabaseHelper.LIST_TYPE_INVITE))
				{
					inviteGame = invite.getGameID();
					inviteName = invite.getSourceName();
					playInvite++;
				}
			}
		}
		
		DatabaseAdapter.getInstance().cacheSyncGames(games, DatabaseHelper.LIST_TYPE_USER);
		DatabaseAdapter.getInstance().cacheSyncGames(invites, DatabaseHelper.LIST_TYPE_INVITE);
		
		// These totals come from the database after the sync, so they include games and invites
		// seen on earlier runs. They only decide whether to clear the notification; the counts
		// gathered in the loops decide what to show.
		int countGames = DatabaseAdapter.getInstance().getCountGameSort(new int[] { GameState.GAME_SORT_TURN, GameState.GAME_SORT_TURN_NO_LIMIT, GameState.GAME_SORT_DEPLOY });
		int countInvites = DatabaseAdapter.getInstance().getCountInvites(GameState.GAME_INVITE_UNREAD);
		
		if (SettingsManager.notifyTypeFriends())
		{
			// Skips requests this account sent itself, entries that are not in the invited state,
			// and friendships already stored. As with invites, this check must come before
			// setFriends stores the new list.
			for (Friendship challenge : friends)
			{
				if (challenge.getUserID() == driskID) continue;
				if (challenge.getStatus() != Protocol.FRIEND_STATUS_INVITED) continue;
				
				Friendship existing = DatabaseAdapter.getInstance().getFriendship(challenge.getUserID(), challenge.getFriendID());
				if (existing != null) continue;
		
				playFriend++;
				friendName = challenge.getUserName();
			}
		}
		
		DatabaseAdapter.getInstance().setFriends(friends);
		
		Log.v("drisk-s", "count [ turn: " + countGames + ", invites: " + countInvites + ", messages: " + numMessages + ", friends: " + playFriend + "] ");
		
		if (countGames == 0 && countInvites == 0 && numMessages == 0 && playFriend == 0)
		{
			clearNotification(context);
			return;
		}
		
		// If a game in the list is the one on screen, checkRefresh ends the whole method, so no
		// notification is posted for any category on this run.
		int watchGame = GameActivity.playingGame();
		
		for (GameState game : games)
		{
			if (!SettingsManager.notifyTypeUpdate()) continue;
			if (game.gameExists())
			{
				if (checkRefresh(game.getGameID(), watchGame)) return;
				if (!MultiUtil.isGameOver(game.getPlayers()))
				{
					if (MultiUtil.isTurn(game.getPlayers(), game.getTurn(), driskID))
					{
						// playGame ends up as the ID of the last game that matched. That ID is
						// only used when turnCount is exactly 1, so it is then correct.
						playGame = game.getGameID();
						turnCount++;
					}
					
					else if (game.getTurn() == Protocol.GAME_TURN_LOBBY && game.ownedBy(driskID) &&
							MultiUtil.canDeploy(game.getPlayers(), !game.isPassworded()))
					{
						playGame = game.getGameID();
						turnCount++;
						// Lobby games count as a turn when this account owns them and
						// MultiUtil.canDeploy passes. The password flag is passed to it inverted.
						deploy = true;
					}
				}
			}
		}
		
		// A lone item of exactly one kind gets its own message. Two or more items of any mix, for
		// example two turns, or one invite plus one message, go to doMultiple. If every count here
		// is 0, for example only older turns were found in the database, nothing is posted and the
		// existing notification stays.
		if (playInvite == 1 && turnCount == 0 && numMessages == 0 && playFriend == 0) doInvite(inviteGame, inviteName);
		else if (playInvite == 0 && turnCount == 1 && numMessages == 0 && playFriend == 0) doGame(playGame, deploy);
		else if (playInvite == 0 && turnCount == 0 && numMessages == 1 && playFriend == 0) doMessage(messageName);
		else if (playInvite == 0 && turnCount == 0 && numMessages == 0 && playFriend == 1) doFriend(friendName);
		else if (playInvite + turnCount + numMessages + playFriend >= 2) doMultiple(turnCount, playInvite, numMessages, playFriend);
	}
	
	/**
	 * Returns true when the game is the one GameActivity reports as playing and watchGame is not
	 * 1. In that case a refresh of that game is started, unless the persistent setting is on.
	 */
	private boolean checkRefresh(int gameID, int watchGame)
	{
		if (watchGame != 1 && gameID == watchGame)
		{
			if (!SettingsManager.usePersistent()) startRefresh(watchGame);
			return true;
		}
		
		return false;
	}
	
	/**
	 * Builds the shared notification shell with ticker text and user feedback settings; callers
	 * attach the content and the PendingIntent. Auto-cancel removes it once tapped. Lights blink
	 * green, 300 ms on and 300 ms off.
	 */
	public static Notification getNotification(Context context, int textID)
	{
		Notification notify = new Notification(R.drawable.ic_notification, context.getResources().getString(textID), System.currentTimeMillis());
		notify.flags = Notification.FLAG_AUTO_CANCEL;
		
		if (SettingsManager.notifyLight())
		{
			notify.flags |= Notification.FLAG_SHOW_LIGHTS;
			notify.ledARGB = Color.GREEN;
			notify.ledOnMS = 300;
			notify.ledOffMS = 300;
		}
		
		if (SettingsManager.notifySound())
		{
			// The saved index must fall inside the seven sound entries, and later the ten
			// vibration patterns, or the array lookup throws. The -1 entry selects the system
			// default notification sound instead of a bundled raw resource.
			int sound = SOUND_RESOURCE[SettingsManager.notifySoundIndex()];
			if (sound == -1) notify.sound = Settings.System.DEFAULT_NOTIFICATION_URI;
			else notify.sound = Uri.parse("android.resource://com.game.drisk/" + sound);
		}
		
		if (SettingsManager.notifyVibrate())
		{
			notify.vibrate = VIBRATE_PATTERNS[SettingsManager.notifyVibratePattern()];
		}
		
		return notify;
	}
	
	private void showNotification(Notification notify)
	{
		NotificationManager manage = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Always uses NOTIFICATION_ID, so a new post replaces any earlier one from this class, and
		// clearNotification can remove it.
		manage.notify(NOTIFICATION_ID, notify);
	}
	
	public static void clearNotification(Context context)
	{
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.cancel(NOTIFICATION_ID);
	}
	
	private void doUpdate()
	{
		Notification notify = getNotification(context, R.string.multi_notify_version);
		
		Intent actIntent = OnlineActivity.getUpdateIntent(0, context.getResources());
		// An empty Intent is used when no update intent is available, so a PendingIntent can still
		// be built.
		if (actIntent == null) actIntent = new Intent();
				
		PendingIntent pending = PendingIntent.getActivity(context, 0, actIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		notify.setLatestEventInfo(context, context.getResources().getString(R.string.app_name), 
				context.getResources().getString(R.string.multi_notify_version), pending);
		showNotification(notify);
	}
	
	private void doGame(int game, boolean deploy)
	{
		Notification notify = getNotification(context, R.string.multi_notify_ticker);
		
		// The chosen string is formatted with the game ID as its single argument. Deploy games
		// open the lobby; normal turns open the game screen.
		String message = context.getResources().getString(deploy ? R.string.multi_notify_deploy : R.string.multi_notify_one_game);
		message = String.format(message, game);
		
		TaskStackBuilder stack = deploy ? getLobbyStack(game) : getGameStack(game);
		PendingIntent pending = stack.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
		notify.setLatestEventInfo(context, context.getResources().getString(R.string.app_name), message, pending);
		showNotification(notify);
	}
	
	private void doInvite(int game, String inviteName)
	{
		Notification notify = getNotification(context, R.string.multi_notify_ticker);
		
		String message = context.getResources().getString(R.string.multi_notify_one_invite);
		// The invite string takes the sender name first and the game ID second.
		message = String.format(message, inviteName, game);
		
		TaskStackBuilder stack = getLobbyStack(game);
		PendingIntent pending = stack.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
		notify.setLatestEventInfo(context, context.getResources().getString(R.string.app_name), message, pending);
		showNotification(notify);
	}
	
	private void doMessage(String name)
	{
		Notification notify = getNotification(context, R.string.multi_notify_ticker);
		
		String message = context.getResources().getString(R.string.multi_notify_one_message);
		message = String.format(message, name);
		
		TaskStackBuilder stack = getOnlineStack(INTENT_LAUNCH_MESSAGES);
		PendingIntent pending = stack.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
		notify.setLatestEventInfo(context, context.getResources().getString(R.string.app_name), message, pending);
		showNotification(notify);
	}
	
	private void doFriend(String name)
	{
		Notification notify = getNotification(context, R.string.multi_notify_ticker);
		
		String message = context.getResources().getString(R.string.multi_notify_one_friend);
		message = String.format(message, name);
		
		TaskStackBuilder stack = getOnlineStack(INTENT_LAUNCH_FRIENDS);
		PendingIntent pending = stack.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
		notify.setLatestEventInfo(context, context.getResources().getString(R.string.app_name), message, pending);
		showNotification(notify);
	}
	
	/**
	 * Joins one section per non-zero count with ", " and puts the base string in front. Example:
	 * game=2, messages=1 gives base + " " + the plural-turns text formatted with 2 + ", " + the
	 * single-message text formatted with 1. The result opens the online landing screen.
	 */
	private void doMultiple(int game, int invite, int messages, int friend)
	{
		Notification notify = getNotification(context, R.string.multi_notify_ticker);
		
		String message = "";
		
		if (game > 0)
		{
			String section = context.getResources().getString(game == 1 ? R.string.multi_notify_multiple_turns_single : R.string.multi_notify_multiple_turns_plural);
			section = String.format(section, game);
			message += section;
		}
		
		if (invite > 0)
		{
			String section = context.getResources().getString(invite == 1 ? R.string.multi_notify_multiple_invites_single : R.string.multi_notify_multiple_invites_plural);
			section = String.format(section, invite);
			message += (message.equals("") ? "" : ", ") + section;
		}
		
		if (messages > 0)
		{
			String section = context.getResources().getString(messages == 1 ? R.string.multi_notify_multiple_messages_single : R.string.multi_notify_multiple_messages_plural);
			section = String.format(section, messages);
			message += (message.equals("") ? "" : ", ") + section;
		}
		
		if (friend > 0)
		{
			String section = context.getResources().getString(friend == 1 ? R.string.multi_notify_multiple_friends_single : R.string.multi_notify_multiple_friends_plural);
			section = String.format(section, friend);
			message += (message.equals("") ? "" : ", ") + section;
		}
		
		message = context.getResources().getString(R.string.multi_notify_multiple_base) + " " + message;
		TaskStackBuilder stack = getOnlineStack(INTENT_LAUNCH_LANDING);
		PendingIntent pending = stack.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
		notify.setLatestEventInfo(context, context.getResources().getString(R.string.app_name), message, pending);
		showNotification(notify);
	}
	
	/**
	 * Builds a back stack of LobbyOnlineActivity's declared parents, topped by the lobby for the
	 * game, so Back from the notification goes through those parent screens.
	 */
	private TaskStackBuilder getLobbyStack(int game)
	{
		TaskStackBuilder stack = TaskStackBuilder.create(context);
		stack.addParentStack(LobbyOnlineActivity.class);
		
		Intent intent = new Intent(context, LobbyOnlineActivity.class);
		intent.putExtra("com.game.drisk.LobbyGame", game);
		intent.putExtra("com.game.drisk.LobbyPassword", "com.game.drisk.LobbyPassword");
		stack.addNextIntent(intent);
		
		return stack;
	}
	
	/**
	 * The FromNotification extra marks this launch for GameActivity as coming from a notification,
	 * unlike startRefresh.
	 */
	private TaskStackBuilder getGameStack(int game)
	{
		TaskStackBuilder stack = TaskStackBuilder.create(context);
		stack.addParentStack(GameActivity.class);
		
		Intent intent = new Intent(context, GameActivity.class);
		intent.putExtra("com.game.drisk.Multiplayer", game);
		intent.putExtra("com.game.drisk.AccountID", driskID);
		intent.putExtra("com.game.drisk.FromNotification", true);
		stack.addNextIntent(intent);
		
		return stack;
	}
	
	/**
	 * Messages and friend requests both open FriendsActivity, and only the messages mode adds the
	 * launch-mode extra. Any other mode, including INTENT_LAUNCH_LANDING, opens
	 * MainOnlineActivity.
	 */
	private TaskStackBuilder getOnlineStack(int mode)
	{
		TaskStackBuilder stack = TaskStackBuilder.create(context);
		
		Intent intent;
		if (mode == INTENT_LAUNCH_FRIENDS)
		{
			intent = new Intent(context, FriendsActivity.class);
			stack.addParentStack(FriendsActivity.class);
		}
		
		else if (mode == INTENT_LAUNCH_MESSAGES)
		{
			intent = new Intent(context, FriendsActivity.class);
			intent.putExtra(INTENT_EXTRA_LAUNCH, INTENT_LAUNCH_MESSAGES);
			stack.addParentStack(FriendsActivity.class);
		}
		
		else
		{
			intent = new Intent(context, MainOnlineActivity.class);
			stack.addParentStack(MainOnlineActivity.class);
		}
		
		stack.addNextIntent(intent);
		return stack;
	}
	
	static
	{
		// Each pattern follows Android's vibrate format: a start delay, then alternating on and
		// off times in milliseconds. Pattern 0 is 0 ms delay followed by three 250 ms pulses
		// separated by 250 ms pauses. The index comes from the vibrate-pattern setting.
		VIBRATE_PATTERNS = new long[10][];
		VIBRATE_PATTERNS[0] = new long[] { 0, 250, 250, 250, 250, 250 };
		VIBRATE_PATTERNS[1] = new long[] { 0, 250, 250, 250 };
		VIBRATE_PATTERNS[2] = new long[] { 0, 250 };
		VIBRATE_PATTERNS[3] = new long[] { 0, 400, 400, 400, 400, 400 };
		VIBRATE_PATTERNS[4] = new long[] { 0, 400, 400, 400 };
		VIBRATE_PATTERNS[5] = new long[] { 0, 400 };
		VIBRATE_PATTERNS[6] = new long[] { 0, 250, 250, 400, 250, 250 };
		VIBRATE_PATTERNS[7] = new long[] { 0, 400, 250, 250, 250, 400 };
		VIBRATE_PATTERNS[8] = new long[] { 0, 400, 250, 250, 250, 250 };
		VIBRATE_PATTERNS[9] = new long[] { 0, 250, 250, 250, 250, 400 };
		
		// The trailing -1 is the sentinel getNotification maps to the system default sound.
		SOUND_RESOURCE = new int[] { R.raw.war, R.raw.dice, R.raw.attack2, R.raw.attack3, R.raw.truck_start, R.raw.helicopter, -1 };
	}
	
	public void startRefresh(int game)
	{
		Log.v("drisk-s", "refresh game " + game);
		Intent intent = new Intent(context, GameActivity.class);
		intent.putExtra("com.game.drisk.Multiplayer", game);
		intent.putExtra("com.game.drisk.AccountID", driskID);
		// NEW_TASK is required because the activity is started from a receiver's context rather
		// than from an activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
	
	public int getDriskID()
	{
		return driskID;
	}
	
	public void promptUpdate(int versionCode)
	{		
		// Notifies only once per higher version code, because the code is stored before showing.
		// The alarm is then stopped and the running frequency reset to 0 in every case, even when
		// no update notification is shown.
		if (versionCode > SettingsManager.notifiedVersion())
		{
			SettingsManager.putNotifiedVersion(versionCode);
			doUpdate();
		}
		
		OnlineActivity.killAlarm(context);
		SettingsManager.putNotifyFrequencyRunning(0);
	}
	
	public void connectionError(Exception e)
	{
		Log.v("drisk-s", "notificationLoader Connection Error [retry: " + retryCount + "]");
		e.printStackTrace();
		// Reloads using the same receiver instance, so the loader's later callbacks come back
		// here. After RETRY_MAX failures the error is only logged.
		if (retryCount < RETRY_MAX)
		{
			retryCount++;
			loader.loadNotifications(driskID, DatabaseAdapter.getInstance().getPlayerGameStamps(), 
					DatabaseAdapter.getInstance().getInviteGameStamps(), 20);
		}
	}
}

/*
 * Caches multiplayer game data in a local SQLite database behind one shared adapter instance,
 * which create() opens and close() shuts. Server game lists are written to the gamecache table
 * with a type, and saved mid-turn state goes to m_transient. That saved state also includes
 * per-player stats in m_trans_stat and replay turns and events in m_trans_turn and m_trans_event.
 * Chat lines go to gamechat and friendships to friendship. Callers sync server data in through the
 * cache and insert methods, and read it back through the count, select and cursor methods.
 * Deleting a user game also removes its chat and transient rows.
 */
package com.game.drisk.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.game.drisk.SettingsManager;
import com.game.drisk.StatsTracker;
import com.game.drisk.account.Friendship;
import com.game.drisk.maps.Territory;
import com.game.drisk.multi.ChatMessage;
import com.game.drisk.multi.GameStamp;
import com.game.drisk.multi.GameState;
import com.game.drisk.multi.MultiUtil;
import com.game.drisk.multi.Protocol;
import com.game.drisk.replay.Event;
import com.game.drisk.replay.Replay;
import com.game.drisk.replay.Turn;
import com.game.drisk.ui2.GameLayout2;

import java.util.ArrayList;

public class DatabaseAdapter
{
	/**
	 * Shared instance set by create(). getInstance() returns null until create() has run, and
	 * close() needs create() first.
	 */
	private static DatabaseAdapter sInstance; 
	/**
	 * Builds the shared adapter and opens the writable database at once, so every later call can
	 * use db directly. Calling it again replaces the instance without closing the earlier helper.
	 */
	public static void create(Context c)
	{
		sInstance = new DatabaseAdapter(c);
		sInstance.openAdapter();
	}
	public static void close()
	{
		sInstance.closeAdapter();
	}
	public static DatabaseAdapter getInstance() { return sInstance; }
	
	// Database Options
	private final Context context;
	/**
	 * Helper that owns the database file; closeAdapter() closes through it rather than through db.
	 */
	private DatabaseHelper dbHelper;
	/**
	 * Writable handle used by every query and update. It stays null until openAdapter() runs.
	 */
	private SQLiteDatabase db;
	private DatabaseAdapter(Context context) { this.context = context; }
	
	// Open and Closing Adapter
	private DatabaseAdapter openAdapter() throws SQLException
	{
		dbHelper = new DatabaseHelper(context);
		db = dbHelper.getWritableDatabase();
		return this;
	}
	private void closeAdapter() { dbHelper.close(); }
	/**
	 * Reports false when openAdapter() has never set db, instead of throwing.
	 */
	public boolean isOpen() { return db != null ? db.isOpen() : false; }

	public ArrayList<GameStamp> getPlayerGameStamps()
	{
		return getGameStamps(DatabaseHelper.LIST_TYPE_USER);
	}
	public ArrayList<GameStamp> getInviteGameStamps()
	{
		return getGameStamps(DatabaseHelper.LIST_TYPE_INVITE);
	}
	/**
	 * Reads every gamecache row of the given type, newest _id first, into lightweight stamps
	 * holding id, server time and turn count. Column indexes are looked up once, before the loop.
	 */
	private ArrayList<GameStamp> getGameStamps(int type)
	{
		Cursor cursor = getTypeCursor(type, "_id", true, false);
		// Puts the cursor before the first row so the moveToNext loop below also visits row 0.
		cursor.moveToPosition(-1);
		// Presizes the list to the row count, so an empty result gives an empty list.
		ArrayList<GameStamp> gameStamps = new ArrayList<GameStamp>(cursor.getCount()); 
		GameStamp gameStamp;
		final int idCol = cursor.getColumnIndex("_id");
		final int updateCol = cursor.getColumnIndex("serverTime");
		final int turnCountCol = cursor.getColumnIndex("turnCount");
		
		while (cursor.moveToNext())
		{
			gameStamp = new GameStamp(cursor.getInt(idCol), cursor.getInt(updateCol), cursor.getShort(turnCountCol));
			gameStamps.add(gameStamp);
			Log.v("drisk-m", gameStamp.toString());
		}
		cursor.close();
		
		return gameStamps;
	}
	
	/**
	 * Runs cacheSyncGame on each game in array order, with no transaction around the loop.
	 */
	public void cacheSyncGames(GameState[] games, int type)
	{
		for (GameState g : games)
			cacheSyncGame(g, type);
	}
	/**
	 * Brings one server game into the cache. A game that no longer exists is deleted with its chat
	 * and transient. A cached game is updated in place. A new game is inserted. insertGame does a
	 * plain insert, so the cached check is what avoids a second row for the same id and type.
	 */
	public void cacheSyncGame(GameState game, int type)
	{
		if (!game.gameExists())
			deleteGame(game, type);
		else
		{
			if (isGameCached(game.getGameID(), type))
			{
				// The sort is refreshed before writing in both branches, so the stored gameSort
				// matches the current state.
				game.updateSort();
				updateGame(game, type);
				cacheCleanChat(game.getGameID(), game.getPlayers()); // drop chat involving users no longer in the game
			}
			else
			{
				game.updateSort();
				insertGame(game, type);
			}
		}
	}
	
	/**
	 * Replaces the whole friendship table: all rows are removed and then each given friendship is
	 * inserted. An empty array leaves the table empty.
	 */
	public void setFriends(Friendship[] friends)
	{
		clearFriends();
		for (Friendship f : friends)
			insertFriendship(f);
	}
	
	/**
	 * Deletes this game's chat rows whose sender is no longer a user in the game, or whose nonzero
	 * target isn't one. With users {5,7}, a row from 9 goes, and so does a row from 5 to 9. A row
	 * from 5 with target 0 stays.
	 */
	public void cacheCleanChat(int gameID, int[] players)
	{
		String whereSource = buildChatWhere(players, "sourceid");
		String whereTarget = "targetid!=0 AND " + buildChatWhere(players, "targetid");
		db.execSQL("DELETE FROM gamechat WHERE gameid=" + gameID + " AND ((" + whereSource + ") OR (" + whereTarget + "))");
	}
	/**
	 * Joins one "field!=id" clause per player that MultiUtil.isUser accepts, using the absolute
	 * id. For players {5,-7} with both accepted and field "sourceid", it gives "sourceid!=5 AND
	 * sourceid!=7".
	 */
	private static String buildChatWhere(int[] players, String field)
	{
		StringBuffer where = new StringBuffer();
		for (int i = 0; i < players.length; i ++)
		{
			if (MultiUtil.isUser(players[i]))
			{
				if (where.length() != 0)
					where.append(" AND ");
				where.append(field + "!=" + Math.abs(players[i]));
			}
		}
		return where.toString();
	}
	
	// TABLE: GAME CACHE and TRANSIENT CACHE METHODS
	// ---------------------------------------------------
	/**
	 * Save game to TRANSIENT database.
	 * @param game The game to insert
	 * @param game2 A GameLayout2 to pull extra data from
	 * @param stats A StatsTracker to pull stat transient data from
	 * @param replay A Replay to pull replay transient data from
	 * @return True if the game is cached as a player game (transient saved)
	 */
	public boolean saveTransient(GameState game, GameLayout2 game2, StatsTracker stats, Replay replay)
	{
		// Transient state is only kept for games cached as user games. For other games nothing is
		// written and false is returned.
		boolean cached = true;
		if (!isGameCached(game.getGameID(), DatabaseHelper.LIST_TYPE_USER))
			cached = false;
		else
		{
			// Clears the old transient first because insertTransient does a plain insert keyed on
			// the game id. A second insert for the same id would otherwise fail, and its stats and
			// replay would then be skipped.
			deleteTransient(game.getGameID());
			insertTransient(game, game2, stats, replay);
		}
		return cached;
	}
	/**
	 * A browseOffset of Integer.MAX_VALUE marks the first page, so the browse list is cleared
	 * before inserting. Later pages are added to the rows already there.
	 */
	public void cacheBrowseGames(GameState[] games, int browseOffset)
	{
		// Clear cached browse games if first
		if (browseOffset == Integer.MAX_VALUE)
			clearGames(DatabaseHelper.LIST_TYPE_BROWSE);
		for (GameState game : games)
			insertGame(game, DatabaseHelper.LIST_TYPE_BROWSE);
	}
	
	/**
	 * Writes a full gamecache row for the game under the given list type. Player ids are packed
	 * into a blob, and names are joined into one NUL-terminated string. SQLiteDatabase.insert
	 * returns the new row id, or -1 if the insert fails, for example on a duplicate key.
	 */
	public long insertGame(GameState gameState, int type)
	{
		ContentValues cv = new ContentValues(23);
		cv.put("_id",                  gameState.getGameID());
		cv.put("type",                 type);
		cv.put("creatorID",            gameState.getCreatorID());
		cv.put("updated",              gameState.getUpdated());
		cv.put("serverTime",           gameState.getServerUpdated());
		cv.put("chatTime",             gameState.getChatServerUpdated());
		cv.put("password",             gameState.getPassword());
		cv.put("map",                  gameState.getMap());
		cv.put("players",              MultiUtil.arrayIntToByte(gameState.getPlayers()));
		cv.put("playerNames",          concatPlayers(gameState.getPlayerNames()));
		// EXTRAS
		cv.put("turn",                 gameState.getTurn());
		cv.put("stage",                gameState.getStage());
		cv.put("mode",                 gameState.getMode());
		cv.put("initial_deployment",   gameState.getInitialDeployment());
		cv.put("card_redemption",      gameState.getCardRedemption());
		cv.put("combat_resolution",    gameState.getCombatResolution());
		cv.put("fog_of_war",           gameState.getFogOfWar());
		cv.put("supply_lines",         gameState.getSupplyLines());
		cv.put("turn_time",            gameState.getTurnTime());
		cv.put("turnCount",            gameState.getTurnCount());
		// Sort
		if (gameState.getSourceID() != -1) // invites are stored unread, with their source
		{
			// A new invite always starts as GAME_INVITE_UNREAD. updateGame never rewrites gameSort
			// for invites, so markInviteRead's change lasts across later syncs.
			cv.put("gameSort",         GameState.GAME_INVITE_UNREAD);
			cv.put("sourceID",         gameState.getSourceID());
			cv.put("sourceName",       gameState.getSourceName());
		}
		else
			cv.put("gameSort",         gameState.getGameSort());
		
		long result = db.insert("gamecache", null, cv);
		Log.v("drisk-m", "insert game (id: " + gameState.getGameID() + ",type: " + type + ") -> " + result);
		return result;
	}
	
	/**
	 * Stores the mid-turn state of one game: board maps, cards and turn counters from the
	 * GameState, plus the selected territories and troop counts read from the live GameLayout2.
	 */
	public long insertTransient(GameState gameState, GameLayout2 game, StatsTracker stats, Replay replay)
	{
		ContentValues cv = new ContentValues(11);
		cv.put("_id",                gameState.getGameID());
		cv.put("turnCount",          gameState.getTurnCount());
		cv.put("updated",            gameState.getUpdated());
		cv.put("stage",              gameState.getStage());
		cv.put("ownerMap",           gameState.getOwnerMap());
		cv.put("troopMap",           MultiUtil.arrayShortToByte(gameState.getTroopMap()));
		cv.put("cards",              gameState.getCards());
		cv.put("cardsSet",           gameState.getCardSet());
		cv.put("hasConquered",       game.getGame().getCurrentPlayer().hasConqueredTerritory());
		// A null territory is stored as index -1, and withheld troops as 0, through the two
		// helpers below.
		cv.put("territoryCurrent",   getTerritoryIndex(game.getCurrentTerritory()));
		cv.put("territoryTarget",    getTerritoryIndex(game.getTargetTerritory()));
		cv.put("territoryLast",      getTerritoryIndex(game.getLastTerritory()));
		cv.put("availableTroops",    game.getGame().getWorkingTroops());
		cv.put("withheldTroops",     getTerritoryTroopsOut(game.getCurrentTerritory()));
		
		long result = db.insert("m_transient", null, cv);
		Log.v("drisk-m", "insert transient (id: " + gameState.getGameID() + ") -> " + result);
		// Stats and replay rows are written only when the main transient row was stored. This
		// keeps them from being saved without a parent row.
		if (result != -1) // insert stats if success
		{
			insertTransientStats(gameState.getGameID(), stats);
			insertTransientReplay(gameState.getGameID(), replay);
		}
		return result;
	}
	/**
	 * Saves stats for player slots 0 through 5, six in all, whatever the number of players in the
	 * game.
	 */
	public void insertTransientStats(int gameID, StatsTracker stats)
	{
		for (int i = 0; i < 6; i ++)
			insertTransientStats(gameID, i, stats.getPlayerStats(i));
	}
	private void insertTransientStats(int gameID, int playerID, int[] stats)
	{
		// The array index is stored as statKey. Zero values are skipped, so loadTransientStats
		// later sets only the non-zero stats.
		for (int i = 0; i < stats.length; i ++)
		{
			if (stats[i] != 0)
			{
				ContentValues cv = new ContentValues(4);
				cv.put("_id",          gameID);
				cv.put("statPlayer",   playerID);
				cv.put("statKey",      i);
				cv.put("statValue",    stats[i]);
				long result = db.insert("m_trans_stat", null, cv);
				Log.v("drisk", "save stat: (" + playerID + ") " + i + " -> " + stats[i] + " = " + result);
			}
		}
	}
	/**
	 * Writes every replay turn in list order. Each turn also writes its own events.
	 */
	private void insertTransientReplay(int gameID, Replay replay)
	{
		ArrayList<Turn> turns = replay.getTurns();
		for (Turn t : turns)
			insertTransientReplayTurn(gameID, t);
	}
	/**
	 * A turn row is keyed by game id and turnCount. Its events are keyed by game id, turnCount and
	 * their position in the event list, which loadTransientReplayEvent uses to restore the order.
	 */
	private void insertTransientReplayTurn(int gameID, Turn turn)
	{
		ContentValues cv = new ContentValues(5);
		cv.put("_id",         gameID);
		cv.put("turnCount",   turn.turnCount);
		cv.put("playerID",    turn.playerID);
		cv.put("ownerMap",    turn.ownerMap);
		cv.put("troopMap",    MultiUtil.arrayShortToByte(turn.troopMap));
		long result = db.insert("m_trans_turn", null, cv);
		Log.v("drisk-r", "save turn " + turn.toString() + " = " + result);
		
		ArrayList<Event> events = turn.getEvents();
		for (int i = 0; i < events.size(); i++)
			insertTransientReplayEvent(gameID, turn.turnCount, i, events.get(i));
	}
	private void insertTransientReplayEvent(int gameID, int turnCount, int eventIndex, Event event)
	{
		ContentValues cv = new ContentValues(6);
		cv.put("_id",           gameID);
		cv.put("turnCount",     turnCount);
		cv.put("eventIndex",    eventIndex);
		cv.put("eventType",     event.type);
		cv.put("eventTarget",   event.target);
		cv.put("eventArg",      event.arg);
		cv.put("stepPause",     event.getStepPause());
		long result = db.insert("m_trans_event", null, cv);
		Log.v("drisk-r", "save event [" + turnCount + " : "+eventIndex+" ] " + event.toString() + " = " + result);
	}
	
	
	// TABLE: CHAT CACHE
	// ---------------------------------------------------
	public long insertChat(ChatMessage newMessage)
	{
		// Stores the server's message id as _id, so inserting a message that is already cached
		// fails and returns -1 instead of adding a duplicate.
		ContentValues cv = new ContentValues(7);
		cv.put("_id",           newMessage.getMessageID());
		cv.put("gameid",        newMessage.getGameID());
		cv.put("sourceid",      newMessage.getSourceID());
		cv.put("sourceName",    newMessage.getSourceName());
		cv.put("targetid",      newMessage.getTargetID());
		cv.put("message",       newMessage.getMessage());
		cv.put("messageTime",   newMessage.getMessageTime());
		cv.put("serverTime",    newMessage.getServerTime());
		
		// Insert row and record rowID
		long result = db.insert("gamechat", null, cv);
		Log.v("drisk-m", "insert chat (id: " + newMessage.getGameID() + ") -> " + result);
		return result;
	}
	
	
	// TABLE: FRIENDS CACHE
	// ---------------------------------------------------
	public void insertFriendship(Friendship friendship)
	{
		ContentValues cv = new ContentValues(5);
		cv.put("userID",       friendship.getUserID());
		cv.put("userName",     friendship.getUserName());
		cv.put("friendID",     friendship.getFriendID());
		cv.put("friendName",   friendship.getFriendName());
		cv.put("status",       friendship.getStatus());
		cv.put("sortOrder",    friendship.getSortOrder());
		
		db.insert("friendship", null, cv);
	}
	/**
	 * Replaces both directions of one friendship. Local rows for user→friend and friend→user are
	 * deleted, then whichever server rows are non-null are inserted. If both server rows are null,
	 * the pair simply ends up removed.
	 */
	public void cacheSyncFriend(int userID, int friendID, Friendship serverOurs, Friendship serverTheirs)
	{
		Friendship ours = getFriendship(userID, friendID);
		Friendship theirs = getFriendship(friendID, userID);
		if (ours != null)
			deleteFriendship(ours);
		if (theirs != null)
			deleteFriendship(theirs);
		if (serverOurs != null)
			insertFriendship(serverOurs);
		if (serverTheirs != null)
			insertFriendship(serverTheirs);
	}
	
	/**
	 * Returns the first row matching the exact user→friend direction, or null if there is none.
	 */
	public Friendship getFriendship(int userID, int friendID)
	{
		Friendship friendship = null;
		Cursor cursor= db.rawQuery("SELECT * FROM friendship WHERE " +
				"userID=" + userID + " AND " +
				"friendID=" + friendID,
				null);
		if (cursor.moveToFirst())
			friendship = new Friendship(cursor);
		cursor.close();
		return friendship;
	}
	public void deleteFriendship(Friendship friendship)
	{
		db.execSQL("DELETE FROM friendship WHERE " +
				"userID=? AND " +
				"friendID=?",
				new String[] {
						Integer.toString(friendship.getUserID()),
						Integer.toString(friendship.getFriendID()) });
	}
	
	// MISC
	// ---------------------------------------------------
	/**
	 * Limit chat row amount allowed for a given game, or system messages
	 * @param targetGame
	 * 		Game to limit chat messages for, or game id less than 0 for system messages
	 */
	public void limitChat(int targetGame)
	{
		// A negative target selects every direct-message row (any gameid below zero, so both -1
		// and -2). Otherwise it selects the one game's rows.
		String gameWhere = targetGame < 0 ? ("gameid<0") : ("gameid=" + targetGame);
		// Get amount of rows to trim
		Cursor working = db.rawQuery(
				"SELECT COUNT(*) AS count FROM gamechat WHERE " + gameWhere,
				null);
		if (!working.moveToFirst())
		{
			Log.v("drisk-o", "no chat");
			return;
		}
		
		Log.v("drisk-o", "limit chat (" + targetGame + "): " + working.getInt(0));
		// Rows over the cap are trimmed. With 105 game messages and a cap of 100, amountTrim is 5.
		int amountTrim = working.getInt(0) - (targetGame < 0 ? Protocol.CHAT_MAX_FRIEND_MESSAGES : Protocol.CHAT_MAX_GAME_MESSAGES);
		
		if (amountTrim > 0)
		{
			// Get newest message to trim
			Log.v("drisk-o", "chat amountTrim: " + amountTrim);
			working.close();
			// Takes the amountTrim lowest ids, oldest first by _id. The last of them is the
			// highest id to delete, so one range delete removes exactly those rows.
			working = db.rawQuery(
					"SELECT _id FROM gamechat " +
					"WHERE " + gameWhere + " " +
					"ORDER BY _id ASC " +
					"LIMIT " + amountTrim,
					null);
			working.moveToLast();
			int lastId = working.getInt(0);
			// Delete rows
			db.execSQL("DELETE FROM gamechat WHERE " + gameWhere + " AND _id<=?",
					new String[] { Integer.toString(lastId) });
		}
		working.close();
	}
	
	/**
	 * Maps a null territory to -1, which loadTransient passes back through the territory setters.
	 */
	private int getTerritoryIndex(Territory terr) { return terr == null ? -1 : terr.index; }
	private int getTerritoryTroopsOut(Territory terr) { return terr == null ? 0 : terr.getTroopsOut(); }
	
	/**
	 * Rewrites the stored game fields for one id and type, and returns how many rows changed: 0 if
	 * it isn't cached. _id and type aren't written, so the row keeps its key.
	 */
	public int updateGame(GameState gameState, int type)
	{
		ContentValues cv = new ContentValues(19);
		cv.put("updated",              gameState.getUpdated());
		cv.put("serverTime",           gameState.getServerUpdated());
		cv.put("chatTime",             gameState.getChatServerUpdated());
		cv.put("password",             gameState.getPassword());
		cv.put("map",                  gameState.getMap());
		cv.put("players",              MultiUtil.arrayIntToByte(gameState.getPlayers()));
		cv.put("playerNames",          concatPlayers(gameState.getPlayerNames()));
		// EXTRAS
		cv.put("turn",                 gameState.getTurn());
		cv.put("stage",                gameState.getStage());
		cv.put("mode",                 gameState.getMode());
		cv.put("initial_deployment",   gameState.getInitialDeployment());
		cv.put("card_redemption",      gameState.getCardRedemption());
		cv.put("combat_resolution",    gameState.getCombatResolution());
		cv.put("fog_of_war",           gameState.getFogOfWar());
		cv.put("supply_lines",         gameState.getSupplyLines());
		cv.put("turn_time",            gameState.getTurnTime());
		cv.put("turnCount",            gameState.getTurnCount());
		// Sort
		if (gameState.getSourceID() != -1) // invites keep their stored sort, only the source is updated
		{
			cv.put("sourceID",         gameState.getSourceID());
			cv.put("sourceName",       gameState.getSourceName());
		}
		else
			cv.put("gameSort",         gameState.getGameSort());

		Log.v("drisk-m", "update game (" + gameState.getGameID() + ", " + type + ")");
		return db.update("gamecache", cv,
				"_id=? AND type=?",
				new String[] {
						gameState.getGameID() + "",
						type + "" });
	}
	
	/**
	 * Update transient table with given game information
	 * @param gameState The game to insert
	 * @param game A GameLayout2 to pull extra data from
	 * @param stats A StatsTracker to pull stat transient data from
	 * @param replay A Replay to pull replay transient data from
	 * @return Number of rows updated
	 */
	@Deprecated
	public int updateTransient(GameState gameState, GameLayout2 game, StatsTracker stats, Replay replay)
	{
		// Fills the same columns as insertTransient except _id, because the row is matched by id
		// below.
		ContentValues cv = new ContentValues(11);
		cv.put("turnCount",          gameState.getTurnCount());
		cv.put("updated",            gameState.getUpdated());
		cv.put("stage",              gameState.getStage());
		cv.put("ownerMap",           gameState.getOwnerMap());
		cv.put("troopMap",           MultiUtil.arrayShortToByte(gameState.getTroopMap()));
		cv.put("cards",              gameState.getCards());
		cv.put("cardsSet",           gameState.getCardSet());
		cv.put("hasConquered",       game.getGame().getCurrentPlayer().hasConqueredTerritory());
		cv.put("territoryCurrent",   getTerritoryIndex(game.getCurrentTerritory()));
		cv.put("territoryTarget",    getTerritoryIndex(game.getTargetTerritory()));
		cv.put("territoryLast",      getTerritoryIndex(game.getLastTerritory()));
		cv.put("availableTroops",    game.getGame().getWorkingTroops());
		cv.put("withheldTroops",     getTerritoryTroopsOut(game.getCurrentTerritory()));
		
		Log.v("drisk-m", "update transient (" + gameState.getGameID() + ")");
		int update = db.update("m_transient", cv, 
				"_id=?",
				new String[] {
						gameState.getGameID() + ""
				});
		// Stats and replay are rebuilt only when a transient row exists. Old rows are cleared
		// before inserting so no stale stat or turn stays behind.
		if (update != 0)
		{
			clearTransStats(gameState.getGameID());
			insertTransientStats(gameState.getGameID(), stats);
			clearTransReplay(gameState.getGameID());
			insertTransientReplay(gameState.getGameID(), replay);
		}
		
		return update;
	}
	
	/**
	 * Update the REPLAY TURN COUNT within GAME CACHE data 
	 * @param gameID GAME to update turn count of
	 * @param replayTurnCount Turns in replay snapshot
	 */
	public void updateReplayTurnCount(int gameID, int replayTurnCount)
	{
		Log.v("drisk-r", "update replayTurnCount (" + gameID + "): " + replayTurnCount);
		// Matches on _id only, so every cached list type holding this game id gets the new replay
		// turn count.
		ContentValues cv = new ContentValues(1);
		cv.put("replayTurnCount", replayTurnCount);
		db.update("gamecache", cv,
				"_id=?",
				new String[] { gameID + "" });
	}
	
	public void deleteGame(GameState game, int type)
	{
		deleteGame(game.getGameID(), type);
	}
	/**
	 * Removes the game's row for one list type. Only user games own chat and transient data, so
	 * those are cleared just for LIST_TYPE_USER.
	 */
	public void deleteGame(int gameID, int type)
	{
		Log.v("drisk-m", "delete game: " + gameID + ", type: " + type);
		db.execSQL("DELETE FROM gamecache WHERE " +
				"_id=" + gameID + " AND " +
				"type=" + type);
		if (type == DatabaseHelper.LIST_TYPE_USER) // user game
		{
			clearChat(gameID);
			deleteTransient(gameID);
		}
	}
	/**
	 * Removes the transient row together with its stats, replay turns and events, which are all
	 * keyed by the same game id.
	 */
	public void deleteTransient(int gameID)
	{
		Log.v("drisk-m", "delete transient");
		db.execSQL("DELETE FROM m_transient WHERE " +
				"_id=" + gameID);
		clearTransStats(gameID);
		clearTransReplay(gameID);
	}
	
	public void deleteConversation(int userID)
	{
		Log.v("drisk-m", "delete conversation: " + userID);
		// Removes every direct-message row (gameid below zero) sent by or to the user, in either
		// state, -1 or -2.
		db.execSQL("DELETE FROM gamechat WHERE " +
				"gameid<0 AND (" +
				"sourceid=" + userID + " OR " +
				"targetid=" + userID + ")");
	}
	public void deleteMessage(int messageID)
	{
		Log.v("drisk-m", "delete message: " + messageID);
		db.execSQL("DELETE FROM gamechat WHERE " +
				"_id=" + messageID);
	}
	
	public Cursor selectGame(int gameID, int type)
	{
		// Bound arguments keep the id and type out of the SQL text. The cursor is returned already
		// moved to its first row, and the caller must close it.
		Cursor c = db.rawQuery("SELECT * FROM gamecache WHERE " +
				"_id=? AND " +
				"type=? " +
				"LIMIT 1",
				new String[] {
						Integer.toString(gameID),
						Integer.toString(type) });
		c.moveToFirst();
		return c;
	}

	public int getCount(int type)
	{
		// COUNT(*) always returns one row, so reading column 0 after moveToFirst is enough.
		Cursor c = db.rawQuery("SELECT COUNT(*) AS count FROM gamecache WHERE " +
				"type=? ",
				new String[] {
						Integer.toString(type) });
		c.moveToFirst();
		int count = c.getInt(0);
		c.close();
		return count;
	}

	public int getCountGameID(int gameID)
	{
		Cursor c = db.rawQuery("SELECT COUNT(*) AS count FROM gamecache WHERE " +
				"_id=? ",
				new String[] {
						Integer.toString(gameID) });
		c.moveToFirst();
		int count = c.getInt(0);
		c.close();
		return count;
	}
	
	/**
	 * Joins the sorts with OR, so {3,4} gives "gameSort=3 OR gameSort=4". The count is limited to
	 * rows of literal type 1.
	 */
	public int getCountGameSort(int[] gameSort)
	{
		String gameSortWhere = "";
		for (int i = 0; i < gameSort.length; i ++)
			gameSortWhere += "gameSort=" + gameSort[i] + (i == gameSort.length - 1 ? "" : " OR ");
		Cursor c = db.rawQuery("SELECT COUNT(*) FROM gamecache WHERE " +
				"type=1 AND (" +
				gameSortWhere + ")",
				new String[]{});
		c.moveToFirst();
		int count = c.getInt(0);
		c.close();
		return count;
	}
	
	public int getCountInvites(int gameSort)
	{
		// Counts only rows of literal type 3 with the given gameSort.
		Cursor c = db.rawQuery("SELECT COUNT(*) FROM gamecache WHERE " +
				"type=3 AND " +
				"gameSort=?",
				new String[] {
						Integer.toString(gameSort) });
		c.moveToFirst();
		int count = c.getInt(0);
		c.close();
		return count;
	}
	
	public int getCountFriendInvites(int ourUserID)
	{
		// Counts friendship rows with status 0 whose friendID is ours.
		Cursor c = db.rawQuery("SELECT COUNT(*) FROM friendship WHERE " +
				"status=0 AND " +
				"friendID=?",
				new String[] {
						Integer.toString(ourUserID) });
		c.moveToFirst();
		int count = c.getInt(0);
		c.close();
		return count;
	}
	
	public int getCountMessage(int gameID)
	{
		Cursor c = db.rawQuery("SELECT COUNT(*) FROM gamechat WHERE " +
				"gameid=?",
				new String[] {
						Integer.toString(gameID) });
		c.moveToFirst();
		int count = c.getInt(0);
		c.close();
		return count;
	}
	public int getCountMessage(int gameID, int targetID)
	{
		Cursor c = db.rawQuery("SELECT COUNT(*) FROM gamechat WHERE " +
				"gameid=? AND (sourceid=? OR targetid=?)",
				new String[] {
						Integer.toString(gameID),
						Integer.toString(targetID),
						Integer.toString(targetID)});
		c.moveToFirst();
		int count = c.getInt(0);
		c.close();
		return count;
	}
	
	public void markInviteRead(int gameID)
	{
		Log.v("drisk-f", "mark invite read: " + gameID);
		// Sets gameSort to 1 on the type 3 row for this game, replacing the unread value that
		// insertGame gave it.
		db.execSQL("UPDATE gamecache SET " +
				"gameSort=1 WHERE " +
				"_id=" + gameID + " AND " +
				"type=3");
	}
	
	public void markMessagesRead(int playerID)
	{
		Log.v("drisk-f", "mark messages read: " + playerID);
		// Moves the player's direct messages from gameid -1 to -2. Both values still match the
		// gameid<0 filters used by the conversation queries and limitChat.
		db.execSQL("UPDATE gamechat SET " +
				"gameid=-2 WHERE " +
				"gameid=-1 AND (" +
				"sourceid=" + playerID + " OR " +
				"targetid=" + playerID + ")");
	}

	public int getBrowseOffset()
	{
		// Returns the lowest game id among cached browse rows, which are stored under literal type
		// 2.
		Cursor c = db.rawQuery("SELECT MIN(" +
				"_id) AS min FROM " +
				"gamecache WHERE " +
				"type=2",
				new String[] {});
		c.moveToFirst();
		int pos = c.getInt(0);
		c.close();
		return pos;
	}

	public int selectReplayTurnCount(int gameID)
	{
		// Returns 0 when the game isn't cached as a user game, instead of reading from an empty
		// cursor.
		Cursor c = selectGame(gameID, DatabaseHelper.LIST_TYPE_USER);
		if (c.getCount() == 0)
		{
			c.close();
			return 0;
		}
		int replayTurnCount = c.getInt(c.getColumnIndex("replayTurnCount"));
		c.close();
		return replayTurnCount;
	}
	
	public int[] selectPlayers(int gameID, int type)
	{
		// Reads the row at the cursor's first position, so it needs the game to be cached under
		// this type. The blob is unpacked back into the int array insertGame packed.
		Cursor c = selectGame(gameID, type);
		int[] players = MultiUtil.arrayByteToInt(c.getBlob(c.getColumnIndex("players")));
		c.close();
		return players;
	}
	
	public int selectTurn(int gameID, int type)
	{
		Cursor c = selectGame(gameID, type);
		int turn = c.getInt(c.getColumnIndex("turn"));
		c.close();
		return turn;
	}
	
	public int selectInviteSource(int gameID)
	{
		// Reads the invite's sourceID, which is written only for rows saved with a source
		// (sourceID not -1).
		Cursor c = selectGame(gameID, DatabaseHelper.LIST_TYPE_INVITE);
		int source = c.getInt(c.getColumnIndex("sourceID"));
		c.close();
		return source;
	}
	
	public boolean isUnreadInvite(int gameID)
	{
		Cursor c = selectGame(gameID, DatabaseHelper.LIST_TYPE_INVITE);
		int gameSort = c.getInt(c.getColumnIndex("gameSort"));
		c.close();
		// Unread means the stored gameSort still equals GAME_INVITE_UNREAD.
		return gameSort == GameState.GAME_INVITE_UNREAD;
	}
	
	public void clearGames(int type)
	{
		// Removes every row of the given list type. Chat and transient rows aren't touched here.
		db.execSQL("DELETE FROM gamecache WHERE " +
				"type=" + type);
	}
	
	public void clearChat(int gameID)
	{
		db.execSQL("DELETE FROM gamechat WHERE " +
				"gameid=" + gameID);
	}
	public void clearFriends()
	{
		db.execSQL("DELETE FROM friendship");
	}

	public void clearTransStats(int gameID)
	{
		db.execSQL("DELETE FROM m_trans_stat WHERE " +
				"_id=" + gameID);
	}
	
	public void clearTransReplay(int gameID)
	{
		// Both replay tables are cleared together, so no events stay behind without their turns.
		db.execSQL("DELETE FROM m_trans_turn WHERE " +
				"_id=" + gameID);
		db.execSQL("DELETE FROM m_trans_event WHERE " +
				"_id=" + gameID);
	}
	
	/**
	 * Loads Transient table data into given gameState
	 * @param gameState A gameState to load the cached transient data into
	 * 		<br> Note: Transient table uses _id == gameID
	 */
	public void loadTransient(GameState gameState)
	{
		// Get cached transient data matching gameState
		Cursor cursor = db.rawQuery("SELECT * FROM m_transient WHERE _id=" + gameState.getGameID() + " LIMIT 1", null);
		// The row is read without a check, so callers should confirm it exists first, for example
		// with hasTransient.
		cursor.moveToFirst();
		// Load
		gameState.setTurnCount(cursor.getShort(cursor.getColumnIndex("turnCount")));
		gameState.setUpdated(cursor.getInt(cursor.getColumnIndex("updated")));
		gameState.setStage(cursor.getInt(cursor.getColumnIndex("stage")));
		gameState.setOwnerMap(cursor.getBlob(cursor.getColumnIndex("ownerMap")));
		gameState.setTroopMap(MultiUtil.arrayByteToShort(cursor.getBlob(cursor.getColumnIndex("troopMap"))));
		gameState.setCards(cursor.getBlob(cursor.getColumnIndex("cards")));
		gameState.setCardSet(cursor.getShort(cursor.getColumnIndex("cardsSet")));
		// hasConquered was stored from a boolean, which the database keeps as 1 or 0.
		gameState.setHasConquered(cursor.getInt(cursor.getColumnIndex("hasConquered")) == 1);
		gameState.setCurrentTerritory(cursor.getInt(cursor.getColumnIndex("territoryCurrent")));
		gameState.setTargetTerritory(cursor.getInt(cursor.getColumnIndex("territoryTarget")));
		gameState.setLastTerritory(cursor.getInt(cursor.getColumnIndex("territoryLast")));
		gameState.setAvailableTroops(cursor.getInt(cursor.getColumnIndex("availableTroops")));
		gameState.setWithheldTroops(cursor.getInt(cursor.getColumnIndex("withheldTroops")));
		cursor.close();
	}
	public void loadTransientStats(int gameID, StatsTracker statsTracker)
	{
		Cursor cursor = db.rawQuery("SELECT * FROM m_trans_stat WHERE _id=" + gameID, null);
		// Rows are applied in whatever order the query returns. Only stats stored as non-zero
		// reach setStat.
		cursor.moveToPosition(-1);
		final int playerIndex = cursor.getColumnIndex("statPlayer");
		final int keyIndex = cursor.getColumnIndex("statKey");
		final int valueIndex = cursor.getColumnIndex("statValue");
		Log.v("drisk", "loaded (" + cursor.getCount() + ") stats");
		while (cursor.moveToNext())
		{
			Log.v("drisk", "load stat: (" + cursor.getInt(playerIndex) + ") " + cursor.getInt(keyIndex) + " -> " + cursor.getInt(valueIndex));
			statsTracker.setStat(cursor.getInt(playerIndex), cursor.getInt(keyIndex), cursor.getInt(valueIndex));
		}
		cursor.close();
	}
	public void loadTransientReplay(int gameID, Replay replay)
	{
		// Build and add turn data
		ArrayList<Turn> turns = replay.getTurns();
		Log.v("drisk-r", "cleared replay");
		turns.clear();
		Cursor cursor = db.rawQuery("SELECT * FROM m_trans_turn WHERE _id=" + gameID + " ORDER BY turnCount ASC", null);
		cursor.moveToPosition(-1);
		Log.v("drisk-r", "loaded (" + cursor.getCount() + ") replay turns");
		final int turnCountIndex = cursor.getColumnIndex("turnCount");
		final int playerIndex = cursor.getColumnIndex("playerID");
		final int ownerMapIndex = cursor.getColumnIndex("ownerMap");
		final int troopMapIndex = cursor.getColumnIndex("troopMap");
		Turn newTurn;
		while (cursor.moveToNext())
		{
			// playerID is read as a short and narrowed to byte for the Turn constructor.
			newTurn = new Turn(cursor.getShort(turnCountIndex), (byte)cursor.getShort(playerIndex), cursor.getBlob(ownerMapIndex), MultiUtil.arrayByteToShort(cursor.getBlob(troopMapIndex)));
			turns.add(newTurn);
		}
		cursor.close();
		// Load and add event data
		for (Turn turn : turns)
			loadTransientReplayEvent(gameID, turn);
	}
	private void loadTransientReplayEvent(int gameID, Turn turn)
	{
		// Build and add event data
		Cursor cursor = db.rawQuery("SELECT * FROM m_trans_event WHERE _id=" + gameID + " AND turnCount=" + turn.turnCount + " ORDER BY eventIndex ASC", null);
		cursor.moveToPosition(-1);
		final int typeIndex = cursor.getColumnIndex("eventType");
		final int targetIndex = cursor.getColumnIndex("eventTarget");
		final int argIndex = cursor.getColumnIndex("eventArg");
		final int pauseIndex = cursor.getColumnIndex("stepPause");
		Event newEvent;
		while (cursor.moveToNext())
		{
			// stepPause was stored from a boolean, so it reads back as 1 or 0.
			newEvent = new Event(cursor.getInt(typeIndex), cursor.getInt(targetIndex), cursor.getInt(argIndex), cursor.getInt(pauseIndex) == 1);
			turn.addEvent(newEvent);
		}
		cursor.close();
	}
	
	
	// CURSORS
	// ---------------------------------------------------
	public Cursor getTypeCursor(int type, String orderKey, boolean desc, boolean gameSort)
	{
		Cursor cursor = db.rawQuery("SELECT * FROM gamecache WHERE " +
				"type=" + type + " " +
				"ORDER BY " + (gameSort ? "gameSort ASC, " : "") + orderKey + " " + (desc ? "DESC" : "ASC"),
				null);
		return cursor;
	}
	@Deprecated
	public Cursor getTypeCursorViewFiltered(int type, String orderKey, boolean desc, boolean gameSort)
	{
		Cursor cursor = db.rawQuery("SELECT * FROM gamecache WHERE " +
				"type=" + type + " " + generateViewFilter() +
				"ORDER BY " + (gameSort ? "gameSort ASC, " : "") + orderKey + " " + (desc ? "DESC" : "ASC"),
				null);
		return cursor;
	}
	/**
	 * Builds an AND clause from the four list-view settings, OR-ing one group per enabled option.
	 * Options 1 and 3 both cover sorts 3 and 4, split by turn!=-1 against turn=-1. With only
	 * option 2 on, it returns "AND (gameSort=5 ) ".
	 */
	public static String generateViewFilter()
	{
		String viewFilter = "";
		if (SettingsManager.listViewOption(0))
			viewFilter += "gameSort=0 OR gameSort=1 OR gameSort=2 ";
		if (SettingsManager.listViewOption(1))
			viewFilter += (viewFilter.equals("") ? "" : "OR ") + "((" +
					"gameSort=3 OR " +
					"gameSort=4" +
					") AND turn!=-1) ";
		if (SettingsManager.listViewOption(2))
			viewFilter += (viewFilter.equals("") ? "" : "OR ") + "gameSort=5 ";
		if (SettingsManager.listViewOption(3))
			viewFilter += (viewFilter.equals("") ? "" : "OR ") + "((" +
					"gameSort=3 OR " +
					"gameSort=4" +
					") AND turn=-1 ) ";
		// "AND 0=1" is always false, so turning every option off gives an empty list instead of an
		// unfiltered one.
		return viewFilter.equals("") ? "AND 0=1 " : "AND (" + viewFilter + ") "; // if all options are off, return an empty list
	}
	
	public Cursor getCompletedCursor()
	{
		// Returns only the ids of type 1 rows with gameSort 5.
		Cursor cursor = db.rawQuery("SELECT _id FROM gamecache WHERE " +
				"type=1 AND " +
				"gameSort=5",
				null);
		return cursor;
	}
	
	
	public int getChatSTime(int gameID)
	{
		// Gives the newest stored serverTime for the game's chat, or 0 when the game has no chat
		// rows.
		Cursor cursor = db.rawQuery("SELECT serverTime FROM gamechat WHERE gameid=" + gameID + " ORDER BY serverTime DESC LIMIT 1", null);
		int serverTime = cursor.moveToFirst() ? cursor.getInt(cursor.getColumnIndex("serverTime")) : 0;
		cursor.close();
		return serverTime;
	}

	public Cursor getChatCursor(int gameID)
	{
		Cursor cursor = db.rawQuery("SELECT * FROM gamechat WHERE gameid=" + gameID + " ORDER BY _id ASC", null);
		return cursor;
	}
	
	public Cursor getConversationsCursor()
	{
		// Group by ident (from sourceid and targetid)
		Cursor cursor = db.rawQuery("SELECT *,(sourceid + targetid) AS ident " +
				"FROM gamechat " +
				"WHERE gameid<0 " +
				"GROUP BY ident " +
				"ORDER BY messageTime DESC",
				null);
		return cursor;
	}

	public Cursor getMessagesCursor(int sourceID)
	{
		// Gets the whole conversation with one user, in both directions, oldest messageTime first.
		Cursor cursor = db.rawQuery("SELECT * FROM gamechat WHERE " +
				"gameid<0 AND (" +
				"sourceid=" + sourceID + " OR " +
				"targetid=" + sourceID + ") ORDER BY " +
				"messageTime ASC",
				null);
		return cursor;
	}

	
	// IS CACHED
	// ---------------------------------------------------
	public boolean isGameCached(int gameId, int type)
	{
		// With LIMIT 1 the count is 0 or 1, so it reports whether a row exists for this id and
		// type.
		Cursor cursor = db.rawQuery("SELECT _id FROM gamecache WHERE " +
				"_id=" + gameId + " AND " +
				"type=" + type + " " +
				"LIMIT 1",
				null);
		boolean exists = cursor.getCount() == 1;
		cursor.close();
		return exists;
	}
	
	/**
	 * Check if a Transient of given gameID exists
	 * @param gameId
	 * @return Updated value of transient, or -1 if not found
	 */
	public int hasTransient(int gameId)
	{
		// The stored updated value is returned so callers can compare it. -1 means no transient
		// row exists.
		Cursor cursor = db.rawQuery("SELECT updated FROM m_transient WHERE " +
				"_id=" + gameId + " LIMIT 1",
				null);
		if (cursor.moveToFirst())
		{
			int updated = cursor.getInt(0);
			cursor.close();
			Log.v("drisk-m", "has transient ("+gameId+") -> "+updated);
			return updated;
		}
		else
		{
			cursor.close();
			return -1;
		}
	}
	
	public boolean isCurrentPlayer(int gameID)
	{
		// Same existence check as isGameCached, fixed to the literal type 1.
		Cursor cursor = db.rawQuery("SELECT _id FROM gamecache WHERE " +
				"_id=" + gameID + " AND " +
				"type=1 " +
				"LIMIT 1",
				null);
		boolean exists = cursor.getCount() == 1;
		cursor.close();
		return exists;
	}
	
	// MISC
	// ---------------------------------------------------
	private String concatPlayers(String[] players)
	{
		StringBuffer sb = new StringBuffer();
		for (String s : players)
			sb.append(trim(s) + '\0');
		return sb.toString();
	}
	
	private String trim(String s)
	{
		// Names at or over PLAYER_NAME_MAX are cut to their first 37 characters plus "...". A
		// 45-character name is stored as 40 characters.
		return (s.length() >= DatabaseHelper.PLAYER_NAME_MAX ? (s.substring(0, 37) + "...") : s);
	}
	
	public void clearAll()
	{
		// Passes -1 for both versions to the helper's onUpgrade, which decides what is dropped or
		// rebuilt.
		dbHelper.onUpgrade(db, -1, -1);
	}
}

/*
 * Declares the schema of the game's local SQLite database and creates or rebuilds it. The public
 * table, column and query constants are shared with the code that reads and writes these tables.
 * SQLiteOpenHelper opens the database on first use and calls onCreate when the database does not
 * exist yet. It calls onUpgrade when the stored version is lower than DB_VERSION. Seven tables are
 * kept: cached game listings, chat messages, per-game state, per-player stats, replay turns,
 * replay events and friendships.
 */
package com.game.drisk.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.game.drisk.multi.Protocol;

public class DatabaseHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "drisk";

	/**
	 * Raising this number makes onUpgrade run on the next open, and onUpgrade drops every table,
	 * so all locally cached data is lost.
	 */
	private static final int DB_VERSION = 50;
	
	public static final String TABLE_GAMES  = "gamecache";
	public static final String TABLE_CHAT = "gamechat";
	public static final String TABLE_TRANSIENT = "m_transient";
	public static final String TABLE_TRANS_STAT = "m_trans_stat";
	public static final String TABLE_TRANS_REPLAY_TURN = "m_trans_turn";
	public static final String TABLE_TRANS_REPLAY_EVENT = "m_trans_event";
	public static final String TABLE_FRIENDS = "friendship";
	
	/**
	 * Most of these tables name their id column "_id". The constants stay separate per table so
	 * each table's columns are listed together.
	 */
	public static final String KEY_GAME_ID = "_id";
	public static final String KEY_GAME_TYPE = "type";
	public static final String KEY_GAME_MODE = "mode";
	public static final String KEY_GAME_CREATOR = "creatorID";
	public static final String KEY_GAME_UPDATED = "updated";
	public static final String KEY_GAME_STIME = "serverTime";
	public static final String KEY_GAME_CTIME = "chatTime";
	public static final String KEY_GAME_TURN = "turn";
	public static final String KEY_GAME_STAGE = "stage";
	public static final String KEY_GAME_PASSWORD = "password";
	public static final String KEY_GAME_MAP = "map";
	public static final String KEY_GAME_PLAYERS = "players";
	public static final String KEY_GAME_NAMES = "playerNames";
	public static final String KEY_GAME_DEPLOY = "initial_deployment";
	public static final String KEY_GAME_CARDS = "card_redemption";
	public static final String KEY_GAME_COMBAT = "combat_resolution";
	public static final String KEY_GAME_FOG = "fog_of_war";
	public static final String KEY_GAME_SUPPLY = "supply_lines";
	public static final String KEY_GAME_TURNTIME = "turn_time";
	public static final String KEY_GAME_TURNCOUNT = "turnCount";
	public static final String KEY_GAME_REPLAYTURNCOUNT = "replayTurnCount";
	public static final String KEY_GAME_SORT = "gameSort";
	public static final String KEY_GAME_SOURCE_ID = "sourceID";
	public static final String KEY_GAME_SOURCE_NAME = "sourceName";
	
	public static final String KEY_CHAT_ID = "_id";
	public static final String KEY_CHAT_GAME = "gameid";
	public static final String KEY_CHAT_SOURCE = "sourceid";
	public static final String KEY_CHAT_SOURCE_NAME = "sourceName";
	public static final String KEY_CHAT_MESSAGE = "message";
	public static final String KEY_CHAT_TARGET = "targetid";
	public static final String KEY_CHAT_MTIME = "messageTime";
	public static final String KEY_CHAT_STIME = "serverTime";
	
	public static final String KEY_TRANS_ID = "_id";
	public static final String KEY_TRANS_UPDATED = "updated";
	public static final String KEY_TRANS_TURNCOUNT = "turnCount";
	public static final String KEY_TRANS_STAGE = "stage";
	public static final String KEY_TRANS_CARDS = "cards";
	public static final String KEY_TRANS_CARDSET = "cardsSet";
	public static final String KEY_TRANS_HASCONQ = "hasConquered";
	public static final String KEY_TRANS_TCURRENT = "territoryCurrent";
	public static final String KEY_TRANS_TTARGET = "territoryTarget";
	public static final String KEY_TRANS_TLAST = "territoryLast";
	public static final String KEY_TRANS_OWNERS = "ownerMap";
	public static final String KEY_TRANS_TROOPS = "troopMap";
	public static final String KEY_TRANS_AVAILABLE = "availableTroops";
	public static final String KEY_TRANS_WITHHELD = "withheldTroops";
	
	public static final String KEY_TRANS_STAT_ID = "_id";
	public static final String KEY_TRANS_STAT_PLAYER = "statPlayer";
	public static final String KEY_TRANS_STAT_KEY = "statKey";
	public static final String KEY_TRANS_STAT_VALUE = "statValue";
	
	public static final String KEY_TRANS_REPLAY_TURN_ID = "_id";
	public static final String KEY_TRANS_REPLAY_TURN_COUNT = "turnCount";
	public static final String KEY_TRANS_REPLAY_TURN_PLAYER = "playerID";
	public static final String KEY_TRANS_REPLAY_TURN_OWNERS = "ownerMap";
	public static final String KEY_TRANS_REPLAY_TURN_TROOPS = "troopMap";
	
	public static final String KEY_TRANS_REPLAY_EVENT_ID = "_id";
	public static final String KEY_TRANS_REPLAY_EVENT_COUNT = "turnCount";
	public static final String KEY_TRANS_REPLAY_EVENT_INDEX = "eventIndex";
	public static final String KEY_TRANS_REPLAY_EVENT_TYPE = "eventType";
	public static final String KEY_TRANS_REPLAY_EVENT_TARGET = "eventTarget";
	public static final String KEY_TRANS_REPLAY_EVENT_ARG = "eventArg";
	public static final String KEY_TRANS_REPLAY_EVENT_PAUSE = "stepPause";
	
	public static final String KEY_FRIENDSHIP_ROWID = "_id";
	public static final String KEY_FRIENDSHIP_USERID = "userID";
	public static final String KEY_FRIENDSHIP_USERNAME = "userName";
	public static final String KEY_FRIENDSHIP_FRIENDID = "friendID";
	public static final String KEY_FRIENDSHIP_FRIENDNAME = "friendName";
	public static final String KEY_FRIENDSHIP_STATUS = "status";
	public static final String KEY_FRIENDSHIP_SORT = "sortOrder";
	
	/**
	 * These two values are not used in this class's schema or queries.
	 */
	public static final int MESSAGE_READ = -2;
	public static final int MESSAGE_UNREAD = -1;
	
	/**
	 * Used as the declared length of the source-name columns. SQLite does not enforce VARCHAR
	 * lengths, so the declared size does not stop longer strings being stored.
	 */
	public static final int PLAYER_NAME_MAX = 40;
	public static final int PASSWORD_MAX = 10;
	
	/**
	 * Stored in the game table's type column. Because that table's primary key is (id, type), one
	 * game id can appear once under each of these list types.
	 */
	public static final int LIST_TYPE_USER = 0x01;
	public static final int LIST_TYPE_BROWSE = 0x02;
	public static final int LIST_TYPE_INVITE = 0x03;
	
	/**
	 * Takes one argument, the game id, and counts every chat row for that game.
	 */
	public static final String SELECT_COUNT_MESSAGES = "SELECT COUNT(*) FROM " + TABLE_CHAT + " WHERE " + KEY_CHAT_GAME + "=?";
	/**
	 * Takes three arguments in order: the game id, then an id matched against the source column
	 * and an id matched against the target column. Passing the same user id twice counts messages
	 * that user sent or received in that game.
	 */
	public static final String SELECT_COUNT_MESSAGES_FROM = "SELECT COUNT(*) FROM " + TABLE_CHAT + " WHERE " + KEY_CHAT_GAME + "=? AND (" + KEY_CHAT_SOURCE + "=? OR " + KEY_CHAT_TARGET + "=?)";
	/**
	 * Takes the game id and a list type. The primary key already makes the pair unique, so at most
	 * one row matches.
	 */
	public static final String SELECT_GAME = "SELECT * FROM " + TABLE_GAMES + " WHERE " + KEY_GAME_ID + "=? AND " + KEY_GAME_TYPE + "=? LIMIT 1";
	public static final String SELECT_COUNT_GAMEID = "SELECT COUNT(*) AS count FROM " + TABLE_GAMES + " WHERE " + KEY_GAME_ID + "=? ";
	/**
	 * Ends in "AND ", so the caller must append its own condition and any arguments before running
	 * it. The query only counts rows of the user list type.
	 */
	public static final String SELECT_COUNT_GAMESORT = "SELECT COUNT(*) FROM " + TABLE_GAMES + " WHERE " + KEY_GAME_TYPE + "=" + LIST_TYPE_USER + " AND ";
	/**
	 * Takes one argument that is matched against the sort column of invite-type rows.
	 */
	public static final String SELECT_COUNT_INVITE = "SELECT COUNT(*) FROM " + TABLE_GAMES + " WHERE " + KEY_GAME_TYPE + "=" + LIST_TYPE_INVITE + " AND " + KEY_GAME_SORT + "=?";
	/**
	 * The invited status value is joined into the text when the class is loaded. The only bound
	 * argument is the friend id.
	 */
	public static final String SELECT_COUNT_INVITE_FRIEND = "SELECT COUNT(*) FROM " + TABLE_FRIENDS + " WHERE " + KEY_FRIENDSHIP_STATUS + "=" + Protocol.FRIEND_STATUS_INVITED + " AND " + KEY_FRIENDSHIP_FRIENDID + "=?";
	public static final String SELECT_COUNT = "SELECT COUNT(*) AS count FROM " + TABLE_GAMES + " WHERE " + KEY_GAME_TYPE + "=? ";
	/**
	 * Returns the smallest game id among browse rows. With no browse rows the single result row
	 * holds NULL, so readers must handle a null "min".
	 */
	public static final String SELECT_BROWSE_OFFSET = "SELECT MIN(" + KEY_GAME_ID + ") AS min FROM " + TABLE_GAMES + " WHERE " + KEY_GAME_TYPE + "=" + LIST_TYPE_BROWSE;
	
	/**
	 * Rows are keyed by (id, type), so the same game can be cached once per list type. The source
	 * id and name default to 0 and an empty string, so inserts may omit them. Turn, stage, turn
	 * time, counts and sort may be NULL.
	 */
	private static final String CREATE_GAMES = "CREATE TABLE " + TABLE_GAMES + " ("
			+ KEY_GAME_ID + " INTEGER UNSIGNED NOT NULL,"
			+ KEY_GAME_TYPE + " TINYINT NOT NULL,"
			+ KEY_GAME_CREATOR + " INTEGER NOT NULL,"
			+ KEY_GAME_UPDATED + " INTEGER UNSIGNED NOT NULL,"
			+ KEY_GAME_STIME + " INTEGER UNSIGNED NOT NULL,"
			+ KEY_GAME_CTIME + " INTEGER UNSIGNED NOT NULL,"
			+ KEY_GAME_PASSWORD + " VARCHAR(" + PASSWORD_MAX + ") NOT NULL,"
			+ KEY_GAME_MAP + " VARCHAR(32) NOT NULL,"
			+ KEY_GAME_PLAYERS + " BINARY(24) NOT NULL,"
			+ KEY_GAME_NAMES + " VARCHAR(255) NOT NULL,"
			+ KEY_GAME_TURN + " TINYINT,"
			+ KEY_GAME_STAGE + " TINYINT,"
			+ KEY_GAME_MODE + " TINYINT NOT NULL,"
			+ KEY_GAME_DEPLOY + " TINYINT NOT NULL,"
			+ KEY_GAME_CARDS + " TINYINT NOT NULL,"
			+ KEY_GAME_COMBAT + " TINYINT NOT NULL,"
			+ KEY_GAME_FOG + " TINYINT NOT NULL,"
			+ KEY_GAME_SUPPLY + " TINYINT NOT NULL,"
			+ KEY_GAME_TURNTIME + " INTEGER,"
			+ KEY_GAME_TURNCOUNT + " SMALLINT,"
			+ KEY_GAME_REPLAYTURNCOUNT + " SMALLINT,"
			+ KEY_GAME_SORT + " TINYINT,"
			+ KEY_GAME_SOURCE_ID + " INTEGER NOT NULL DEFAULT 0,"
			+ KEY_GAME_SOURCE_NAME + " VARCHAR(" + PLAYER_NAME_MAX + ") NOT NULL DEFAULT '',"
			+ "PRIMARY KEY(" + KEY_GAME_ID + ", " + KEY_GAME_TYPE + ")"
			+ ");";
	/**
	 * The id column is NOT NULL with no default, so every insert must supply the message id
	 * itself. Timestamps are stored as integers.
	 */
	private static final String CREATE_CHAT = "CREATE TABLE " + TABLE_CHAT + " ("
			+ KEY_CHAT_ID + " INTEGER UNSIGNED NOT NULL,"
			+ KEY_CHAT_GAME + " INTEGER NOT NULL,"
			+ KEY_CHAT_SOURCE + " INTEGER NOT NULL,"
			+ KEY_CHAT_SOURCE_NAME + " VARCHAR(" + PLAYER_NAME_MAX + ") NOT NULL DEFAULT '',"
			+ KEY_CHAT_TARGET + " INTEGER NOT NULL,"
			+ KEY_CHAT_MESSAGE + " VARCHAR(80) NOT NULL,"
			+ KEY_CHAT_MTIME + " INTEGER UNSIGNED NOT NULL,"
			+ KEY_CHAT_STIME + " INTEGER UNSIGNED NOT NULL,"
			+ "PRIMARY KEY(" + KEY_CHAT_ID + ")"
			+ ");";
	/**
	 * Holds one row per id, with owner and troop maps stored as binary blobs and every column
	 * required.
	 */
	private static final String CREATE_TRANSIENT = "CREATE TABLE " + TABLE_TRANSIENT + " ("
			+ KEY_TRANS_ID + " INTEGER UNSIGNED NOT NULL,"
			+ KEY_TRANS_TURNCOUNT + " SMALLINT UNSIGNED NOT NULL,"
			+ KEY_TRANS_UPDATED + " INTEGER UNSIGNED NOT NULL,"
			+ KEY_TRANS_STAGE + " TINYINT NOT NULL,"
			+ KEY_TRANS_OWNERS + " VARBINARY(100) NOT NULL,"
			+ KEY_TRANS_TROOPS + " VARBINARY(200) NOT NULL,"
			+ KEY_TRANS_CARDS + " BINARY(18) NOT NULL,"
			+ KEY_TRANS_CARDSET + " SMALLINT NOT NULL,"
			+ KEY_TRANS_HASCONQ + " TINYINT NOT NULL,"
			+ KEY_TRANS_TCURRENT + " TINYINT NOT NULL,"
			+ KEY_TRANS_TTARGET + " TINYINT NOT NULL,"
			+ KEY_TRANS_TLAST + " TINYINT NOT NULL,"
			+ KEY_TRANS_AVAILABLE + " SMALLINT NOT NULL,"
			+ KEY_TRANS_WITHHELD + " SMALLINT NOT NULL,"
			+ "PRIMARY KEY(" + KEY_TRANS_ID + ")"
			+ ");";
	/**
	 * The three-column key allows one value for each stat key, for each player, within one id.
	 * Writing the same triple twice breaks the key unless the insert uses a conflict clause.
	 */
	private static final String CREATE_TRANS_STAT = "CREATE TABLE " + TABLE_TRANS_STAT + " ("
			+ KEY_TRANS_STAT_ID + " INTEGER UNSIGNED NOT NULL,"
			+ KEY_TRANS_STAT_PLAYER + " TINYINT NOT NULL,"
			+ KEY_TRANS_STAT_KEY + " TINYINT NOT NULL,"
			+ KEY_TRANS_STAT_VALUE + " MEDIUMINT NOT NULL,"
			+ "PRIMARY KEY(" + KEY_TRANS_STAT_ID + ", " + KEY_TRANS_STAT_PLAYER + ", " + KEY_TRANS_STAT_KEY + ")"
			+ ");";
	/**
	 * Keyed by (id, turnCount), so each turn keeps one snapshot of owners and troops.
	 */
	private static final String CREATE_TRANS_REPLAY_TURN = "CREATE TABLE " + TABLE_TRANS_REPLAY_TURN + " ("
			+ KEY_TRANS_REPLAY_TURN_ID + " INTEGER UNSIGNED NOT NULL,"
			+ KEY_TRANS_REPLAY_TURN_COUNT + " SMALLINT UNSIGNED NOT NULL,"
			+ KEY_TRANS_REPLAY_TURN_PLAYER + " TINYINT NOT NULL,"
			+ KEY_TRANS_REPLAY_TURN_OWNERS + " VARBINARY(100) NOT NULL,"
			+ KEY_TRANS_REPLAY_TURN_TROOPS + " VARBINARY(200) NOT NULL,"
			+ "PRIMARY KEY(" + KEY_TRANS_REPLAY_TURN_ID + ", " + KEY_TRANS_REPLAY_TURN_COUNT + ")"
			+ ");";
	/**
	 * The key (id, turnCount, eventIndex) orders the events within a turn. Each event index may
	 * appear only once per turn.
	 */
	private static final String CREATE_TRANS_REPLAY_EVENT = "CREATE TABLE " + TABLE_TRANS_REPLAY_EVENT + " ("
			+ KEY_TRANS_REPLAY_EVENT_ID + " INTEGER UNSIGNED NOT NULL,"
			+ KEY_TRANS_REPLAY_EVENT_COUNT + " SMALLINT UNSIGNED NOT NULL,"
			+ KEY_TRANS_REPLAY_EVENT_INDEX + " TINYINT UNSIGNED NOT NULL,"
			+ KEY_TRANS_REPLAY_EVENT_TYPE + " TINYINT NOT NULL,"
			+ KEY_TRANS_REPLAY_EVENT_TARGET + " TINYINT UNSIGNED NOT NULL,"
			+ KEY_TRANS_REPLAY_EVENT_ARG + " SMALLINT UNSIGNED NOT NULL,"
			+ KEY_TRANS_REPLAY_EVENT_PAUSE + " TINYINT NOT NULL,"
			+ "PRIMARY KEY(" + KEY_TRANS_REPLAY_EVENT_ID + ", " + KEY_TRANS_REPLAY_EVENT_COUNT + ", " + KEY_TRANS_REPLAY_EVENT_INDEX + ")"
			+ ");";
	/**
	 * An INTEGER PRIMARY KEY column aliases SQLite's rowid, so inserts that leave _id out get an
	 * id assigned automatically.
	 */
	private static final String CREATE_FRIENDSHIP = "CREATE TABLE " + TABLE_FRIENDS + " ("
			+ KEY_FRIENDSHIP_ROWID + " INTEGER PRIMARY KEY,"
			+ KEY_FRIENDSHIP_USERID + " INTEGER NOT NULL,"
			+ KEY_FRIENDSHIP_USERNAME + " VARCHAR(255) NOT NULL,"
			+ KEY_FRIENDSHIP_FRIENDID + " INTEGER NOT NULL,"
			+ KEY_FRIENDSHIP_FRIENDNAME + " VARCHAR(255) NOT NULL,"
			+ KEY_FRIENDSHIP_STATUS + " INTEGER NOT NULL,"
			+ KEY_FRIENDSHIP_SORT + " TINYINT NOT NULL"
			+ ");";
			
	/**
	 * Passes a null cursor factory, so the default cursor is used. Nothing is opened here; the
	 * file is created or upgraded on the first getReadableDatabase or getWritableDatabase call.
	 */
	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DB_VERSION);
	}

	/**
	 * Runs once, when the database file does not yet exist. No table refers to another, so the
	 * order of these statements does not matter.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_GAMES);
		db.execSQL(CREATE_CHAT);
		db.execSQL(CREATE_TRANSIENT);
		db.execSQL(CREATE_TRANS_STAT);
		db.execSQL(CREATE_TRANS_REPLAY_TURN);
		db.execSQL(CREATE_TRANS_REPLAY_EVENT);
		db.execSQL(CREATE_FRIENDSHIP);
	}

	/**
	 * Ignores oldVersion and newVersion and rebuilds from scratch: every table is dropped and then
	 * recreated by onCreate. Any version bump therefore discards all cached games, chat, state,
	 * replays and friendships. IF EXISTS keeps the drops from failing when a table is absent.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_GAMES);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_CHAT);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_TRANSIENT);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_TRANS_STAT);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_TRANS_REPLAY_TURN);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_TRANS_REPLAY_EVENT);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_FRIENDS);
		// The tables are recreated inside the same upgrade transaction the helper opens, so the
		// new schema is in place before the database is handed back.
		onCreate(db);
	}
}

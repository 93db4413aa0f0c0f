/*
 * Central constant table for the multiplayer client, holding the server address and ports, message
 * type codes, error codes and small enumerations for accounts, slots, statuses, stats, chat,
 * messaging, profiles and leaderboards. The static getters return these constants, except
 * getServerIP, which lets a system property override the address. Two regular expressions built
 * from one allowed-character list either match valid account input or pick out the characters to
 * strip from it.
 */
package com.game.drisk.multi;

import java.util.regex.Pattern;

/**
 * All dRisk multi-player related protocol constants are stored here.
 */
public class Protocol {

	public final static String DEV_IP = "192.168.1.225",
			SERVER_IP = "203.0.113.100";
	
	/**
	 * The user, state, chat and invites ports all share 51886, and getStatePort returns STATE_PORT
	 * rather than STATE_PORT_DEV.
	 */
	public final static int USER_PORT = 51886,
			STATE_PORT = 51886, 
			STATE_PORT_DEV = 51889,
			NOTIFICATION_PORT = 51887,
			PERSISTENT_NOTIFIER = -1,
			PERSISTENT_PORT = 51888,
			CHAT_PORT = 51886,
			INVITES_PORT = 51886;
	
	public final static int VERSION_OFFSET = 10000000;
	
	public final static int VERSION_CODE = 61;
	
	//Characters allowed in account input.
	private final static String ACCOUNT_INPUT_CHARACTERS =
			"a-z0-9 ~.,:;|'\"_\\-=+!?@#$%^&*(){}\\[\\]<>" ;
	
	//This pattern will be used locally to remove any characters for various inputs
	public static final Pattern ACCOUNT_INPUT_PATTERN = Pattern.compile("(?i)"
			+ "[" + ACCOUNT_INPUT_CHARACTERS + "]+");
	/**
	 * This is the same list, negated: the leading ^ inverts the class, while the later ^ and the
	 * escaped - [ ] stay literal. Each match is one disallowed char, so
	 * replaceAll(ACCOUNT_INPUT_REPLACE, "") turns "a/b" into "ab"; (?i) makes a-z cover A-Z as
	 * well, but not é.
	 */
	public static final String ACCOUNT_INPUT_REPLACE = "(?i)" + "[^" +
			ACCOUNT_INPUT_CHARACTERS + "]";
	
	/**
	 * The drisk.server system property is read on every call, so setting it, for example with
	 * -Ddrisk.server, changes the host for later callers such as PosterWithdraw.post; without it
	 * the result is SERVER_IP.
	 */
	public static String getServerIP() {
		return System.getProperty("drisk.server", SERVER_IP);
	}
	
	public static int getStatePort() {
		return STATE_PORT;
	}
	
	public static int getChatPort() {
		return CHAT_PORT;
	}
	
	public static int getInvitesPort() {
		return INVITES_PORT;
	}
	
	public static int getUIDPort() {
		return USER_PORT;
	}
	
	public static int getNotificationPort() {
		return NOTIFICATION_PORT;
	}
	
	/* Declare the number of games that can show at once when browsing for games
	 * or friends.
	 */
	public final static int BROWSE_PER = 10;
	
	
	/*
	 * Data Types
	 */
	public final static int TYPE_ERROR = 0x10001,
			TYPE_REQUEST = 0x10002,
			TYPE_REQUEST_LOBBY = 0x10003,
			TYPE_POST_GAME = 0x10004,
			TYPE_POST_LOBBY = 0x10005,
			TYPE_POST_SLOT = 0x10006,
			TYPE_POST_WITHDRAW = 0x10007,
			TYPE_DELETE = 0x10009,
			TYPE_USERID = 0x10008,
			TYPE_PERSISTENT_GAME = 0x10010,
			TYPE_LIST_USER = 0x10011,
			TYPE_LIST_BROWSE = 0x10012,
			TYPE_LIST_UPDATE = 0x10014,
			TYPE_VERSION = 0x10015,
			TYPE_CHAT = 0x10016,
			TYPE_POST_CHAT = 0x10017,
			TYPE_PERSISTENT_CHAT = 0x10018,
			TYPE_USER_STATUS = 0x10019,
			TYPE_LIST_INVITES = 0x10021,
			TYPE_DELETE_INVITE = 0x10022,
			TYPE_PLAYER_CARD = 0x10020,
			TYPE_LIST_NOTIFICATION = 0x10024,
			TYPE_POST_INVITE = 0x10023,
			TYPE_MESSAGE = 0x10025,
			TYPE_POST_MESSAGE = 0x10026,
			TYPE_DELETE_MESSAGE = 0x10027,
			TYPE_PROFILE = 0x10030,
			TYPE_LEADERBOARD = 0x10031;
	
	/*
	 * Error Codes
	 */
	public final static int ERROR_NONE = 0x20000,
			ERROR_GAMEID = 0x20001,
			ERROR_POST_READ = 0x20002,
			ERROR_POST_DB = 0x20003,
			ERROR_SLOT_FULL = 0x20004,
			ERROR_GAME_STARTED = 0x20005,
			ERROR_CONNECTION = 0x20006,
			ERROR_NOT_PLAYING = 0x20007,
			ERROR_NOT_TURN = 0x20008,
			ERROR_NEXT_GONE = 0x20009,
			ERROR_PASSWORD = 0x20010,
			ERROR_USERID = 0x20011;
	
	/**
	 * Each code group has its own hex range: types are 0x1xxxx, errors 0x2xxxx and these GAME_
	 * codes 0x3xxxx, so values never collide across groups. Within a group the digits read like
	 * decimals, e.g. ERROR_PASSWORD 0x20010 follows 0x20009, skipping 0x2000A to 0x2000F.
	 */
	public final static int GAME_FULL = 0x30001,
			GAME_QUICK = 0x30002,
			GAME_LOBBY = 0x30003,
			GAME_ACK = 0x30004,
			GAME_NOGAME = 0x30005;
	
	
	public final static int ACCOUNT_REQUEST_LOGIN = 0,
			ACCOUNT_REQUEST_REGISTER = 1,
			ACCOUNT_REQUEST_GOOGLE = 2;
	
	/**
	 * The value 5 is not assigned in this list.
	 */
	public final static int ACCOUNT_ERROR_NOT_FOUND = 0,
			ACCOUNT_ERROR_INACTIVE = 1,
			ACCOUNT_ERROR_PASSWORD = 2,
			ACCOUNT_ERROR_EMAIL_USED = 3,
			ACCOUNT_ERROR_NAME_USED = 4,
			ACCOUNT_ERROR_ACTIVATING = 6,
			ACCOUNT_ERROR_ASSOCIATE_EXISTING = 7,
			ACCOUNT_ERROR_WRONG_TYPE = 8,
			ACCOUNT_ERROR_ENCRYPT = 9,
			ACCOUNT_ERROR_PASSWORD_EMAIL = 10;
	
	/**
	 * ACCOUNT_TYPE_DEFAULT is -1, outside the 0 to 2 range of the other account types.
	 */
	public final static int ACCOUNT_TYPE_UNREGISTERED = 0,
			ACCOUNT_TYPE_BORDER_SIEGE = 1,
			ACCOUNT_TYPE_GOOGLE = 2,
			ACCOUNT_TYPE_DEFAULT = -1;
	
	
	/* 
	 * Values for player slots
	 */
	public final static int PLAYER_SLOT_OPEN = 0,
			PLAYER_SLOT_AI = 1,
			PLAYER_SLOT_CLOSED = 2,
			PLAYER_SLOT_FULL = 3,
			PLAYER_SLOT_SELF = 4,
			PLAYER_SLOT_PAD = 100;

	
	public final static int PLAYER_STATUS_PLAYING = 0,
			PLAYER_STATUS_SKIPPED = 1,
			PLAYER_STATUS_DEFEAT = 2,
			PLAYER_STATUS_GONE = 3,
			PLAYER_STATUS_WIN = 4;

	
	public final static int GAME_TURN_LOBBY = -1,
			GAME_TURN_COMPLETE = -2;

	
	/**
	 * STAT_WIN is 0 and STAT_LOSE is 1.
	 */
	public final static int STAT_LOSE = 1,
			STAT_WIN = 0;
	
	/**
	 * STAT_WITHDRAW shares the value 2 with STAT_B_TROOP_RECRUIT, so the two can only be told
	 * apart by the field or list that holds them.
	 */
	public final static int STAT_B_TERRITORY_CONQUER = 0,
			STAT_B_TERRITORY_LOSE = 1,
			STAT_B_TROOP_RECRUIT = 2,
			STAT_B_TROOP_KILL = 3,
			STAT_B_TROOP_LOSE = 4,
			STAT_BATTLE_OFFSET = 100,
			STAT_WITHDRAW = 2;
	
	public final static int CHAT_MAX_LENGTH = 140,
			CHAT_MAX_GAME_MESSAGES = 30,
			CHAT_MAX_FRIEND_MESSAGES = 100,
			CHAT_TARGET_ALL = 0;
	
	public final static int USER_STATUS_NORMAL = 0,
			USER_STATUS_BANNED = 1,
			USER_STATUS_WATCH = 2;
	
	public final static int MESSAGE_TYPE_CONVERSATION = 0,
			MESSAGE_TYPE_MESSAGE = 1;
	
	/**
	 * MESSAGING_ID_TYPE_NONE is -1, below the 0 and 1 of the two messaging types.
	 */
	public final static int MESSAGING_ID_TYPE_GCM = 0,
			MESSAGING_ID_TYPE_ADM = 1,
			MESSAGING_ID_TYPE_NONE = -1;
	
	public final static int PROFILE_ERROR_NOT_FOUND = 0,
			PROFILE_ERROR_EXISTING = 1;
	
	public final static int FRIEND_STATUS_INVITED = 0,
			FRIEND_STATUS_ACCEPTED = 1,
			FRIEND_STATUS_BLOCKED = 2;
	
	/**
	 * PROFILE_REQUEST_UNKNOWN is -1, outside the 0 to 7 range of the other request kinds.
	 */
	public final static int PROFILE_REQUEST_UNKNOWN = -1,
			PROFILE_REQUEST_PASSWORD_RESET = 0,
			PROFILE_REQUEST_CHANGE_USERNAME = 1,
			PROFILE_REQUEST_CHANGE_PASSWORD = 2,
			PROFILE_REQUEST_ADD_FRIEND_BY_ID = 3,
			PROFILE_REQUEST_ADD_FRIEND_BY_NAME = 4,
			PROFILE_REQUEST_REMOVE_FRIEND = 5,
			PROFILE_REQUEST_BLOCK_FRIEND = 6,
			PROFILE_REQUEST_LIST_FRIENDS = 7;
	
	public final static int LEADERBOARD_RATING = 0,
			LEADERBOARD_WINS = 1;
}

/*
 * Keeps the game's settings in one Android SharedPreferences store, through static getters and
 * setters that read and write fixed keys. setPreferences has to run before any method that touches
 * the store, because they all go through the static prefs field. The static useMulti flag is
 * switched on by setMultiSettings or setUseMultiplayer and off by clearUseMultiplayer. While it is
 * on, several rule getters (map, mode, fog, supply, cards, combat, deployment) read "multi_" keys
 * instead of local ones, and setMultiSettings fills those keys from a GameState. Most numeric rule
 * values are stored as decimal strings and parsed back with Integer.parseInt, and every write
 * commits synchronously before returning.
 */
package com.game.drisk;

import android.content.SharedPreferences;
import android.util.Log;

import com.game.drisk.account.Account;
import com.game.drisk.multi.GameState;
import com.game.drisk.multi.MultiUtil;

import java.util.Arrays;

public class SettingsManager {
	/**
	 * AI style codes, kept as a decimal string under "ai_style"; aiStyle skips the stored value
	 * and returns AI_STYLE_RANDOM while useMulti is set.
	 */
	public static final int AI_STYLE_DEFENSE = 0;
	public static final int AI_STYLE_BALANCED = 1;
	public static final int AI_STYLE_AGGRESSIVE = 2;
	public static final int AI_STYLE_RANDOM = 3;
	public static final int AI_STYLE_RANDOM_ALL = 4;
	
	/**
	 * AI speed codes, read from the "ai_speed" string with AI_SPEED_NORMAL as the default; this
	 * one key is used whether or not useMulti is set.
	 */
	public static final int AI_SPEED_SLOW = 0;
	public static final int AI_SPEED_NORMAL = 1;
	public static final int AI_SPEED_FAST = 2;
	public static final int AI_SPEED_LIGHTNING = 3;
	public static final int AI_SPEED_INSTANT = 4;
	
	/**
	 * Default map name, used by mapFile, lobbyMapFile and multiMapFile when their key has never
	 * been written.
	 */
	public static final String DEFAULT_MAP_FILE = "earth";

	public static final int GAME_MODE_DOMINATION = 0;
	public static final int GAME_MODE_CAPITAL = 1;
	
	public static final int TURN_TIME_NEVER = 0x00000000;
	
	/**
	 * Fixed array of three values; the only TROOP_CYCLE-related state stored here is the plain int
	 * under "troop_cycle".
	 */
	public static final int[] TROOP_CYCLE = new int[]{1, 3, 5};
	
	/**
	 * Card style codes run from -1 to 5, so a stored "-1" parses to CARD_STYLE_OFF, a negative
	 * value callers must allow for.
	 */
	public static final int CARD_STYLE_OFF = -1;
	public static final int CARD_STYLE_CLASSIC = 0;
	public static final int CARD_STYLE_RESET = 1;
	public static final int CARD_STYLE_VALUES = 2;
	public static final int CARD_STYLE_SINGLE = 3;
	public static final int CARD_STYLE_DOUBLE = 4;
	public static final int CARD_STYLE_FIXED = 5;	
	
	public static final int COMBAT_DICE_6 = 0;
	public static final int COMBAT_DICE_9 = 1;
	public static final int COMBAT_1FOR1 = 2; 
	
	public static final int SOUND_ALWAYS = 0;
	public static final int SOUND_HUMAN = 1;
	public static final int SOUND_NEVER = 2; 
	
	/**
	 * Drop behavior codes; setMultiSettings writes them as Byte.toString text, and
	 * multiDropBehavior parses that text back into these ints.
	 */
	public static final int DROP_AI_TAKEOVER = 0;
	public static final int DROP_RANDOMIZE = 1;
	public static final int DROP_NEUTRALIZE = 2;
	public static final int DROP_SKIP = 3;
	
	/**
	 * The skip-max constants are the counts themselves, not indexes: SKIP_MAX_THREE is 3 and
	 * SKIP_MAX_FIVE is 5.
	 */
	public static final int SKIP_MAX_NONE = 0;
	public static final int SKIP_MAX_ONE = 1;
	public static final int SKIP_MAX_THREE = 3;
	public static final int SKIP_MAX_FIVE = 5;
	
	public static final int ANNOUNCEMENT_NONE = 0;
	
	public static final int DRAW_STYLE_DEFAULT = 0;
	public static final int DRAW_STYLE_PAPER = 1;
	public static final int DRAW_STYLE_PEN = 2;
	public static final int DRAW_STYLE_MAP = 3;
	
	public static final int LIST_VIEW_TURN = 0;
	public static final int LIST_VIEW_WAIT = 1;
	public static final int LIST_VIEW_COMPLETE = 2;
	public static final int LIST_VIEW_LOBBY = 3; 
	
	/**
	 * Deployment flags are single bits. "Own" uses 0x001 to 0x004 and "place" uses 0x008 to 0x040,
	 * so one of each can be ORed into one int and split apart again by masking. For example,
	 * OWN_AUTO | PLACE_AUTO = 0x002 | 0x010 = 0x012, which is stored as "18".
	 */
	public static final int DEPLOYMENT_OWN_MANUAL = 0x001;
	public static final int DEPLOYMENT_OWN_AUTO = 0x002;
	public static final int DEPLOYMENT_OWN_RANDOM = 0x004;
	
	public static final int DEPLOYMENT_PLACE_MANUAL = 0x008;
	public static final int DEPLOYMENT_PLACE_AUTO = 0x010;
	public static final int DEPLOYMENT_PLACE_RANDOM = 0x020;
	public static final int DEPLOYMENT_PLACE_EVEN = 0x040;
	
	public static final int MAP_ORIENTATION_AUTO = 0;
	public static final int MAP_ORIENTATION_DEVICE = 1;
	public static final int MAP_ORIENTATION_LANDSCAPE = 2;
	public static final int MAP_ORIENTATION_PORTRAIT = 3;
	
	/**
	 * Shared store for every accessor; it stays null until setPreferences is called.
	 */
	private static SharedPreferences prefs;
	/**
	 * Process-wide switch that sends the rule getters to the "multi_" keys; it lives only in
	 * memory and is not saved in prefs.
	 */
	private static boolean useMulti = false;
	
	/**
	 * Must be called before any accessor that reads or writes the store; a later call replaces the
	 * store for every caller.
	 */
	public static void setPreferences(SharedPreferences p){
		prefs = p;
	}
	
	/**
	 * Removes every key, including version codes, account data, stats and filters, so each getter
	 * falls back to its default; the in-memory useMulti flag is not changed.
	 */
	public static void clear(){
		SharedPreferences.Editor editor = prefs.edit();
		editor.clear();
		editor.commit();
	}
	
	public static SharedPreferences getPreferences(){
		return prefs;
	}
	
	/**
	 * Returns 0 when no version has been stored.
	 */
	public static int versionCode(){
		return prefs.getInt("version_code", 0);
	}
	
	public static void putVersionCode(int version){
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("version_code", version);
		editor.commit();
	}
	
	public static int notifiedVersion(){
		return prefs.getInt("notified_version_code", 0); 
	}
	
	public static void putNotifiedVersion(int version){
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("notified_version_code", version);
		editor.commit();
	}
	
	/**
	 * Reads as false until putLicensed(true) has been committed.
	 */
	public static boolean licensed(){
		return prefs.getBoolean("licensed", false);
	}
	
	public static void putLicensed(boolean licensed){
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("licensed", licensed);
		editor.commit();
	}
	
	/**
	 * Long value with 0 as the default, so an unset key reads as 0.
	 */
	public static long announcementChecked(){
		return prefs.getLong("announcement_checked", 0);
	}
	
	public static void putAnnouncementChecked(long checked){
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong("announcement_checked", checked);
		editor.commit();
	}
	
	/**
	 * Defaults to ANNOUNCEMENT_NONE (0) when nothing has been recorded.
	 */
	public static int announcementShown(){
		return prefs.getInt("announcement_shown", ANNOUNCEMENT_NONE);
	}
	
	public static void putAnnouncementShown(int announcement){
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("announcement_shown", announcement);
		editor.commit();
	}
	
	public static boolean GPUChecked(){
		return prefs.getBoolean("gpuChecked", false);
	}
	
	public static void putGPUChecked(boolean checked){
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("gpuChecked", checked);
		editor.commit();
	}
	
	/**
	 * An empty string means no registration has been stored.
	 */
	public static String getPlayServiceReg(){
		return prefs.getString("playServiceReg", "");
	}
	
	public static int getPlayServiceRegAppVersion(){
		return prefs.getInt("playServiceRegAppVersion", 0);
	}
	
	/**
	 * Saves the registration together with the current versionCode in one commit, so callers can
	 * compare getPlayServiceRegAppVersion with versionCode later.
	 */
	public static void putPlayServiceReg(String playServiceReg){
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("playServiceReg", playServiceReg);
		editor.putInt("playServiceRegAppVersion", versionCode());
		editor.commit();
	}
	
	/**
	 * With useMulti set, this reads "multi_map_file", which setMultiSettings wrote from the
	 * GameState. putMapFile only writes "map_file", so a putMapFile call does not show up here in
	 * multiplayer.
	 */
	public static String mapFile(){
		String key = "map_file";
		if(useMulti){
			key = "multi_map_file";
		}
		return prefs.getString(key, DEFAULT_MAP_FILE);
	}
	
	public static void putMapFile(String mapFile){
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("map_file", mapFile);
		editor.commit();
	}
	
	public static String mapFileExternal(){
		return prefs.getString("map_file_external", "");
	}
	
	public static void putMapFileExternal(String file){
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("map_file_external", file);
		editor.commit();
	}
	
	/**
	 * Can only write false, while mapTip defaults to true; once written, the tip stays off until
	 * clear() removes the key.
	 */
	public static void putMapTip(){
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("map_tip", false);
		editor.commit();
	}
	
	public static boolean mapTip(){
		return prefs.getBoolean("map_tip", true);
	}
	
	/**
	 * Uses one key per map file, "map_inclusion_" plus the file name; a file never stored counts
	 * as included.
	 */
	public static boolean mapInclusion(String file){
		return prefs.getBoolean("map_inclusion_"+file, true);
	}
	
	public static void putMapInclusion(String file, boolean inclusion){
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("map_inclusion_"+file, inclusion);
		editor.commit();
	}
	
	/**
	 * Logs the value under the "drisk" tag before storing it.
	 */
	public static void putDefaultLocale(String locale){
		SharedPreferences.Editor editor = prefs.edit();
		Log.v("drisk", "put default locale: "+locale);
		editor.putString("default_locale", locale);
		editor.commit();
	}
	
	/**
	 * Returns null rather than a string when no default locale has been stored.
	 */
	public static String defaultLocale(){
		return prefs.getString("default_locale", null);
	}
	
	public static void putCustomLocale(String locale){
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("custom_locale", locale);
		editor.commit();
	}
	
	public static String customLocale(){
		return prefs.getString("custom_locale", null);
	}
	
	/**
	 * Stat keys are "local_stat_" plus the name; a stat never written reads as 0.
	 */
	public static int getLocalStat(String stat){
		return prefs.getInt("local_stat_"+stat, 0); 
	}
	
	/**
	 * Reads the current value, then writes the sum. For an absent stat, an increment of 3 stores
	 * 3. The sum is plain int arithmetic and wraps past Integer.MAX_VALUE.
	 */
	public static void incrementLocalStat(String stat, int increment){
		SharedPreferences.Editor editor = prefs.edit();
		int currentStat = getLocalStat(stat);
		editor.putInt("local_stat_"+stat, currentStat+increment);
		editor.commit();
	}

	/**
	 * Writes an explicit 0 rather than removing the key; getLocalStat reads both the same way.
	 */
	public static void clearLocalStat(String stat){
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("local_stat_"+stat, 0);
		editor.commit();
	}
	
	/**
	 * Returns one int that holds an "own" bit and a "place" bit. Multiplayer reads the combined
	 * value stored by setMultiSettings. Single-player ORs two separately stored strings, which
	 * gives 2 | 16 = 18 with the defaults.
	 */
	public static int deploymentMethod(){
		int deployment;
		if(useMulti){
			deployment = Integer.parseInt(prefs.getString("multi_deployment_method", Integer.toString(DEPLOYMENT_OWN_AUTO | DEPLOYMENT_PLACE_AUTO)));
		}else{
			int own = Integer.parseInt(prefs.getString("deployment_own", Integer.toString(DEPLOYMENT_OWN_AUTO)));
			int place = Integer.parseInt(prefs.getString("deployment_place", Integer.toString(DEPLOYMENT_PLACE_AUTO)));
			deployment = own | place;
		}
		return deployment;
	}
	
	/**
	 * Keeps only the own bits (mask 0x007); for example 0x012 & 0x007 = 0x002, which is
	 * DEPLOYMENT_OWN_AUTO.
	 */
	public static int deploymentSplitOwn(int deployment){
		return deployment & (DEPLOYMENT_OWN_MANUAL | DEPLOYMENT_OWN_AUTO | DEPLOYMENT_OWN_RANDOM);
	}
	
	/**
	 * Keeps only the place bits (mask 0x078); for example 0x012 & 0x078 = 0x010, which is
	 * DEPLOYMENT_PLACE_AUTO.
	 */
	public static int deploymentSplitPlace(int deployment){
		return deployment & (DEPLOYMENT_PLACE_MANUAL | DEPLOYMENT_PLACE_AUTO | DEPLOYMENT_PLACE_RANDOM | DEPLOYMENT_PLACE_EVEN);
	}
	
	public static int gameMode(){
		String key = "game_mode";
		if(useMulti){
			key = "multi_game_mode";
		}
		// Integer.parseInt throws NumberFormatException if the stored string is not a decimal
		// integer; the same holds for every string-backed int getter below.
		return Integer.parseInt(prefs.getString(key, Integer.toString(GAME_MODE_DOMINATION)));
	}
	
	/**
	 * Writes only the local "game_mode" key, so gameMode does not show it while useMulti is set.
	 */
	public static void putGameMode(int mode){
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("game_mode", Integer.toString(mode));
		editor.commit();
	}
	
	/**
	 * Multiplayer always gives false, whatever is stored under "always_reinforce".
	 */
	public static boolean alwaysReinforce(){
		if(useMulti){
			return false;
		} else {
			return prefs.getBoolean("always_reinforce", false);
		}
	}
	
	/**
	 * Multiplayer returns true without reading any stored value; otherwise the value comes from
	 * the stored boolean, which defaults to true.
	 */
	public static boolean randomStart(){
		if(useMulti){
			return true;
		}else{
			String key = "random_start";
			if(useMulti){
				key = "multi_random_start";
			}
			return prefs.getBoolean(key, true);
		}
	}
	
	/**
	 * Fog of war defaults to off, while supplyLines below defaults to on; both switch keys on
	 * useMulti.
	 */
	public static boolean fogOfWar(){
		String key = "fog_of_war";
		if(useMulti){
			key = "multi_fog_of_war";
		}
		return prefs.getBoolean(key, false); 
	}
	
	public static boolean supplyLines(){
		String key = "supply_lines";
		if(useMulti){
			key = "multi_supply_lines";
		}
		return prefs.getBoolean(key, true);
	}
	
	public static int cardStyle(){
		String key = "card_style";
		if(useMulti){
			key = "multi_card_style";
		}
		return Integer.parseInt(prefs.getString(key, Integer.toString(CARD_STYLE_CLASSIC)));
	}
	
	public static int combatResolution(){
		String key = "combat_resolution";
		if(useMulti){
			key = "multi_combat_resolution";
		}
		return Integer.parseInt(prefs.getString(key, Integer.toString(COMBAT_DICE_6)));
	}
	
	public static int aiSpeed(){
		return Integer.parseInt(prefs.getString("ai_speed", Integer.toString(AI_SPEED_NORMAL)));
	}
	
	/**
	 * The stored style applies only when useMulti is clear.
	 */
	public static int aiStyle(){
		if(useMulti){
			return AI_STYLE_RANDOM;
		}else{
			return Integer.parseInt(prefs.getString("ai_style", Integer.toString(AI_STYLE_BALANCED)));
		}
	}
	
	/**
	 * Forced to false in multiplayer; single-player defaults to true.
	 */
	public static boolean skynetMode(){
		if(useMulti){
			return false;
		}else{
			return prefs.getBoolean("ai_skynet", true);
		}
	}
	
	/**
	 * Only quickAll has a setter in this class; the quick_*, shake and pan-zoom flags after it are
	 * read-only here.
	 */
	public static boolean quickAll(){
		return prefs.getBoolean("quick_all", true);
	}
	
	public static void putQuickAll(boolean quickAll){
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("quick_all", quickAll);
		editor.commit();
	}
	
	public static boolean quickSetup(){
		return prefs.getBoolean("quick_setup", true);
	}
	
	public static boolean quickAttack(){
		return prefs.getBoolean("quick_attack", false);
	}
	
	public static boolean shakeAttack(){
		return prefs.getBoolean("shake_attack", true);
	}
	
	public static boolean quickStage(){
		return prefs.getBoolean("quick_stage", false);
	}
	
	public static boolean quickCenter(){
		return prefs.getBoolean("quick_center", true);
	}
	
	public static boolean enablePanZoom(){
		return prefs.getBoolean("enable_pan_zoom", true);
	}
	
	public static boolean resetTroopCycle(){
		return prefs.getBoolean("reset_troop_cycle", true);
	}
	
	/**
	 * Returns one of the SOUND_* codes, SOUND_ALWAYS by default.
	 */
	public static int playSound(){
		return Integer.parseInt(prefs.getString("play_sound", Integer.toString(SOUND_ALWAYS)));
	}
	
	public static int boardStyle(){
		return Integer.parseInt(prefs.getString("board_style", Integer.toString(DRAW_STYLE_PAPER)));
	}
	
	public static int mapOrientation(){
		return Integer.parseInt(prefs.getString("map_orientation", Integer.toString(MAP_ORIENTATION_AUTO)));
	}
	
	/**
	 * Defaults to the string "-1", which parses to -1.
	 */
	public static int playerIcons(){
		return Integer.parseInt(prefs.getString("player_icons", "-1"));
	}
	
	public static boolean showAnimations(){
		return prefs.getBoolean("show_animations", false);
	}
	
	public static void putShowAnimations(boolean show){
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("show_animations", show);
		editor.commit();
	}
	
	/**
	 * Plain int key with 0 as the default, written by putTroopCycle.
	 */
	public static int troopCycle(){
		return prefs.getInt("troop_cycle", 0);
	}
	
	public static void putTroopCycle(int index){
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("troop_cycle", index);
		editor.commit();
	}
	
	/**
	 * Stores the array in Arrays.toString form, such as "[1, 0, 2]"; getPlayerMap parses exactly
	 * that format back.
	 */
	public static void putPlayerMap(int[] players){
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("player_map", Arrays.toString(players));
		editor.commit();
	}
	
	/**
	 * Strips the first and last characters and splits on ", ". For example, "[1, 0, 2]" becomes
	 * "1, 0, 2" and then {1, 0, 2}.
	 */
	public static int[] getPlayerMap(){
		String mapString = prefs.getString("player_map", "");
		int[] players;
		// Arrays.toString(null) gives the text "null", so that case and an unset key both take the
		// default branch.
		if(!mapString.equals("") && !mapString.equals("null")){
			mapString = mapString.substring(1, mapString.length()-1);
			String[] mapArray = mapString.split(", ");
			players = new int[mapArray.length];
			for(int i=0; i<players.length; i++){
				players[i] = Integer.parseInt(mapArray[i]);
			}
		}else{
			// The default is six slots, each filled with Player.PLAYER_IN.
			players = new int[6];
			Arrays.fill(players, Player.PLAYER_IN);
		}
		return players;
	}
	
	/**
	 * Removes only the ID. Mode, name and email stay stored, but getAccountID reads -1 afterwards.
	 */
	public static void clearAccount(){
		SharedPreferences.Editor editor = prefs.edit();
		editor.remove("account_id");
		editor.commit();
	}
	
	/**
	 * Writes all four account fields in one commit, so the four values are saved together.
	 */
	public static void putAccount(Account account){
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("account_id", account.getID());
		editor.putInt("account_mode", account.getMode());
		editor.putString("account_name", account.getUsername());
		editor.putString("account_email", account.getEmail());
		editor.commit();
	}
	
	/**
	 * -1 means no account ID is stored, either never saved or removed by clearAccount.
	 */
	public static int getAccountID(){
		return prefs.getInt("account_id", -1);
	}
	
	public static int getAccountMode(){
		return prefs.getInt("account_mode", -1);
	}
	
	public static String getAccountName(){
		return prefs.getString("account_name", null);
	}

	public static String getAccountEmail(){
		return prefs.getString("account_email", null);
	}
	
	public static boolean usePersistent(){
		return prefs.getBoolean("multi_use_persistent", true);
	}

	public static boolean notifyPush(){
		return prefs.getBoolean("notify_push", true);
	}
	
	/**
	 * Minutes as a decimal string, "30" by default; putNotifyFrequency writes the same string
	 * form.
	 */
	public static int notifyFrequency(){
		return Integer.parseInt(prefs.getString("notify_frequency", "30"));
	}
	
	/**
	 * Converts minutes to milliseconds by multiplying by 60000; the default of 30 gives 1,800,000.
	 * Values above 35791 minutes overflow int.
	 */
	public static int notifyFrequencyInMS(){
		return notifyFrequency()*1000*60;
	}
	
	/**
	 * Stored as an int, unlike notify_frequency, which is a string; the two are separate keys and
	 * neither setter touches the other.
	 */
	public static int notifyFrequencyRunning(){
		return prefs.getInt("notify_frequency_running", 0);
	}
	
	public static void putNotifyFrequencyRunning(int freq){
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("notify_frequency_running", freq);
		editor.commit();
	}
	
	public static boolean notifyTypeUpdate(){
		return prefs.getBoolean("notify_type_update", true);
	}
	
	public static boolean notifyTypeInvite(){
		return prefs.getBoolean("notify_type_invite", true);
	}
	
	public static boolean notifyTypeMessage(){
		return prefs.getBoolean("notify_type_message", true);
	}
	
	public static boolean notifyTypeFriends(){
		return prefs.getBoolean("notify_type_friends", true);
	}
	
	public static boolean notifyLight(){
		return prefs.getBoolean("notify_light", true);
	}
	
	public static boolean notifySound(){
		return prefs.getBoolean("notify_sound", true);
	}
	
	/**
	 * Both notification indexes below are parsed from strings that default to "0".
	 */
	public static int notifySoundIndex(){
		return Integer.parseInt(prefs.getString("notify_sound_index", "0"));
	}
	
	public static boolean notifyVibrate(){
		return prefs.getBoolean("notify_vibrate", true);
	}
	
	public static int notifyVibratePattern(){
		return Integer.parseInt(prefs.getString("notify_vibrate_pattern", "0"));
	}
	
	public static void putNotifyFrequency(int minutes){
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("notify_frequency", Integer.toString(minutes));
		editor.commit();
	}
	
	public static boolean showTurnReplay(){
		return prefs.getBoolean("turn_replay", true);
	}
	
	public static boolean fastForwardReplay(){
		return prefs.getBoolean("turn_replay_fast", false);
	}

	public static void putFastForwardReplay(boolean fastForward){
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("turn_replay_fast", fastForward);
		editor.commit();
	}

	/**
	 * Every type shares the "list_view_turn_" prefix; for example, LIST_VIEW_LOBBY (3) maps to
	 * "list_view_turn_3". Unset types default to true.
	 */
	public static boolean listViewOption(int type){
		return prefs.getBoolean("list_view_turn_"+type, true);
	}

	public static void putListViewOption(int type, boolean value){
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("list_view_turn_"+type, value);
		editor.commit();
	}
	
	public static int lobbyCreatorSlot(){
		return prefs.getInt("lobby_creator_slot", 0);
	}

	public static void putLobbyCreatorSlot(int value){
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("lobby_creator_slot", value);
		editor.commit();
	}
	
	/**
	 * The lobby_* getters read keys this class never writes (apart from clearLobbyPassword). The
	 * multi_* getters return what setMultiSettings last wrote, whatever useMulti is set to.
	 */
	public static String lobbyMapFile(){
		return prefs.getString("lobby_map_file", DEFAULT_MAP_FILE);
	}
	
	public static void putLobbyMapFile(String mapFile){
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("lobby_map_file", mapFile);
		editor.commit();
	}
	
	public static String multiMapFile(){
		return prefs.getString("multi_map_file", DEFAULT_MAP_FILE);
	}

	public static String lobbyPassword(){
		return prefs.getString("lobby_password", "");
	}
	
	public static int lobbyGameMode(){
		return Integer.parseInt(prefs.getString("lobby_game_mode", Integer.toString(GAME_MODE_DOMINATION)));
	}
	
	public static int multiGameMode(){
		return Integer.parseInt(prefs.getString("multi_game_mode", Integer.toString(GAME_MODE_DOMINATION)));
	}
	
	/**
	 * Both turn-time getters default to the string "3600".
	 */
	public static int lobbyTurnTime(){
		return Integer.parseInt(prefs.getString("lobby_turn_time", "3600"));
	}
	
	public static int multiTurnTime(){
		return Integer.parseInt(prefs.getString("multi_turn_time", "3600"));
	}
	
	public static int lobbyDropBehavior(){ 
		return Integer.parseInt(prefs.getString("lobby_drop_behavior", Integer.toString(DROP_AI_TAKEOVER)));
	}

	public static int multiDropBehavior(){
		return Integer.parseInt(prefs.getString("multi_drop_behavior", Integer.toString(DROP_AI_TAKEOVER)));
	}
	
	public static int lobbySkipMax(){
		return Integer.parseInt(prefs.getString("lobby_skip_max", Integer.toString(SKIP_MAX_NONE)));
	}
	
	public static int multiSkipMax(){
		return Integer.parseInt(prefs.getString("multi_skip_max", Integer.toString(SKIP_MAX_NONE)));
	} 
	
	/**
	 * Builds the value the same way as single-player deploymentMethod, by ORing separate own and
	 * place strings; with the defaults that gives 18.
	 */
	public static int lobbyDeploymentMethod(){ 
		int own = Integer.parseInt(prefs.getString("lobby_deployment_own", Integer.toString(DEPLOYMENT_OWN_AUTO)));
		int place = Integer.parseInt(prefs.getString("lobby_deployment_place", Integer.toString(DEPLOYMENT_PLACE_AUTO)));
		
		return own | place;
	}

	/**
	 * Reads the single combined value written by setMultiSettings, 18 by default.
	 */
	public static int multiDeploymentMethod(){
		return Integer.parseInt(prefs.getString("multi_deployment_method", Integer.toString(DEPLOYMENT_OWN_AUTO | DEPLOYMENT_PLACE_AUTO)));
	}
	
	public static boolean lobbyRandomStart(){
		return prefs.getBoolean("lobby_random_start", true);
	}
	
	public static boolean multiRandomStart(){
		return prefs.getBoolean("multi_random_start", true);
	}
	
	public static boolean lobbyFogOfWar(){
		return prefs.getBoolean("lobby_fog_of_war", false);
	}
	
	public static boolean multiFogOfWar(){
		return prefs.getBoolean("multi_fog_of_war", false);
	}
	
	public static boolean lobbySupplyLines(){
		return prefs.getBoolean("lobby_supply_lines", true);
	}
	
	public static boolean multiSupplyLines(){
		return prefs.getBoolean("multi_supply_lines", true);
	}
	
	public static int lobbyCardStyle(){
		return Integer.parseInt(prefs.getString("lobby_card_style", Integer.toString(CARD_STYLE_CLASSIC)));
	}
	
	public static int multiCardStyle(){
		return Integer.parseInt(prefs.getString("multi_card_style", Integer.toString(CARD_STYLE_CLASSIC)));
	}
	
	public static int lobbyCombatResolution(){
		return Integer.parseInt(prefs.getString("lobby_combat_resolution", Integer.toString(COMBAT_DICE_6)));
	}
	
	public static int multiCombatResolution(){
		return Integer.parseInt(prefs.getString("multi_combat_resolution", Integer.toString(COMBAT_DICE_6)));
	}

	/**
	 * Only switches the getters back to the local keys; the multi_* values stay in prefs until
	 * overwritten.
	 */
	public static void clearUseMultiplayer(){
		useMulti = false;
	}
	
	/**
	 * Turns on useMulti and copies the GameState rules into the multi_* keys in one commit. Byte
	 * values are written as decimal text so the same parseInt getters can read them.
	 */
	public static void setMultiSettings(GameState gameState){
		useMulti = true;
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("multi_map_file", gameState.getMap());
		editor.putString("multi_password", gameState.getPassword());
		editor.putString("multi_game_mode", Integer.toString(gameState.getMode()));
		editor.putString("multi_turn_time", Integer.toString(gameState.getTurnTime()));
		editor.putString("multi_drop_behavior", Byte.toString(gameState.getDropBehavior()));
		editor.putString("multi_deployment_method", Byte.toString(gameState.getInitialDeployment()));
		editor.putString("multi_skip_max", Byte.toString(gameState.getSkipMax()));
		editor.putString("multi_card_style", Byte.toString(gameState.getCardRedemption()));
		editor.putString("multi_combat_resolution", Byte.toString(gameState.getCombatResolution()));
		// Only a value of exactly 1 is stored as true; for example, 0 or 2 both become false.
		editor.putBoolean("multi_random_start", gameState.getRandomStart() == 1);
		editor.putBoolean("multi_fog_of_war", gameState.getFogOfWar() == 1);
		editor.putBoolean("multi_supply_lines", gameState.getSupplyLines() == 1);
		editor.commit();
	}
	
	/**
	 * Changes only the flag; nothing is written, so the getters read whatever multi_* values are
	 * already stored.
	 */
	public static void setUseMultiplayer(boolean use){
		useMulti = use;
	}
	
	/**
	 * Writes an empty string, which lobbyPassword also returns when the key is unset.
	 */
	public static void clearLobbyPassword(){
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("lobby_password", "");
		editor.commit();
	}
	
	/**
	 * Removes both the on/off flags and the value lists. Afterwards the password, full and AI
	 * filters read true, the other filters read false, and every value getter returns an empty
	 * array.
	 */
	public static void clearMultiFilter(){
		SharedPreferences.Editor editor = prefs.edit();
		editor.remove("multi_filter_password");
		editor.remove("multi_filter_full");
		editor.remove("multi_filter_ai");
		editor.remove("multi_filter_mode");
		editor.remove("multi_filter_map");
		editor.remove("multi_filter_deployment_own");
		editor.remove("multi_filter_deployment_place");
		editor.remove("multi_filter_fog");
		editor.remove("multi_filter_supply");
		editor.remove("multi_filter_cards");
		editor.remove("multi_filter_combat");
		editor.remove("multi_filter_turn_time");
		editor.remove("multi_filter_number_slots");
		editor.remove("multi_filter_mode_value");
		editor.remove("multi_filter_map_value");
		editor.remove("multi_filter_deployment_own_value");
		editor.remove("multi_filter_deployment_place_value");
		editor.remove("multi_filter_fog_value");
		editor.remove("multi_filter_supply_value");
		editor.remove("multi_filter_cards_value");
		editor.remove("multi_filter_combat_value");
		editor.remove("multi_filter_turn_time_value");
		editor.remove("multi_filter_number_slots_value");
		editor.commit();
	}
	
	/**
	 * This filter, along with the full and AI filters, defaults to on; the filters after them
	 * default to off.
	 */
	public static boolean multiFilterPassword(){
		return prefs.getBoolean("multi_filter_password", true);
	}
	
	public static boolean multiFilterFull(){
		return prefs.getBoolean("multi_filter_full", true);
	}
	
	public static boolean multiFilterAI(){
		return prefs.getBoolean("multi_filter_ai", true);
	}
	
	public static boolean multiFilterMode(){
		return prefs.getBoolean("multi_filter_mode", false);
	}
	
	public static boolean multiFilterMap(){
		return prefs.getBoolean("multi_filter_map", false);
	}
	
	public static boolean multiFilterDeploymentOwn(){
		return prefs.getBoolean("multi_filter_deployment_own", false);
	}	
	
	public static boolean multiFilterDeploymentPlace(){
		return prefs.getBoolean("multi_filter_deployment_place", false);
	}
	
	public static boolean multiFilterFog(){
		return prefs.getBoolean("multi_filter_fog", false);
	}
	
	public static boolean multiFilterSupply(){
		return prefs.getBoolean("multi_filter_supply", false);
	}
	
	public static boolean multiFilterCards(){
		return prefs.getBoolean("multi_filter_cards", false);
	}
	
	public static boolean multiFilterCombat(){
		return prefs.getBoolean("multi_filter_combat", false);
	}
	
	public static boolean multiFilterTurnTime(){
		return prefs.getBoolean("multi_filter_turn_time", false);
	}
	
	public static boolean multiFilterNumberSlots(){
		return prefs.getBoolean("multi_filter_number_slots", false);
	}
	
	public static int[] multiFilterModeValue(){
		return multiFilterValue("multi_filter_mode_value");
	}
	
	/**
	 * Splits the comma-joined list written by setMultiFilter; for example, "a,b" gives two names.
	 * An empty string gives a zero-length array rather than one empty name.
	 */
	public static String[] multiFilterMapValue(){
		String maps = prefs.getString("multi_filter_map_value", "");
		String[] mapArray;
		if(maps.equals("")){
			mapArray = new String[]{};
		}else{
			mapArray = maps.split(",");
		}
		return mapArray;
	}
	
	public static int[] multiFilterDeploymentOwnValue(){
		return multiFilterValue("multi_filter_deployment_own_value");
	}

	public static int[] multiFilterDeploymentPlaceValue(){
		return multiFilterValue("multi_filter_deployment_place_value");
	}

	public static int[] multiFilterFogValue(){
		return multiFilterValue("multi_filter_fog_value");
	}
	
	public static int[] multiFilterSupplyValue(){
		return multiFilterValue("multi_filter_supply_value");
	}
	
	public static int[] multiFilterCardsValue(){
		return multiFilterValue("multi_filter_cards_value");
	}
	
	public static int[] multiFilterCombatValue(){
		return multiFilterValue("multi_filter_combat_value");
	}
	
	public static int[] multiFilterTurnTimeValue(){
		return multiFilterValue("multi_filter_turn_time_value");
	}
	
	public static int[] multiFilterNumberSlotsValue(){
		return multiFilterValue("multi_filter_number_slots_value");
	}
	
	/**
	 * Shared parser for the int filter lists. It returns an empty array for "" and otherwise
	 * splits on "," and converts each part with MultiUtil.arrayStringToInt.
	 */
	private static int[] multiFilterValue(String tag){
		int[] intArray;
		String valString = prefs.getString(tag, "");
		if(valString.equals("")){
			intArray = new int[]{};
		}else{
			intArray = MultiUtil.arrayStringToInt(valString.split(","));
		}
		return intArray;
	}
	
	/**
	 * Changes only the on/off flag and leaves any stored value list as it was.
	 */
	public static void setMultiFilter(String tag, boolean use){
		setMultiFilter(tag, use, null);
	}

	/**
	 * Keys are built from the tag; for example, "fog" gives "multi_filter_fog" and
	 * "multi_filter_fog_value", which match the names clearMultiFilter removes. Values are joined
	 * with ",", the separator the getters split on, so a value containing a comma would read back
	 * as two.
	 */
	public static void setMultiFilter(String tag, boolean use, String[] value){
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("multi_filter_"+tag, use);
		if(value != null){
			editor.putString("multi_filter_"+tag+"_value", MultiUtil.join(value, ","));
		}
		editor.commit();
	}
	
	/**
	 * True when any bit of check is set in mask. For example, masked(0x012, DEPLOYMENT_PLACE_AUTO)
	 * gives 0x010 > 0, which is true.
	 */
	public static boolean masked(int mask, int check){
		return (mask & check) > 0;
	}
}

/*
 * Binds rows of the online games list to the views of each list item, for browsed games as well as
 * invites. setViewValue dispatches on the view id, reads whatever other columns it needs from the
 * same row (players blob, creatorID, turn, stage, password, _id) and hands them to a setter that
 * picks a drawable, text or HTML. Player lists and colored names are built as HTML strings whose
 * img tags are resolved by the HTMLIconGetter. An exception while binding shows an error dialog
 * from the owning OnlineListActivity whose button clears its data, and the view is reported
 * unbound.
 */
package com.game.drisk.multi;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.game.drisk.Player;
import com.game.drisk.R;
import com.game.drisk.SettingsManager;
import com.game.drisk.app.OnlineListActivity;
import com.game.drisk.db.DatabaseAdapter;
import com.game.drisk.db.DatabaseHelper;

import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

public class ListViewGame implements SimpleCursorAdapter.ViewBinder {
	
	private static final String MAP_RES_MISSING = "missing";
	private static final String NAME_SEPERATOR = ", ";
	
	/**
	 * Indexed directly by the combat mode value, so modes 0 to 2 are the valid range.
	 */
	private static final int[] ICON_COMBAT_RES = new int[] {R.drawable.list_icon_combat_6, R.drawable.list_icon_combat_9, R.drawable.list_icon_combat_1_1};
	/**
	 * Indexed by cards mode plus one, so mode -1 maps to the disabled icon and mode 0 to classic.
	 */
	private static final int[] ICON_CARDS_RES = new int[] {R.drawable.list_icon_cards_disabled, R.drawable.list_icon_cards_classic, R.drawable.list_icon_cards_classic_reset, 
														R.drawable.list_icon_cards_values, R.drawable.list_icon_cards_single, R.drawable.list_icon_cards_double, R.drawable.list_icon_cards_fixed};
	
	private final OnlineListActivity ola;
	private final Resources res;
	/**
	 * Id of the viewing player, compared with slot ids to choose the join, turn, win and lose
	 * icons.
	 */
	private final int player;
	private final boolean invites;
	private final HTMLIconGetter iconGetter;
	

	public ListViewGame(OnlineListActivity ola, int player, boolean invites) {
		this.ola = ola;
		this.res = ola.getResources();
		this.player = player;
		this.invites = invites;
		this.iconGetter = new HTMLIconGetter(res);
	}

	@Override
	public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
		try {
			if (view.getId() == R.id.list_game_id) {
				setGameID((TextView) view, cursor.getInt(columnIndex));
				return true;
			} else if (view.getId() == R.id.list_game_mode) {
				setModeIcon((ImageView)view, cursor.getInt(columnIndex));
				return true;
			} else if (view.getId() == R.id.list_game_combat) {
				setCombatIcon((ImageView)view, cursor.getInt(columnIndex));
				return true;
			} else if (view.getId() == R.id.list_game_cards) {
				setCardsIcon((ImageView)view, cursor.getInt(columnIndex));
				return true;
			} else if (view.getId() == R.id.list_game_supply) {
				setSupplyIcon((ImageView)view, cursor.getInt(columnIndex));
				return true;
			} else if (view.getId() == R.id.list_game_ownership) {
				setOwnershipIcon((ImageView)view, cursor.getInt(columnIndex));
				return true;
			} else if (view.getId() == R.id.list_game_placement) {
				setPlacementIcon((ImageView)view, cursor.getInt(columnIndex));
				return true;
			} else if (view.getId() == R.id.list_game_password) {
				setPasswordIcon((ImageView)view, cursor.getString(columnIndex));
				return true;
			} else if (view.getId() == R.id.list_game_join_password) {
				((TextView)view).setText(cursor.getString(columnIndex));
				return true;
			} else if (view.getId() == R.id.list_game_fog) {
				setFogIcon((ImageView)view, cursor.getInt(columnIndex));
				return true;
				
			} else if (view.getId() == R.id.list_game_map) {
				setMap(view, cursor.getString(columnIndex));
				return true;
			} else if (view.getId() == R.id.list_game_map_text) {
				setMapText(view, cursor.getString(columnIndex));
				return true;
			} else if (view.getId() == R.id.list_game_status) {
				// The players blob is decoded to one int per slot before the turn icon is chosen.
				setTurn(view, MultiUtil.arrayByteToInt(cursor.getBlob(cursor.getColumnIndex("players"))),
						cursor.getInt(cursor.getColumnIndex("creatorID")),
						cursor.getInt(columnIndex), //turn
						cursor.getInt(cursor.getColumnIndex("stage")),
						cursor.getString(cursor.getColumnIndex("password")));
				return true;
			} else if (view.getId() == R.id.list_game_timer) {
				// A turn above -1 counts as running; a finished game hides the timer view and
				// passes active as false to it.
				boolean active = cursor.getInt(cursor.getColumnIndex("turn")) > -1;
				view.setVisibility(View.VISIBLE);
				
				if (active && MultiUtil.isGameOver(MultiUtil.arrayByteToInt(cursor.getBlob(cursor.getColumnIndex("players"))))) {
					active = false;
					view.setVisibility(View.GONE);
				}
				
				setTimer((ListViewTimer) view, cursor.getInt(cursor.getColumnIndex("_id")),
						cursor.getInt(cursor.getColumnIndex("updated")),
						cursor.getInt(columnIndex), //turn time
						active);
				return true;
			} else if (view.getId() == R.id.list_game_join_status) {
				setJoinStatus(view, MultiUtil.arrayByteToInt(cursor.getBlob(cursor.getColumnIndex("players"))),
						cursor.getInt(cursor.getColumnIndex("creatorID"))
						, cursor.getString(columnIndex));
				return true;
			} else if (view.getId() == R.id.list_game_players) {
				setPlayers(view, cursor.getString(columnIndex), //names
						cursor.getInt(cursor.getColumnIndex("_id")),
						cursor.getInt(cursor.getColumnIndex("creatorID")),
						MultiUtil.arrayByteToInt(cursor.getBlob(cursor.getColumnIndex("players"))),
						cursor.getInt(cursor.getColumnIndex("turn"))
						);
				return true;
			} else if (view.getId() == R.id.list_game_updated) {
				setUpdated(view, cursor.getInt(columnIndex), //updated
						cursor.getInt(cursor.getColumnIndex("_id"))
						);
				return true;
			} else if (view.getId() == R.id.chatNew) {
				// Shows the new-chat marker when the stored chat time for this game is earlier
				// than the game's updated time.
				boolean show = DatabaseAdapter.getInstance().getChatSTime(cursor.getInt(cursor.getColumnIndex("_id"))) < cursor.getInt(columnIndex) //updated
						;
				view.setVisibility(show ? View.VISIBLE : View.GONE);
				return true;
			} else if (view.getId() == R.id.list_game_turn_time) {
				// A turn time not listed in turn_values is treated as bad data: the game is
				// deleted from the browse list and ? is shown instead of a label.
				if (!this.setTurnTime(view, cursor.getInt(columnIndex)))//turn time
				{
					DatabaseAdapter.getInstance().deleteGame(cursor.getInt(cursor.getColumnIndex("_id")), DatabaseHelper.LIST_TYPE_BROWSE);
					TextView textView = (TextView) view;
					textView.setText("?");
				}
				return true;
			} else if (view.getId() == R.id.list_game_source) {
				setInviteSource(view, cursor.getString(columnIndex));
				return true;
			}
			else {
				return false;
			}
		} catch (Exception e) {
			// Any failure while binding, such as a view that is not the type it is cast to, shows
			// the bad data alert; its button clears the activity's list data, and execution falls
			// through to return false.
			OnlineListActivity.alertListError(this.ola, R.string.multi_bad_data, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					clearData();
				}
			});
			e.printStackTrace();
		}
	
		return false;
	}

	protected void clearData() {
		this.ola.clearData();
	}

	/**
	 * Checks run in priority order: creator, already joined, full, password protected, otherwise
	 * open; a full game the player created still shows the own icon.
	 */
	private void setJoinStatus(View view, int[] players, int creator, String password) {
		int result = R.drawable.multi_list_ok;
		
		if (player == creator) {
			result = R.drawable.multi_list_own;
		} else if (GameState.playersContains(players, player) != -1){
			result = R.drawable.multi_list_joined;
		} else if (GameState.playersFull(players)) {
			result = R.drawable.multi_list_full;
		} else if (!password.equals("")) {
			result = R.drawable.multi_list_password;
		} 
		ImageView imageView = (ImageView) view;
		imageView.setImageResource(result);
	}

	public static void setGameID(TextView view, int gameId) {
		// multi_game_id is a format string that takes the numeric id.
		String fill = view.getContext().getResources().getString(R.string.multi_game_id);
		fill = String.format(fill, gameId);
		view.setText(fill);
	}
	
	private void setInviteSource(View view, String source) {
		String fill = view.getContext().getResources().getString(R.string.multi_invite_source);
		fill = String.format(fill, source);
		TextView textView = (TextView) view;
		textView.setText(fill);
	}
	
	/**
	 * Shows the status icon for the game's current turn
	 */
	private void setTurn(View view, int[] players, int creator, int turn, int stage, String password) {
		// Wait stays as the default when it is not the lobby, the game is not over, it is not this
		// player's turn and the player is not dead.
		int resourceImage = R.drawable.multi_icon_wait;
		
		if (turn == Protocol.GAME_TURN_LOBBY) {
			// In the lobby only the creator, compared with the signed-in account's id, gets the
			// deploy icon, and only when MultiUtil.canDeploy allows it for these slots and for
			// whether the password is empty.
			if (MultiUtil.canDeploy(players, password.equals(""))
					&&
					(creator == this.ola.getAccount().getID())) {				
				resourceImage = R.drawable.multi_icon_deploy;
			} else {
				resourceImage = R.drawable.multi_icon_lobby;
			}
		} else if (MultiUtil.isGameOver(players)) {
			if (isDead(player, players)) {
				resourceImage = R.drawable.multi_icon_lose;
			} else {
				resourceImage = R.drawable.multi_icon_win;
			}
		} else if (MultiUtil.isTurn(players, turn, player)) {
			resourceImage = R.drawable.multi_icon_turn;
			// Stage 0 and stage 1 each replace the own-turn icon; any other stage keeps the
			// generic turn icon.
			if (stage == 0) {
				resourceImage = R.drawable.multi_icon_turn_own;
			}
			if (stage == 1) {
				resourceImage = R.drawable.multi_icon_turn_place;
			}
		} else if (isDead(player, players)) {
			resourceImage = R.drawable.multi_icon_lose;
		}
		((ImageView) view).setImageResource(resourceImage);
	}
	
	/**
	 * The view is stored in the activity's timer map by game id, so a later bind for the same game
	 * replaces the earlier view.
	 */
	private void setTimer(ListViewTimer timerView, int gameID, int updated, int turnTime, boolean active) {
		timerView.setValues(updated, turnTime, active);
		timerView.update();
		this.ola.getTimers().put(gameID, timerView);
	}

	private void setMapText(View view, String map) {
		String[] mapFiles = res.getStringArray(R.array.map_files);
		String[] mapNames = res.getStringArray(R.array.map_names);
		// Falls back to the raw map file name when it is not listed in map_files.
		int index = MultiUtil.linearSearch(mapFiles, map);
		String result = map;
		if (index != -1) {
			result = mapNames[index];
		}
		((TextView) view).setText(result);
	}

	public static void setModeIcon(ImageView view, int mode) {
		// Mode 0 is domination; every other value shows the capital icon.
		view.setImageResource(mode == 0 ? R.drawable.list_icon_mode_domination : R.drawable.list_icon_mode_capital);
	}
	
	public static void setCombatIcon(ImageView view, int mode) {
		view.setImageResource(ICON_COMBAT_RES[mode]);
	}
	
	public static void setCardsIcon(ImageView view, int mode) {
		view.setImageResource(ICON_CARDS_RES[mode + 1]);
	}
	
	public static void setSupplyIcon(ImageView view, int mode) {
		// Only the value 1 shows supply on.
		view.setImageResource(mode == 1 ? R.drawable.list_icon_supply_on : R.drawable.list_icon_supply_off);
	}
	
	public static void setPasswordIcon(ImageView imageView, String password) {
		// INVISIBLE keeps the icon's space in the layout when there is no password, so the row
		// keeps its alignment.
		imageView.setVisibility(password.equals("") ? View.INVISIBLE : View.VISIBLE);
	}
	
	public static void setFogIcon(ImageView view, int mode) {
		view.setImageResource(mode == 1 ? R.drawable.list_icon_fog_on : R.drawable.list_icon_fog_off);
	}
	
	/**
	 * deploy is a bit mask; bits 1, 2 and 4 choose ownership and the lowest set bit among them
	 * wins, e.g. deploy 5 (1|4) shows manual; with none set it stays auto.
	 */
	public static void setOwnershipIcon(ImageView view, int deploy) {
		int res = R.drawable.list_icon_ownership_auto;
		if (SettingsManager.masked(deploy, 1)) {
			res = R.drawable.list_icon_ownership_manual;
		} else if (SettingsManager.masked(deploy, 2)) {
			res = R.drawable.list_icon_ownership_auto;
		} else if (SettingsManager.masked(deploy, 4)) {
			res = R.drawable.list_icon_ownership_random;
		}
		view.setImageResource(res);
	}

	/**
	 * Bits 8, 16, 32 and 64 of the same mask choose placement in that priority, e.g. 40 (8|32)
	 * shows manual; with none set it stays auto.
	 */
	public static void setPlacementIcon(ImageView view, int deploy) {
		int res = R.drawable.list_icon_placement_auto;
		if (SettingsManager.masked(deploy, 8)) {
			res = R.drawable.list_icon_placement_manual;
		} else if (SettingsManager.masked(deploy, 16)) {
			res = R.drawable.list_icon_placement_auto;
		} else if (SettingsManager.masked(deploy, 32)) {
			res = R.drawable.list_icon_placement_random;
		} else if (SettingsManager.masked(deploy, 64)) {
			res = R.drawable.list_icon_placement_even;
		}
		view.setImageResource(res);
	}
	
	private void setMap(View view, String map) {
		String[] mapFiles = res.getStringArray(R.array.map_files);
		int index = MultiUtil.linearSearch(mapFiles, map);
		// An unknown map uses the map_missing drawable instead of a resource name built from the
		// unlisted value.
		if (index == -1) {
			map = MAP_RES_MISSING;
		}
		((ImageView)view).setImageResource(res.getIdentifier("map_" + map, "drawable", view.getContext().getPackageName()));
	}
	
	/**
	 * Builds one HTML line for all slots: a creator badge where it applies, then an icon and/or
	 * colored name per slot, separated by commas; closed slots add nothing.
	 */
	private void setPlayers(View view, String playerNames, int gameID, int creatorID, int[] players, int turn) {
		Log.v("drisk-m", "game: " + gameID);
		Log.v("drisk-m", "players: " + Arrays.toString(players));
		// Names are NUL-separated and exist only for slots that are not AI, open or closed, in
		// slot order, so p indexes them apart from the slot index i.
		String[] splitNames = playerNames.split("\0");
		StringBuffer sb = new StringBuffer();
		Log.v("drisk-m", "set names: " + Arrays.toString(splitNames));
		
		int p = 0;
		for (int i = 0; i < players.length; i++) {
			// Slots are compared by absolute value because a negative entry is still that player,
			// drawn with the 3 icon and passed as dead, e.g. -42 is player 42.
			int playerID = Math.abs(players[i]);
			if (playerID == creatorID) {
				appendCreatorImage(sb, i);
			}
			// AI slots get an icon with a trailing separator instead of a name: 3 for a negative
			// slot, 4 once the game is complete, otherwise the slot value itself.
			if (playerID == Protocol.PLAYER_SLOT_AI) {
				if (players[i] < 0) {
					appendPlayerImage(sb, i, 3, true);
				} else if 	(turn == Protocol.GAME_TURN_COMPLETE) {
					appendPlayerImage(sb, i, 4, true);
				} else {
					appendPlayerImage(sb, i, playerID, true);
				}
			} else if (playerID == Protocol.PLAYER_SLOT_OPEN) {
				appendPlayerImage(sb, i, playerID, true);
			} else if (playerID != Protocol.PLAYER_SLOT_CLOSED){
				if (players[i] < 0) {
					// These icons go without a separator because the player's name follows
					// directly.
					appendPlayerImage(sb, i, 3, false);
				} else if 	(turn == Protocol.GAME_TURN_COMPLETE) {
					appendPlayerImage(sb, i, 4, false);
				}
				// The name of the player whose turn it is gets underlined.
				boolean focusName = MultiUtil.isTurn(players, turn, playerID);
				appendPlayerName(sb, splitNames[p], i, focusName, players[i] < 0);
				p++;
			}
		}
		
		// Each name and each AI or open icon ends with the separator, so the last two characters
		// are trimmed off.
		sb.setLength(sb.length() - ListViewGame.NAME_SEPERATOR.length());
		TextView textView = (TextView) view;
		// The text size is handed to the icon getter before parsing, so it has that size when
		// Html.fromHtml asks it for each img source.
		this.iconGetter.setSize(textView.getTextSize());
		textView.setText(Html.fromHtml(sb.toString(), this.iconGetter, null));
	}
	
	private void appendPlayerImage(StringBuffer sb, int id, int pid, boolean comma) {
		// The src is a letter plus the slot index, e.g. pid 0 in slot 2 gives p2; 3 gives d, 4
		// gives w and any other value a.
		char icon = 'a';
		switch (pid) {
		case 0:
			icon = 'p';
			break;
		case 3:
			icon = 'd';
			break;
		case 4:
			icon = 'w';
			break;
		}
		sb.append("<img src=\"" + icon + id + "\" />");
		if (comma) {
			sb.append(NAME_SEPERATOR);
		}
	}
	
	private void appendCreatorImage(StringBuffer sb, int id) {
		// The creator badge src is c plus the slot index and has no separator, since the slot's
		// own entry follows it.
		sb.append("<img src=\"c" + id + "\" />");
	}
	
	private void appendPlayerName(StringBuffer sb, String playerName, int id, boolean turn, boolean dead) {
		// The name is HTML-escaped before it is wrapped in font tags, and its color comes from
		// Player.COLORS by slot index.
		String string = color(TextUtils.htmlEncode(playerName), intToHex(Player.COLORS[id]));
		sb.append(turn ? underline(string) : string);
		sb.append(NAME_SEPERATOR);
	}
	
	public static String color(String string, String color) {
		return "<font color='" + color + "'>" + string + "</font>";
	}
	
	public static String underline(String string) {
		return "<u>" + string + "</u>";
	}
	
	public static String small(String string) {
		return "<small>" + string + "</small>";
	}

	private void setUpdated(View view, int updated, int gameId) {
		DateFormat format = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, Locale.getDefault());
		TextView textView = (TextView) view;
		// Seconds times 1000L gives milliseconds as a long, shown in the default locale with a
		// medium date and a short time.
		textView.setText(format.format(new Date(updated * 1000L)));		
	}
	
	private boolean setTurnTime(View view, int turnTime) {
		String[] turnValues = res.getStringArray(R.array.turn_values);
		// turn_values holds the allowed turn times as strings, and turn_labels holds the matching
		// label at the same index.
		int result = MultiUtil.linearSearch(turnValues, turnTime + "");
		if (result == -1) {
			return false;
		}
		String turnText = res.getStringArray(R.array.turn_labels)[result];
		((TextView) view).setText(turnText);
		return true;
	}
	
	public static String intToHex(int color) {
		// For an opaque color such as 0xFFFF0000 this gives ffff0000, and dropping the first two
		// digits leaves #ff0000.
		String colorStr = Integer.toHexString(color);
		// discard the alpha
		colorStr = colorStr.substring(2);
		return "#"+colorStr;
	}
	
	/**
	 * Matches the player's slot by absolute value and lets MultiUtil.isDead judge the signed
	 * entry; a player absent from players counts as alive.
	 */
	public static boolean isDead(int player, int[] players) {
		for (int i = 0; i < players.length; i++) {
			if (Math.abs(players[i]) == player) {
				if (MultiUtil.isDead(players[i])) {
					return true;
				}
			}
		}
		return false;

	}
}

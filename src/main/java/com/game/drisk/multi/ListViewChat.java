/*
 * Binds chat rows from a Cursor to three views of a list item: the timestamp, the sender line and
 * the message text. setViewValue dispatches on the view id and returns false for any other view,
 * so the adapter binds that view itself. Player ids and names are kept as copies set by
 * updatePlayers, and getColoredName looks an id up in them to get the name and the color of its
 * slot.
 */
package com.game.drisk.multi;

import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.game.drisk.Player;
import com.game.drisk.R;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

public class ListViewChat implements SimpleCursorAdapter.ViewBinder {

	private static final int PLAYER_ID_GOD = -1;
	private int[] players;
	private String playerNames[];

	public ListViewChat(int playerID, int[] players, String[] playerNames) {
		updatePlayers(players, playerNames);
	}

	public void updatePlayers(int[] players, String[] playerNames) {
		this.players = MultiUtil.copyOf(players);
		this.playerNames = MultiUtil.copyOf(playerNames);
	}
	
	@Override
	public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
		boolean result = true;
		if (view.getId() == R.id.chat_time) {
			// The column holds seconds; multiplying by the long 1000L gives milliseconds without
			// int overflow, e.g. 1,500,000,000 seconds times an int 1000 would overflow.
			Date date = new Date(cursor.getInt(columnIndex) * 1000L);// milliseconds
			DateFormat format = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.getDefault());
			TextView timeView = (TextView) view;
			timeView.setText(format.format(date));
		} else if (view.getId() == R.id.chat_source) {
			// The sender line also needs the targetid column from the same row, because a nonzero
			// target turns the line into a whisper.
			doSource((TextView)view, cursor.getInt(columnIndex), cursor.getInt(cursor.getColumnIndex("targetid")));
		} else if (view.getId() == R.id.chat_message) {
			doMessage((TextView)view, cursor.getString(columnIndex), cursor.getInt(cursor.getColumnIndex("sourceid")));
		} else {
			result = false;
		}
		return result;
	}

	
	private void doSource(TextView view, int sourceId, int targetId) {
		String text = getColoredName(sourceId);
		// A targetId of 0 means a message to everyone; otherwise the whisper text and the colored
		// target name are appended.
		if (targetId != 0) {
			String whispers = view.getContext().getResources().getString(R.string.chat_whispers);
			text += whispers + getColoredName(targetId);
		}
		// Names are HTML-escaped in getColoredName, so fromHtml only interprets the font tags
		// added around them.
		view.setText(Html.fromHtml(text, null, null));
	}
	
	private void doMessage(TextView view, String message, int sourceId) {
		final String NAME_SEPERATOR = ": ";
		String text = NAME_SEPERATOR + message;
		view.setText(text);
	}

	private String getColoredName(int playerId) {
		int source;
		// The index found for playerId in players picks the color from Player.COLORS, so colors
		// follow slot order; an id that is not found gives the plain name Drisk.
		if ((source = MultiUtil.linearSearch(this.players, playerId, true)) != -1) {
			String text = MultiUtil.getPlayerName(this.players, playerId, playerNames);
			text = ListViewGame.color(TextUtils.htmlEncode(text), ListViewGame.intToHex(Player.COLORS[source]));
			return text;
		} else {
			return "Drisk";
		}
	}
	
	public int getPlayerID(int source) {
		// source is one-based: source 1 returns players[0].
		return players[source - 1];
	}

}

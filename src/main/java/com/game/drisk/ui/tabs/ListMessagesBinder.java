/*
 * Binds conversation and message rows from a cursor into list views for the messages tab. For each
 * row it works out the other party by comparing source and target IDs with the signed-in account,
 * shows that ID and a total message count fetched from DatabaseAdapter, and formats the timestamp.
 * Message text gets a sender prefix, and linkify turns game references in it into tappable spans
 * that call TabMessages.launchLobby.
 */
package com.game.drisk.ui.tabs;

import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.game.drisk.R;
import com.game.drisk.db.DatabaseAdapter;
import com.game.drisk.db.DatabaseHelper;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ListMessagesBinder implements SimpleCursorAdapter.ViewBinder {
	private final TabMessages messagesTab;

	public ListMessagesBinder(TabMessages messagesTab) {
		this.messagesTab = messagesTab;
	}

	@Override
	public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
		boolean handled = true;
		if (view.getId() == R.id.list_conversation_source) {
			LinearLayout rowLayout = (LinearLayout) view.getParent().getParent();
			// The row background is chosen by comparing the gameid column with MESSAGE_READ.
			if (cursor.getInt(cursor.getColumnIndex("gameid")) == DatabaseHelper.MESSAGE_READ)
				rowLayout.setBackgroundResource(R.drawable.conversation_selector);
			else
				rowLayout.setBackgroundResource(R.drawable.conversation_new_selector);
			final int sourceID = cursor.getInt(columnIndex);
			int targetID;
			// When the account sent the row, the target column names the other party; otherwise
			// the sender does.
			if (sourceID == messagesTab.getActivity().getAccount().getID())
				targetID = cursor.getInt(cursor.getColumnIndex("targetid"));
			else
				targetID = sourceID;
			((TextView) view).setText(Integer.toString(targetID));
		} else if (view.getId() == R.id.list_conversation_counter) {
			int targetID = cursor.getInt(columnIndex);
			if (targetID == messagesTab.getActivity().getAccount().getID())
				targetID = cursor.getInt(cursor.getColumnIndex("sourceid"));
			// The counter sums read and unread counts for the other party, making two database
			// queries per bound row.
			int messages = DatabaseAdapter.getInstance().getCountMessage(DatabaseHelper.MESSAGE_READ, targetID);
			messages += DatabaseAdapter.getInstance().getCountMessage(DatabaseHelper.MESSAGE_UNREAD, targetID);
			((TextView) view).setText("(" + messages + ")");
		} else if (view.getId() == R.id.list_conversation_updated) {
			// The column holds seconds; multiplying by 1000L makes the product a long, so large
			// timestamps don't overflow int.
			final Date date = new Date(cursor.getInt(columnIndex) * 1000L);
			final Date nowDate = new Date();
			final DateFormat dateFormat;
			// A date with the same day, month and year as now shows only a short time; any other
			// day shows a short date and time.
			if (date.getDate() == nowDate.getDate() && date.getMonth() == nowDate.getMonth()
					&& date.getYear() == nowDate.getYear())
				dateFormat = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());
			else
				dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.getDefault());
			((TextView) view).setText(dateFormat.format(date));
		} else if (view.getId() == R.id.list_message_text) {
			final int senderID = cursor.getInt(cursor.getColumnIndex("sourceid"));
			String message = cursor.getString(columnIndex);
			// Own messages replace the column text with the chat_self string and use a lighter
			// grey than others' messages.
			if (senderID == messagesTab.getActivity().getAccount().getID()) {
				message = messagesTab.getActivity().getResources().getString(R.string.chat_self);
				((TextView) view).setTextColor(0xFF999999);
			} else
				((TextView) view).setTextColor(0xFF666666);
			message += ": ";
			TextView target = (TextView) view;
			target.setText(linkify(message, cursor.getString(cursor.getColumnIndex("message"))),
					TextView.BufferType.SPANNABLE);
			// LinkMovementMethod is what delivers taps to the ClickableSpans; without it the links
			// render but do nothing.
			target.setMovementMethod(LinkMovementMethod.getInstance());
		} else
			handled = false;
		return handled;
	}

	private SpannableString linkify(final String prefix, String message) {
		final SpannableString spanned = new SpannableString(prefix + message);
		// Matches # followed by one to nine digits not followed by another digit, so every match
		// parses into an int; ten or more digits after # give no match.
		Pattern p = Pattern.compile("(#\\d{1,9})(?!\\d)");
		Matcher m = p.matcher(message);
		if (m.find()) {
			do {
				final int gameID = Integer.parseInt(m.group(1).substring(1));
				// The pattern runs on message alone, so span offsets are shifted by the prefix
				// length: with prefix "Me: " (4 chars) and message "join #123", the match covers 5
				// to 9, the span 9 to 13, and a tap launches game 123.
				spanned.setSpan(new ClickableSpan() {
					public void onClick(View view) {
						messagesTab.launchLobby(gameID);
					}
				}, m.start() + prefix.length(), m.end() + prefix.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			} while (m.find(m.end()));
		}
		return spanned;
	}
}

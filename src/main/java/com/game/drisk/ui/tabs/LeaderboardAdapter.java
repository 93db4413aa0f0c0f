/*
 * Builds the rows of a leaderboard list. getView inflates a new row for each position and does not
 * reuse convertView. It then checks whether the entry belongs to the signed-in account and passes
 * the row to populate, which fills the rank, name, score and player id text views. populate is
 * static, so it can fill any view that has the same ids.
 */
package com.game.drisk.ui.tabs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.game.drisk.R;
import com.game.drisk.app.OnlineActivity;

public class LeaderboardAdapter extends ArrayAdapter<LeaderboardEntry> {
	private final OnlineActivity mActivity;
	private final int mResource;

	public LeaderboardAdapter(OnlineActivity activity, int resource) {
		super(activity, resource);
		mActivity = activity;
		mResource = resource;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		View rowView = inflater.inflate(mResource, parent, false);

		LeaderboardEntry entry = getItem(position);
		// The signed-in account's ID decides the highlight; a match colours rank, name and score.
		boolean isSelf = (entry.playerID == mActivity.getAccount().getID());
		populate(rowView, entry, isSelf);
		
		return rowView;
	}

	public static void populate(View layout, LeaderboardEntry entry, boolean isSelf) {
		// A rank of -1 means unranked; otherwise rank 3 shows as "#3".
		String rankStr = (entry.rank == -1 ? "Unranked" : "#" + entry.rank);
		setText(layout, R.id.list_leaderboard_rank, rankStr, isSelf);
		setText(layout, R.id.list_leaderboard_name, entry.playerName, isSelf);
		// Integer.MIN_VALUE stands for a missing score.
		String scoreStr = (entry.score == Integer.MIN_VALUE ? "No score" : "" + entry.score);
		setText(layout, R.id.list_leaderboard_score, scoreStr, isSelf);
		// The player id is always drawn unhighlighted.
		setText(layout, R.id.list_leaderboard_player_id, "" + entry.playerID, false);
	}
	
	private static void setText(View parent, int viewID, String value, boolean strong) {
		TextView view = (TextView) parent.findViewById(viewID);
		view.setText(value);
		// Sets the colour on every call, so non-strong fields are explicitly black.
		view.setTextColor(strong ? 0xFFBD0000 : 0xFF000000);
	}
}

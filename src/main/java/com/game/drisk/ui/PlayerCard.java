/*
 * A dialog showing a player's stats. loadAndShow shows the dialog and starts the loader, and
 * statsLoaded stores the name and the stats. showStats runs only through loadedRunnable, which
 * getLoadedRunnable hands out together with the activity's handler from getHandler. It reads both
 * stored fields, so statsLoaded must run first.
 */
package com.game.drisk.ui;

import android.app.Dialog;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.game.drisk.R;
import com.game.drisk.app.OnlineActivity;
import com.game.drisk.multi.LoaderPlayerCard;

import java.util.HashMap;
import java.util.Map;

/**
 * Dialog showing a player's online statistics
 */
public class PlayerCard extends Dialog {
	private final OnlineActivity activity;
	private final LoaderPlayerCard loader;

	private String name;
	private HashMap<Integer, Integer> stats;

	private final Runnable loadedRunnable = new Runnable() {
		public void run() {
			showStats();
		}
	};

	public PlayerCard(OnlineActivity activity, int userID) {
		super(activity);
		this.activity = activity;
		loader = new LoaderPlayerCard(this, userID);
		setTitle(R.string.app_name);
		setContentView(R.layout.player_card);
	}

	public void loadAndShow() {
		show();
		loader.load();
	}

	public void statsLoaded(String name, HashMap<Integer, Integer> stats) {
		this.name = name;
		this.stats = stats;
	}

	private void showStats() {
		setTitle(name);
		ViewGroup table = (ViewGroup) findViewById(R.id.playerCardStats);
		// stat values are tagged with their ConnectionPlayerCard.STAT_KEY_*
		for (Map.Entry<Integer, Integer> stat : stats.entrySet()) {
			// Views are tagged with strings, so each key is looked up by its decimal text. Stats
			// without a tagged view are skipped, and untagged views keep their layout text.
			TextView value = (TextView) table.findViewWithTag(stat.getKey().toString());
			if (value != null) {
				value.setText(stat.getValue().toString());
			}
		}
		findViewById(R.id.playerCardLoading).setVisibility(View.GONE);
		table.setVisibility(View.VISIBLE);
	}

	public Handler getHandler() {
		return activity.getHandler();
	}

	public Runnable getLoadedRunnable() {
		return loadedRunnable;
	}

	public OnlineActivity getActivity() {
		return activity;
	}
}

/*
 * Base for activities that show cached games from the local gamecache table through a CursorLoader
 * on the content provider. A subclass implements populateList and calls populateListFull for the
 * user's own games or populateListSmall for browse results; these pick the list type, which
 * onCreateLoader reads to build the query, and the extra columns to bind. LoaderList fetches games
 * from the server with this activity and finishes through gamesLoadedRunnable or failRunnable.
 * While the activity is resumed a runnable ticks every registered ListViewTimer once a second.
 */
package com.game.drisk.app;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.game.drisk.R;
import com.game.drisk.db.DatabaseAdapter;
import com.game.drisk.db.DatabaseContentProvider;
import com.game.drisk.db.DatabaseHelper;
import com.game.drisk.multi.GameState;
import com.game.drisk.multi.ListViewGame;
import com.game.drisk.multi.ListViewTimer;
import com.game.drisk.multi.LoaderList;

import java.util.HashMap;

/**
 * An online activity showing a list of cached games (type 1 = own games, 2 = browse results)
 */
public abstract class OnlineListActivity extends OnlineActivity implements LoaderManager.LoaderCallbacks<Cursor> {
	// loader ids 2 to 6 belong to the tabs and the overlay
	private static final int LIST_LOADER = 1;

	/**
	 * Paired by index with TO_COMMON; map and initial_deployment appear twice because each feeds
	 * two views.
	 */
	private static final String[] FROM_COMMON = {"_id", "map", "map", "playerNames", "mode", "combat_resolution", "card_redemption",
			"supply_lines", "initial_deployment", "initial_deployment", "fog_of_war", "password"};
	private static final int[] TO_COMMON = {R.id.list_game_id, R.id.list_game_map, R.id.list_game_map_text, R.id.list_game_players,
			R.id.list_game_mode, R.id.list_game_combat, R.id.list_game_cards, R.id.list_game_supply, R.id.list_game_ownership,
			R.id.list_game_placement, R.id.list_game_fog, R.id.list_game_password};

	private GameState[] games;
	/**
	 * -1 until setCountUnlimited stores a count.
	 */
	private int countUnlimited = -1;
	/**
	 * Filled from outside through getTimers; each entry is updated on every tick.
	 */
	private final HashMap<Integer, ListViewTimer> timers = new HashMap<Integer, ListViewTimer>();

	/**
	 * Created on the first populate call only; later calls restart the loader instead.
	 */
	private SimpleCursorAdapter adapter;
	private ProgressBar loadingIcon;
	// FriendsActivity lists only invites
	private int listType = DatabaseHelper.LIST_TYPE_INVITE;

	private final Runnable gamesLoadedRunnable = new Runnable() {
		public void run() {
			gamesLoaded();
		}
	};

	private final Runnable failRunnable = new Runnable() {
		public void run() {
			loadFail();
		}
	};

	/**
	 * Reposts itself 1000 ms later, so one post in onResume keeps it ticking until onPause removes
	 * it.
	 */
	private final Runnable timerRunnable = new Runnable() {
		public void run() {
			for (ListViewTimer timer : timers.values()) {
				timer.update();
			}
			getHandler().postDelayed(this, 1000);
		}
	};

	protected abstract void populateList();

	@Override
	protected void onResume() {
		super.onResume();
		// Started on resume and removed on pause, so timers do not tick in the background.
		getHandler().post(timerRunnable);
	}

	@Override
	protected void onPause() {
		super.onPause();
		getHandler().removeCallbacks(timerRunnable);
	}

	public void setGames(GameState[] games) {
		this.games = games;
	}

	public GameState[] getGames() {
		return games;
	}

	public Runnable getGamesLoadedRunnable() {
		return gamesLoadedRunnable;
	}

	public Runnable getFailRunnable() {
		return failRunnable;
	}

	protected void gamesLoaded() {
		clearDialog();
	}

	protected void loadFail() {
		clearDialog();
		alertServerError(this, null);
	}

	protected void loadPlayerGames(int userID) {
		dialogDrisk(R.string.multi_loading_games);
		// Passes the stamps of the cached player games along with the request.
		new LoaderList(this).loadPlayerGames(userID, DatabaseAdapter.getInstance().getPlayerGameStamps());
	}

	protected void loadBrowseGames(int offset) {
		dialogDrisk(R.string.multi_loading_games);
		new LoaderList(this).loadBrowseGames(offset);
	}

	public void setCountUnlimited(int count) {
		countUnlimited = count;
	}

	public int getCountUnlimited() {
		return countUnlimited;
	}

	public HashMap<Integer, ListViewTimer> getTimers() {
		return timers;
	}

	public void clearData() {
		// Deletes only the cached games of the current list type, then rebuilds the list.
		DatabaseAdapter.getInstance().clearGames(listType);
		populateList();
	}

	public static void alertListError(Context context, int message, DialogInterface.OnClickListener listener) {
		showDriskAlert(context, message, listener);
	}

	/**
	 * Own games with turn status, timer and new chat
	 */
	protected void populateListFull(ListView list, ProgressBar loading) {
		// Only full lists have a loading icon; populate and onLoadFinished skip it while it is
		// null.
		loadingIcon = loading;
		populate(list, DatabaseHelper.LIST_TYPE_USER, new String[] {"turn", "turn_time", "chatTime", "updated"},
				new int[] {R.id.list_game_status, R.id.list_game_timer, R.id.chatNew, R.id.list_game_updated});
	}

	/**
	 * Browse games with join status and password
	 */
	protected void populateListSmall(ListView list) {
		populate(list, DatabaseHelper.LIST_TYPE_BROWSE, new String[] {"password", "password", "turn_time"},
				new int[] {R.id.list_game_join_status, R.id.list_game_join_password, R.id.list_game_turn_time});
	}

	private void populate(ListView list, int type, String[] from, int[] to) {
		listType = type;
		if (loadingIcon != null) {
			loadingIcon.setVisibility(View.VISIBLE);
		}

		// The from and to columns of later calls are not applied; the adapter keeps those bound on
		// the first call.
		if (adapter != null) {
			getSupportLoaderManager().restartLoader(LIST_LOADER, null, this);
			return;
		}

		// Common columns first, then the extra ones: 12 plus 4 gives 16 columns for the full list,
		// 12 plus 3 gives 15 for the small one.
		String[] allFrom = new String[FROM_COMMON.length + from.length];
		int[] allTo = new int[TO_COMMON.length + to.length];
		System.arraycopy(FROM_COMMON, 0, allFrom, 0, FROM_COMMON.length);
		System.arraycopy(from, 0, allFrom, FROM_COMMON.length, from.length);
		System.arraycopy(TO_COMMON, 0, allTo, 0, TO_COMMON.length);
		System.arraycopy(to, 0, allTo, TO_COMMON.length, to.length);

		adapter = new SimpleCursorAdapter(this, R.layout.list_game, null, allFrom, allTo, 0);
		// ListViewGame formats the bound columns for the current account.
		adapter.setViewBinder(new ListViewGame(this, getAccount().getID(), false));
		list.setAdapter(adapter);
		getSupportLoaderManager().initLoader(LIST_LOADER, null, this);
	}

	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Uri uri = Uri.withAppendedPath(DatabaseContentProvider.CONTENT_URI, "gamecache");
		if (listType == DatabaseHelper.LIST_TYPE_USER) {
			// The view filter is appended straight to the selection, which the provider passes
			// unchanged to the query; own games sort by gameSort, then most recently updated
			// first.
			return new CursorLoader(this, uri, new String[] {"*"}, "type=1 " + DatabaseAdapter.generateViewFilter(), null, "gameSort ASC, updated DESC");
		}
		// Other list types show the highest _id first.
		return new CursorLoader(this, uri, new String[] {"*"}, "type=" + listType, null, "_id DESC");
	}

	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// The loader owns the cursors; swapCursor leaves closing the old one to it.
		adapter.swapCursor(cursor);
		if (loadingIcon != null) {
			loadingIcon.setVisibility(View.GONE);
		}
	}

	public void onLoaderReset(Loader<Cursor> loader) {
		adapter.swapCursor(null);
	}
}

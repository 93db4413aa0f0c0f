/*
 * Lists the signed-in player's online games from the local database and lets the player refresh,
 * open, create, join or remove them. A refresh goes loadGames, loadPlayerGames, gamesLoaded,
 * cacheSyncGames, then populateList; onLoadFinished then writes counts for turn, waiting and
 * completed games. Removal uses the shared contextGames array: the context menu fills it with one
 * id, or contextClean fills it with all completed games. It is then sent through a
 * PosterWithdrawList, and connectionResult uses the stored success and error counts to drop those
 * games from the local cache. Finishing this screen always starts the main menu with the stack
 * cleared above it.
 */
package com.game.drisk.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.game.drisk.R;
import com.game.drisk.SettingsManager;
import com.game.drisk.account.Account;
import com.game.drisk.db.DatabaseAdapter;
import com.game.drisk.db.DatabaseHelper;
import com.game.drisk.multi.GameState;
import com.game.drisk.multi.ListViewGame;
import com.game.drisk.multi.MultiUtil;
import com.game.drisk.multi.PosterWithdrawList;
import com.game.drisk.multi.Protocol;
import com.game.drisk.services.TurnNotificationReceiver;

import java.util.Arrays;

public class MainOnlineActivity extends OnlineListActivity {

	/**
	 * Ids chosen for withdrawal, starting as an empty array so getContextGames does not return
	 * null before a selection.
	 */
	private int[] contextGames;
	/**
	 * True for a single game from the context menu and false for a bulk clean; only a bulk clean
	 * reports a count afterward.
	 */
	private boolean contextSingle;

	private PosterWithdrawList withdrawPoster;

	private int successCount, errorCount;

	/**
	 * Dialog check states, held in dialog order, which differs from the stored option indexes.
	 */
	private boolean[] listViewOptions;

	public MainOnlineActivity(){
		super();
		contextGames = new int[0];

		successCount = 0;
		errorCount = 0;
	}

	@Override
	public void onResume(){
		super.onResume();

		// An account id of -1 in settings while an account object exists leads to a repopulate
		// from the cache.
		if(SettingsManager.getAccountID() == -1 && getAccount() != null){
			populateList();
		}
	}

	@Override
	public void doMainLayout(){
		setContentView(R.layout.multi_main);
	}
	@Override
	public void loginComplete(){
		Log.v("drisk-m", "login complete");
		populateList();
		TurnNotificationReceiver.clearNotification(this);
	}
	public void loadGames() {
		Log.v("drisk-m", "load games");
		if (getAccount() == null) {
			OnlineActivity.alertBadLogin(MainOnlineActivity.this, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Without an account, dismissing the alert calls finish, which also returns to
					// the main menu.
					MainOnlineActivity.this.finish();
				}
			});
		} else {
			loadPlayerGames(getAccount().getID());
		}
	}
	@Override
	protected void gamesLoaded(){
		super.gamesLoaded();
		GameState games[];
		games = getGames();
		Log.v("drisk-m", "games loaded (" + games.length + " games)");
		// The fetched games are written to the user list in the local database, and the list is
		// then rebuilt from that cache.
		DatabaseAdapter.getInstance().cacheSyncGames(games, DatabaseHelper.LIST_TYPE_USER);
		populateList();
		// Refresh is enabled again after both success and failure (loadFail), undoing
		// launchRefresh.
		enableRefresh();
	}
	@Override
	protected void populateList(){
		ListView gamesList;
		ProgressBar loadingIcon;

		gamesList = (ListView) findViewById(R.id.gamesList);
		loadingIcon = (ProgressBar) findViewById(R.id.gamesListLoading);

		populateListFull(gamesList, loadingIcon);
		gamesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				launchGame(view);
			}
		});
		registerForContextMenu(gamesList);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor){
		super.onLoadFinished(loader, cursor);

		int turnCount, waitingCount, completedCount;
		String countString;

		// sort groups: need turn, waiting for others, completed
		turnCount = DatabaseAdapter.getInstance().getCountGameSort(
				new int[]{GameState.GAME_SORT_TURN, GameState.GAME_SORT_TURN_NO_LIMIT, GameState.GAME_SORT_DEPLOY});
		waitingCount = DatabaseAdapter.getInstance().getCountGameSort(
				new int[]{GameState.GAME_SORT_RUNNING, GameState.GAME_SORT_RUNNING_NO_LIMIT});
		completedCount = DatabaseAdapter.getInstance().getCountGameSort(
				new int[]{GameState.GAME_SORT_DONE});

		countString = getResources().getString(R.string.current_games_count);
		countString = String.format(countString, turnCount, waitingCount, completedCount);

		TextView textView = (TextView) findViewById(R.id.currentGamesCount);
		// The view may be missing from the current layout.
		if(textView != null) {
			textView.setText(countString);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo){
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo contextInfo;
		int playerGames[];
		int turn;
		boolean remove;

		contextInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// The game id is read from the clicked row's text, not from the adapter position.
		contextGames = new int[] {getIdFromListItem(contextInfo.targetView)};
		
		contextSingle = true;

		playerGames = DatabaseAdapter.getInstance().selectPlayers(contextGames[0], DatabaseHelper.LIST_TYPE_USER);
		turn = DatabaseAdapter.getInstance().selectTurn(contextGames[0], DatabaseHelper.LIST_TYPE_USER);
		remove = true;
		// not removable while the player is alive in a running game, or before the game has started
		remove = remove && !(!ListViewGame.isDead(getAccount().getID(), playerGames)
				&& !MultiUtil.isGameOver(playerGames)
				|| turn == Protocol.GAME_TURN_LOBBY);

		getMenuInflater().inflate(R.menu.list_context_menu, menu);
		menu.setHeaderIcon(R.drawable.dialog_icon_drisk);

		String contextHeader;
		contextHeader = getResources().getString(R.string.multi_context_header);
		contextHeader = String.format(contextHeader,contextGames[0]);
		menu.setHeaderTitle(contextHeader);
		if(!remove)
			menu.findItem(R.id.context_remove).setEnabled(false);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item){
		boolean handled;

		handled = true;
		Log.v("drisk-m","menu item: "+item);
		if (item.getItemId() == R.id.context_remove) {
			contextWithdraw();
		} else if (item.getItemId() == R.id.context_remove_complete) {
			contextClean();
		}else{
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	private void contextWithdraw(){
		dialogDrisk(R.string.multi_sending_games);

		if(withdrawPoster == null){
			withdrawPoster = new PosterWithdrawList(this);
		}
		// The poster is created once and reused for later withdrawals.
		withdrawPoster.post();
	}

	/**
	 * Build contextGames list of all the games that are considered completed.
	 * Upload the gameIDs to be removed.
	 */
	private void contextClean(){
		Cursor cursor;

		cursor = DatabaseAdapter.getInstance().getCompletedCursor();
		cursor.moveToFirst();
		// The first column of each completed row is copied. An empty cursor gives a zero-length
		// array, and the zero-count alert shows without posting.
		contextGames = new int[cursor.getCount()];
		contextSingle = false;
		
		for(int i=0;i<contextGames.length;i++){
			contextGames[i] = cursor.getInt(0);
			cursor.moveToNext();
		}
		cursor.close();
		
		Log.v("drisk-m","CLEAN: "+Arrays.toString(contextGames));
		if(contextGames.length == 0){
			OnlineActivity.alertDeletedList(this, null, 0);
		}else{
			contextWithdraw();
		}
	}

	public int[] getContextGames(){
		return contextGames;
	}


	@Override
	protected void loadFail() {
		super.loadFail();
		enableRefresh();
	}
	public void enableRefresh(){
		findViewById(R.id.reloadButton).setEnabled(true);
	}
	public void launchRefresh(View v){
		v.setEnabled(false);
		loadGames();
	}
	public void launchJoin(View v){
		Intent joinGame = new Intent(this, JoinOnlineActivity.class);
		startActivity(joinGame);
	}
	public void launchLobby(int gameID){
		Intent createGame = new Intent(this, LobbyOnlineActivity.class);
		createGame.putExtra("com.game.drisk.LobbyGame", gameID);
		startActivity(createGame);
	}
	public void launchCreate(View v){
		// open the lobby with a game ID of ZERO
		launchLobby(0);
	}
	public void launchOptions(View v){
		Intent options = new Intent(this, SettingsActivityOnline.class);
		startActivity(options);
	}

	public void launchGame(View v){
		final int gameID = getIdFromListItem(v);

		// Games still in the lobby open the lobby screen, and all others open the game screen.
		if(DatabaseAdapter.getInstance().selectTurn(gameID, DatabaseHelper.LIST_TYPE_USER) == Protocol.GAME_TURN_LOBBY){
			launchLobby(gameID);
		}else{
			launchMultiplayerGame(this, getAccount(), gameID);
		}
	}

	public void launchListSelect(View view) {
		AlertDialog dialog;
		AlertDialog.Builder builder;

		Log.v("drisk-m", "launchListSelect");
		// Dialog row 0 holds stored option 3, and rows 1 to 3 hold options 0 to 2;
		// applyListViewOptions writes them back with the same mapping.
		listViewOptions = new boolean[] {
				SettingsManager.listViewOption(3),
				SettingsManager.listViewOption(0),
				SettingsManager.listViewOption(1),
				SettingsManager.listViewOption(2)
		};
		builder = new AlertDialog.Builder(this);
		builder.setMultiChoiceItems(R.array.multi_list_view_options, listViewOptions, new DialogInterface.OnMultiChoiceClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int index, boolean checked) {
				// Checks change only the array; nothing is saved unless OK is pressed, so
				// cancelling discards them.
				listViewOption(index, checked);
			}
		});
		builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				applyListViewOptions();
			}
		});

		dialog = builder.create();
		dialog.show();
	}
	private void listViewOption(int index, boolean checked) {
		listViewOptions[index] = checked;
	}
	private void applyListViewOptions() {
		SettingsManager.putListViewOption(3, listViewOptions[0]);
		SettingsManager.putListViewOption(0, listViewOptions[1]);
		SettingsManager.putListViewOption(1, listViewOptions[2]);
		SettingsManager.putListViewOption(2, listViewOptions[3]);
		populateList();
	}

	private int getIdFromListItem(View v){
		TextView idView;
		int gameID;

		idView = (TextView) v.findViewById(R.id.list_game_id);
		// Non-digits are stripped before parsing, so "#1234" gives 1234. Text with no digits
		// leaves an empty string, and parseInt throws NumberFormatException.
		gameID = Integer.parseInt(idView.getText().toString().replaceAll("[^0-9]", ""));
		return gameID;
	}

	public static void launchMultiplayerGame(Context context, Account multiAccount, int gameID){
		Intent driskGame = new Intent(context, GameActivity.class);
		// It is static so any context can start a game; the account must be non-null because its
		// id is read.
		driskGame.putExtra("com.game.drisk.MultiplayerInit", false);
		driskGame.putExtra("com.game.drisk.Multiplayer", gameID);
		driskGame.putExtra("com.game.drisk.AccountID", multiAccount.getID());
		// opened from the list, not from a notification
		driskGame.putExtra("com.game.drisk.FromNotification", false);
		context.startActivity(driskGame);
	}
	public void removeContextFromList(){
		for (int i = 0; i < contextGames.length; i++) {
			// Only the local cached copy is deleted; a GameState with -1 as its first value
			// carries the id.
			DatabaseAdapter.getInstance().deleteGame(new GameState(-1, contextGames[i]), DatabaseHelper.LIST_TYPE_USER);
		}
		populateList();
		clearDialog();
	}

	public void setWithdrawResult(int successCount, int errorCount){
		this.successCount = successCount;
		this.errorCount = errorCount;
	}
	public void connectionResult(){
		// no results at all: report a server error and keep the games
		if(successCount == 0 && errorCount == 0){
			OnlineActivity.alertServerError(this,null);
			clearDialog();
			return;
		}
		// Any result removes every id in contextGames from the local list, and a bulk clean then
		// reports successCount.
		removeContextFromList();
		if(!contextSingle){
			OnlineActivity.alertDeletedList(MainOnlineActivity.this, null, successCount);
		}
	}
	private Runnable connectionRunnable = new Runnable(){
		public void run(){
			connectionResult();
		}
	};
	public Runnable getConnectionRunnable(){
		return connectionRunnable;
	}

	@Override
	public void finish(){
		Intent intent = new Intent(getApplicationContext(), MainActivity.class);
		// The main menu is brought forward with the activities above it cleared before this one
		// finishes.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		super.finish();
	}
}

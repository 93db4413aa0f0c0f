/*
 * Lists cached game invites from the content provider and lets the user open one in the lobby, or
 * mark several with checkboxes and delete them in one post. Checked game numbers collect in
 * deleteList, which also decides whether the shared delete button is enabled. Refresh replies and
 * delete replies both reach Tab.doneLoading. A refresh result is cached and then requeried through
 * doneLoading, while a delete result goes to clearDeletes, which drops those games from the invite
 * cache and resets the selection.
 */
package com.game.drisk.ui.tabs;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.game.drisk.R;
import com.game.drisk.app.LobbyOnlineActivity;
import com.game.drisk.app.OnlineListActivity;
import com.game.drisk.db.DatabaseAdapter;
import com.game.drisk.db.DatabaseContentProvider;
import com.game.drisk.db.DatabaseHelper;
import com.game.drisk.multi.CursorAdapterEnabled;
import com.game.drisk.multi.GameState;
import com.game.drisk.multi.ListViewGame;
import com.game.drisk.multi.LoaderList;
import com.game.drisk.multi.PosterDeleteInvite;

import java.util.ArrayList;

public class TabInvites extends TabContent implements
        LoaderManager.LoaderCallbacks<Cursor> {
    private OnlineListActivity onlineListActivity;
    /**
     * Game numbers checked for deletion, with no duplicates; clearDeletes empties it.
     */
    private ArrayList<Integer> deleteList;
    private LoaderList loader;
    private FrameLayout contentFrame;
    private CursorAdapterEnabled adapter;

    public TabInvites(OnlineListActivity activity) {
        onlineListActivity = activity;
        contentFrame = new FrameLayout(onlineListActivity);
        deleteList = new ArrayList<Integer>();

        init();
    }

    private void init() {
        LayoutInflater inflater = (LayoutInflater) onlineListActivity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        inflater.inflate(R.layout.tab_invites, contentFrame);
        loader = new LoaderList(onlineListActivity);
    }

    @Override
    public void fillView(FrameLayout frame) {
        onlineListActivity.findViewById(R.id.deleteButton).setVisibility(
                View.VISIBLE);
        onlineListActivity.findViewById(R.id.listButton)
                .setVisibility(View.GONE);
        frame.removeAllViews();
        frame.addView(contentFrame);
        populateList();
    }

    public void populateList() {
        ListView gamesList = (ListView) onlineListActivity
                .findViewById(R.id.gamesList);
        populateListSmall(gamesList);
        // Repopulating leaves the delete button disabled until a checkbox changes again.
        onlineListActivity.findViewById(R.id.deleteButton).setEnabled(false);
    }

    private void populateListSmall(ListView gamesList) {
        if (adapter != null) {
            // Loader 2 exists once the adapter does, so it is restarted to pick up changed cache
            // rows.
            onlineListActivity.getSupportLoaderManager().restartLoader(2, null,
                    this);
        } else {
            // Column names and view IDs pair by index, so both arrays must keep the same length
            // and order. initial_deployment feeds both the ownership and placement views, and
            // password feeds the join status view.
            adapter = new CursorAdapterEnabled(
                    onlineListActivity,
                    R.layout.game_invite,
                    null,
                    new String[] { "_id",
                            "map",
                            "playerNames",
                            "updated",
                            "mode",
                            "combat_resolution",
                            "card_redemption",
                            "supply_lines",
                            "initial_deployment",
                            "initial_deployment",
                            "turn_time",
                            "password",
                            "sourceName", },
                    new int[] { R.id.list_game_id, R.id.list_game_map_text,
                            R.id.list_game_players, R.id.list_game_updated,
                            R.id.list_game_mode, R.id.list_game_combat,
                            R.id.list_game_cards, R.id.list_game_supply,
                            R.id.list_game_ownership, R.id.list_game_placement,
                            R.id.list_game_turn_time,
                            R.id.list_game_join_status, R.id.list_game_source },
                    0);
            // ListViewGame binds each row using the current account's ID.
            adapter.setViewBinder(new ListViewGame(onlineListActivity,
                    onlineListActivity.getAccount().getID(), true));
            gamesList.setAdapter(adapter);
            onlineListActivity.getSupportLoaderManager().initLoader(2, null,
                    this);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        // Selects gamecache rows of type 3, highest _id first.
        return new CursorLoader(onlineListActivity,
                Uri.withAppendedPath(DatabaseContentProvider.CONTENT_URI,
                        "gamecache"), new String[] { "*" },
                "type=3", null,
                "_id DESC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // With no rows, gamesListStatus is shown in place of the list.
        adapter.swapCursor(data);
        onlineListActivity.findViewById(R.id.gamesList).setVisibility(
                adapter.getCount() == 0 ? View.GONE : View.VISIBLE);
        onlineListActivity.findViewById(R.id.gamesListStatus).setVisibility(
                adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        adapter.swapCursor(null);
    }

    @Override
    public void doneLoading() {
        populateList();
    }

    public void launchRefresh(View view) {
        Log.v("drisk-f", "load invites");
        onlineListActivity.dialogDrisk(R.string.multi_loading_games);
        // Sends the cached invite stamps with the account ID; the reload button stays disabled
        // until Tab.doneLoading handles the reply.
        loader.loadInviteGames(onlineListActivity.getAccount().getID(), DatabaseAdapter
                .getInstance().getInviteGameStamps());
    }

    protected void launchLobby(View view) {
        TextView gameID = (TextView) view.findViewById(R.id.list_game_id);
        // parseId drops every non-digit, so text like "Game 42" yields 42; text with no digits
        // throws NumberFormatException.
        int gameNum = parseId(gameID.getText().toString());

        // Marks the invite read before opening the lobby.
        DatabaseAdapter.getInstance().markInviteRead(gameNum);

        Intent launch = new Intent(onlineListActivity, LobbyOnlineActivity.class);
        launch.putExtra("com.game.drisk.LobbyGame", gameNum);

        launch.putExtra("com.game.drisk.LobbyPassword",
                "com.game.drisk.LobbyPassword");

        onlineListActivity.startActivity(launch);
    }

    @Override
    public void launchSelect(View view) {
        // A tap on the row's TableLayout opens the lobby; a CheckBox tap toggles the deletion
        // mark.
        if (view instanceof TableLayout) {
            launchLobby(view);
        } else if (view instanceof CheckBox) {
            handleCheckbox((CheckBox) view);
        }
    }

    public void launchButton(View view) {
        if (view.getId() == R.id.deleteButton) {
            sendDeletes();
        }
    }

    private void handleCheckbox(CheckBox check) {
        // The checkbox's parent LinearLayout also holds the game ID view.
        LinearLayout line = (LinearLayout) check.getParent();
        TextView gameID = (TextView) line.findViewById(R.id.list_game_id);
        int gameNum = parseId(gameID.getText().toString());
        boolean checked = check.isChecked();

        if (checked) {
            if (!deleteList.contains(gameNum)) {
                deleteList.add(gameNum);
            }
        } else {
            // Integer.valueOf makes this call remove(Object), which removes the game number rather
            // than the element at that index.
            deleteList.remove(Integer.valueOf(gameNum));
        }
        // Delete is enabled exactly while at least one game is marked.
        onlineListActivity.findViewById(R.id.deleteButton).setEnabled(
                deleteList.size() > 0);
    }

    private static int parseId(String strNum) {
        return Integer.parseInt((strNum).replaceAll("[^0-9]", ""));
    }

    private void sendDeletes() {
        // With nothing marked there is no dialog and no post.
        if (deleteList.size() == 0) {
            return;
        }

        onlineListActivity.dialogDrisk(R.string.multi_loading_games);

        int[] deletes = new int[deleteList.size()];

        for (int ix = 0; ix < deletes.length; ix++) {
            deletes[ix] = deleteList.get(ix);
        }

        PosterDeleteInvite del = new PosterDeleteInvite(onlineListActivity);
        // deleteList is kept until the reply arrives and clearDeletes empties it.
        del.sendDeletes(deletes);
    }

    public void clearDeletes(GameState[] deletes) {
        DatabaseAdapter db = DatabaseAdapter.getInstance();

        for (int ix = 0; ix < deletes.length; ix++) {
            // Removes each game in the reply from the invite cache.
            db.deleteGame(deletes[ix].getGameID(), DatabaseHelper.LIST_TYPE_INVITE);
        }
        deleteList.clear();
        onlineListActivity.findViewById(R.id.deleteButton).setEnabled(false);
    }
}

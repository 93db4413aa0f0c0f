/*
 * Loads lists of online games for an OnlineListActivity: browsing by page, a user's own games, or
 * their invites. Each load builds a new ConnectionList, sets its type and parameters, and runs it
 * on a new thread. Results come back through gamesLoaded or connectionError, which post the
 * activity's runnables to its handler.
 */
package com.game.drisk.multi;

import com.game.drisk.app.OnlineActivity;
import com.game.drisk.app.OnlineListActivity;

import java.util.ArrayList;

public class LoaderList {
    private OnlineListActivity ola;

    protected ConnectionList listConnection;

    public LoaderList(OnlineListActivity activity) {
        ola = activity;
    }

    protected void init() {
        listConnection = new ConnectionList(Protocol.getServerIP(),
                Protocol.getStatePort(), this);
    }

    public void loadBrowseGames(int page) {
        init();
        listConnection.setType(Protocol.TYPE_LIST_BROWSE);
        // The page number is passed as the browse offset without change.
        listConnection.setBrowseOffset(page);
        new Thread(listConnection).start();
    }

    public void loadPlayerGames(int userID, ArrayList<GameStamp> stamps) {
        init();
        // Player and invite loads differ only in the list type; both send the user id and stamps.
        listConnection.setType(Protocol.TYPE_LIST_USER);
        listConnection.setUserID(userID);
        listConnection.setGameStamps(stamps);
        new Thread(listConnection).start();
    }

    public void loadInviteGames(int userID, ArrayList<GameStamp> stamps) {
        init();
        listConnection.setType(Protocol.TYPE_LIST_INVITES);
        listConnection.setUserID(userID);
        listConnection.setGameStamps(stamps);
        new Thread(listConnection).start();
    }

    public void gamesLoaded(GameState[] games) {
        // Games are stored before the runnable is posted so that it sees them.
        ola.setGames(games);
        ola.getHandler().post(ola.getGamesLoadedRunnable());
    }

    public void connectionError(Exception e) {
        ola.getHandler().post(ola.getFailRunnable());
    }

    public int getDriskID() {
        return ola.getAccount().getID();
    }

    public void setNumUnfiltered(int count) {
        // The unfiltered count is handed to the activity's setCountUnlimited.
        ola.setCountUnlimited(count);
    }

    public void promptUpdate(int version) {
        ola.runOnUiThread(OnlineActivity.getOverrideRunnable(ola, OnlineActivity.OverrideRunnable.TYPE_UPDATE));
    }

    public void alertBanned() {
        ola.runOnUiThread(OnlineActivity.getOverrideRunnable(ola, OnlineActivity.OverrideRunnable.TYPE_BAN));
    }
}

/*
 * Loads one game's lobby on a background thread for a LobbyOnlineActivity and signals the activity
 * through its handler when done or on error. setGameID must come before load, because load reads
 * the id at that moment. The lobby itself is read from the connection afterward through getLobby.
 */
package com.game.drisk.multi;

import com.game.drisk.app.LobbyOnlineActivity;
import com.game.drisk.app.OnlineActivity;

public class LoaderLobby {
    private int gameID;

    private LobbyOnlineActivity loa;
    private ConnectionLoadLobby lobbyConnection;

    public LoaderLobby(LobbyOnlineActivity activity) {
        loa = activity;
    }

    public void setGameID(int gameID) {
        this.gameID = gameID;
    }

    public void load() {
        lobbyConnection = new ConnectionLoadLobby(Protocol.getServerIP(), Protocol.getStatePort(), gameID, this);
        new Thread(lobbyConnection).start();
    }

    public void doneLoading() {
        loa.getHandler().post(loa.getLobbyLoadedRunnable());
    }

    /**
     * Only valid after load has created the connection; before that it throws
     * NullPointerException.
     */
    public GameState getLobby() {
        return lobbyConnection.getLobby();
    }

    public int getDriskID() {
        return loa.getAccount().getID();
    }

    public void setError(int code) {
        // The code is stored before the error runnable is posted so that the runnable can read it.
        loa.setErrorCode(code);
        loa.getHandler().post(loa.getErrorRunnable());
    }

    public void promptUpdate(int version) {
        loa.runOnUiThread(OnlineActivity.getOverrideRunnable(loa, OnlineActivity.OverrideRunnable.TYPE_UPDATE));
    }

    public void alertBanned() {
        loa.runOnUiThread(OnlineActivity.getOverrideRunnable(loa, OnlineActivity.OverrideRunnable.TYPE_BAN));
    }
}

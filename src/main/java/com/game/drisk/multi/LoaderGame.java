/*
 * Loads one multiplayer game from the state server and turns the result into a Bundle for
 * GameActivity. load() starts a ConnectionLoadGame on its own thread, and that connection reports
 * back through doneLoading, connectionError or setError. All three post the activity's same
 * multi-loaded runnable. The UI side therefore tells success from failure by the error value set
 * just before, which load() clears at the start.
 */
package com.game.drisk.multi;

import android.os.Bundle;

import com.game.drisk.app.GameActivity;
import com.game.drisk.app.OnlineActivity;
import com.game.drisk.db.DatabaseAdapter;
import com.game.drisk.replay.Replay;

public class LoaderGame {
    private final int game;
    private GameActivity gameActivity;

    private ConnectionLoadGame refreshConnection;
    private GameState gameState;
    private Bundle bundle;

    public LoaderGame(GameActivity activity, int game) {
        gameActivity = activity;
        this.game = game;
    }

    /**
     * Before load() has created a connection, the new state is dropped.
     */
    public void updateGameState(GameState gameState) {
        if (refreshConnection != null)
            refreshConnection.updateGameState(gameState);
    }

    public int getDriskID() {
        return gameActivity.getAccount().getID();
    }

    public int getGameID() {
        return game;
    }

    public void load() {
        // Clearing first keeps an error from an earlier attempt from being read as the outcome of
        // this one.
        gameActivity.clearMultiError();
        // The turn count is read through DatabaseAdapter from the replay stored for the activity's
        // multi game id; each call makes a new connection and thread.
        refreshConnection = new ConnectionLoadGame(Protocol.getServerIP(),
                Protocol.getStatePort(), game,
                DatabaseAdapter.getInstance().selectReplayTurnCount(gameActivity.getMultiGameID()),
                this);
        new Thread(refreshConnection).start();
    }

    /**
     * Copies the connection's final state into a fresh Bundle; the ownership and troop maps go
     * through MultiUtil into int arrays because putIntArray takes int[].
     */
    private void populateBundle() {
        gameState = refreshConnection.getGameState();
        int[] players = MultiUtil.buildMapPlayer(gameState.getPlayers());
        String[] cards = MultiUtil.buildMapCards(gameState.getPlayers(), gameState.getCards());

        bundle = new Bundle();
        bundle.putString("map_name", gameState.getMap());
        bundle.putIntArray("map_ownership", MultiUtil.arrayByteToIntCast(gameState.getOwnerMap()));
        bundle.putIntArray("map_troops", MultiUtil.arrayShortToIntCast(gameState.getTroopMap()));
        bundle.putIntArray("map_players", players);
        bundle.putIntArray("map_userid", gameState.getPlayers());
        bundle.putStringArray("map_names", gameState.getPlayerNames());
        bundle.putByteArray("map_status", gameState.getPlayerStatus());
        bundle.putByteArray("map_skips", gameState.getPlayerSkips());
        bundle.putStringArray("map_cards", cards);
        bundle.putInt("turn", gameState.getTurn());
        bundle.putInt("turnCount", gameState.getTurnCount());
        bundle.putInt("stage", gameState.getStage());
        bundle.putInt("card_set", gameState.getCardSet());
    }

    /**
     * Null until doneLoading has run populateBundle; getGameState follows the same rule.
     */
    public Bundle getBundle() {
        return bundle;
    }

    public void doneLoading(Replay replay) {
        // The bundle is filled before the runnable is posted, so it is ready when the runnable
        // reads it.
        populateBundle();
        GameActivity.setMultiplayerReplay(replay);
        gameActivity.getHandler().post(gameActivity.getMultiLoadedRunnable());
    }

    public GameState getGameState() {
        return gameState;
    }

    public void connectionError(Exception e) {
        // The exception itself is not passed on; the activity only sees Protocol.ERROR_CONNECTION.
        gameActivity.setMultiError(Protocol.ERROR_CONNECTION);
        gameActivity.getHandler().post(gameActivity.getMultiLoadedRunnable());
    }

    public void setError(int error) {
        gameActivity.setMultiError(error);
        gameActivity.getHandler().post(gameActivity.getMultiLoadedRunnable());
    }

    public void promptUpdate(int version) {
        gameActivity.runOnUiThread(OnlineActivity.getOverrideRunnable(gameActivity, OnlineActivity.OverrideRunnable.TYPE_UPDATE));
    }

    public void alertBanned() {
        gameActivity.runOnUiThread(OnlineActivity.getOverrideRunnable(gameActivity, OnlineActivity.OverrideRunnable.TYPE_BAN));
    }
}

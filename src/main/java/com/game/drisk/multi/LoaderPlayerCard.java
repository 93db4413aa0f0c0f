/*
 * Loads a player's name and stats for a PlayerCard over the UID port on a background thread. On
 * success the data goes to the card, and the card's loaded runnable is then posted. A connection
 * error shows a retry dialog on the UI thread: its retry button calls load() again, and its other
 * button cancels the card.
 */
package com.game.drisk.multi;

import android.content.DialogInterface;

import com.game.drisk.R;
import com.game.drisk.app.OnlineActivity;
import com.game.drisk.ui.PlayerCard;

import java.util.HashMap;

public class LoaderPlayerCard {
    private final PlayerCard playerCard;
    private final int userID;

    private ConnectionPlayerCard connection;

    public LoaderPlayerCard(PlayerCard playerCard, int userID) {
        this.playerCard = playerCard;
        this.userID = userID;
    }

    public void cancel() {
        playerCard.cancel();
    }

    public void load() {
        // Each call makes a new connection and thread, which lets the retry button start over.
        connection = new ConnectionPlayerCard(Protocol.getServerIP(), Protocol.getUIDPort(), userID, this);
        new Thread(connection).start();
    }

    public void statsLoaded(String playerName, HashMap<Integer, Integer> stats) {
        // The card gets the data before the runnable is posted, so the runnable sees it.
        playerCard.statsLoaded(playerName, stats);
        playerCard.getHandler().post(playerCard.getLoadedRunnable());
    }

    public void connectionError(Exception e) {
        playerCard.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                OnlineActivity.showDriskRetry(playerCard.getActivity(), R.string.multi_server_error,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Retries the same user id with a fresh connection.
                                load();
                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                cancel();
                            }
                        });
            }
        });
    }

    public void promptUpdate(int version) {
        // The update and ban overrides run on the UI thread of the card's activity.
        playerCard.getActivity().runOnUiThread(OnlineActivity.getOverrideRunnable(playerCard.getActivity(), OnlineActivity.OverrideRunnable.TYPE_UPDATE));
    }

    public void alertBanned() {
        playerCard.getActivity().runOnUiThread(OnlineActivity.getOverrideRunnable(playerCard.getActivity(), OnlineActivity.OverrideRunnable.TYPE_BAN));
    }
}

/*
 * Fetches one page of a leaderboard for a TabLeaderboard on a background thread and hands the
 * entries back to the tab. Every outcome, including connection errors, update prompts and bans,
 * goes through doneLoading, so the tab always leaves its loading state.
 */
package com.game.drisk.multi;

import com.game.drisk.app.OnlineActivity;
import com.game.drisk.ui.tabs.LeaderboardEntry;
import com.game.drisk.ui.tabs.TabLeaderboard;

public class LoaderLeaderboard {
    private final TabLeaderboard mTab;

    protected ConnectionLeaderboard mLeaderboardConnection;

    private int mLeaderboardID;
    private int mLeaderboardPage;

    public LoaderLeaderboard(TabLeaderboard tab) {
        mTab = tab;
    }

    /**
     * A fresh connection is built for each request, since each one is started on a new thread.
     */
    protected void init() {
        mLeaderboardConnection = new ConnectionLeaderboard(
                Protocol.getServerIP(), Protocol.getStatePort(), this);
    }

    public void loadLeaderboard(int leaderboardID, int pageID) {
        init();
        // Id and page are stored before the thread starts, so the getters return this request's
        // values once it runs.
        mLeaderboardID = leaderboardID;
        mLeaderboardPage = pageID;
        new Thread(mLeaderboardConnection).start();
    }

    public int getLeaderboardID() {
        return mLeaderboardID;
    }

    public int getLeaderboardPage() {
        return mLeaderboardPage;
    }

    public void doneLoading(int playerRank, LeaderboardEntry[] entries, LeaderboardEntry local) {
        mTab.setEntries(playerRank, entries, local);
        mTab.doneLoading();
    }

    public void connectionError(Exception e) {
        // Empties the tab with rank 0 and no entries before the fail runnable is posted.
        doneLoading(0, null, null);
        mTab.getActivity().getHandler().post(
                mTab.getActivity().getFailRunnable());
    }

    public int getDriskID() {
        return mTab.getActivity().getAccount().getID();
    }

    public void promptUpdate(int version) {
        // As with errors, the tab is emptied first, and then the update override runs on the UI
        // thread.
        doneLoading(0, null, null);
        mTab.getActivity().runOnUiThread(
                OnlineActivity.getOverrideRunnable(mTab.getActivity(), OnlineActivity.OverrideRunnable.TYPE_UPDATE));
    }

    public void alertBanned() {
        doneLoading(0, null, null);
        mTab.getActivity().runOnUiThread(
                OnlineActivity.getOverrideRunnable(mTab.getActivity(), OnlineActivity.OverrideRunnable.TYPE_BAN));
    }
}

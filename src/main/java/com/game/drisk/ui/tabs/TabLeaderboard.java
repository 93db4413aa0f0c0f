/*
 * Displays a paged online leaderboard in a tab and caches every fetched page by leaderboard and
 * page number, along with a per-leaderboard total and a single entry for the signed-in account.
 * The button handlers and the chooser dialog change mLeaderboard and mPage and then call
 * loadLeaderboard. That method either serves the page from cache by calling doneLoading directly
 * or shows a blocking dialog and asks LoaderLeaderboard to fetch it. setEntries files the results
 * under whichever leaderboard and page are current when it runs. doneLoading then posts
 * mListUpdater to refill the list, footer and single row on the UI thread.
 */
package com.game.drisk.ui.tabs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.game.drisk.R;
import com.game.drisk.app.OnlineListActivity;
import com.game.drisk.multi.ConnectionLeaderboard;
import com.game.drisk.multi.LoaderLeaderboard;
import com.game.drisk.multi.Protocol;
import com.game.drisk.ui.PlayerCard;

public class TabLeaderboard extends TabContent {
    
    /**
     * Position in the leaderboard_labels array that is selected before the user picks one.
     */
    private static final int    DEFAULT_LEADERBOARD = 0;
    
    private final OnlineListActivity mActivity;
    private final LoaderLeaderboard  mLoader;
    
    /**
     * Maps leaderboard key to page number to that page's entries. Only setEntries fills it, and a
     * refresh overwrites the stored page.
     */
    private final SparseArray<SparseArray<LeaderboardEntry[]>> mCache;
    /**
     * Holds one entry per leaderboard for the account's own row. setEntries always stores a
     * non-null value here.
     */
    private final SparseArray<LeaderboardEntry>                mCacheSingles;
    /**
     * Total user count per leaderboard. SparseIntArray returns 0 for a missing key, so
     * getTotalPages yields 0 before the first load.
     */
    private final SparseIntArray                               mCacheTotal;
    
    // data persistent
    private int mLeaderboard = DEFAULT_LEADERBOARD;
    /**
     * Zero-based page index, shown one-based in the footer.
     */
    private int mPage        = 0;
    
    // widgets
    private final FrameLayout     mContentFrame;
    private LeaderboardAdapter    mAdapter;
    private final ListView        mListView;
    private final View            mFooterView;
    
    @SuppressWarnings("deprecation")
    public TabLeaderboard(final OnlineListActivity activity) {
        mActivity = activity;
        mContentFrame = new FrameLayout(mActivity);
        
        final LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.tab_leaderboard,mContentFrame);
                
        mLoader = new LoaderLeaderboard(this);
        
        mAdapter = new LeaderboardAdapter(mActivity,R.layout.leaderboard_entry);
        mListView = (ListView)mContentFrame.findViewById(R.id.leaderboardList);
        mListView.setAdapter(mAdapter);
        
        mFooterView = mContentFrame.findViewById(R.id.leaderboardListFooter);
                
        // start up our caches
        mCache = new SparseArray<SparseArray<LeaderboardEntry[]>>(2);
        // Only these two keys are created, and getCachedEntries dereferences
        // mCache.get(leaderboard) without a null check. The chooser position in mLeaderboard must
        // therefore equal one of these keys.
        mCache.put(Protocol.LEADERBOARD_RATING, new SparseArray<LeaderboardEntry[]>());
        mCache.put(Protocol.LEADERBOARD_WINS, new SparseArray<LeaderboardEntry[]>());
        mCacheSingles = new SparseArray<LeaderboardEntry>();
        mCacheTotal = new SparseIntArray();

    }
    
    public OnlineListActivity getActivity() { return mActivity; }
    
    // ~~~~~~~~~~~~~~~~~~~
    // Adapter, Listeners, etc connections
    // ~~~~~~~~~~~~~~~~~~~
    
    @Override
    public void fillView(FrameLayout content) {
        // These activity buttons have no use on this tab, so they are hidden each time the tab is
        // shown.
        mActivity.findViewById(R.id.deleteButton).setVisibility(View.GONE);
        mActivity.findViewById(R.id.listButton).setVisibility(View.GONE);
        
        // The inflated frame is reused on every fillView, so the old content is removed first and
        // the tab keeps its page and leaderboard between visits.
        content.removeAllViews();
        content.addView(mContentFrame);
        
        // load leaderboard.
        loadLeaderboard(true);
    }
    
    @Override
    public void launchRefresh(View view) {
        // Passes false so the cached page is skipped and the data is fetched again, which replaces
        // the stored page.
        loadLeaderboard(false);
    }

    @Override
    public void launchSelect(View view) {
        Log.v("drisk-f","launchSelect");
        // leaderboard player -- show player card
        final TextView textPlayerID = (TextView)view.findViewById(R.id.list_leaderboard_player_id);
        // Integer.parseInt throws NumberFormatException unless the row's id view holds a plain
        // integer.
        final int playerID = Integer.parseInt(textPlayerID.getText().toString());
        
        // show player card
        final PlayerCard pc = new PlayerCard(mActivity,playerID);
        pc.loadAndShow();
    }
    
    @Override
    public void launchButton(View view) {
        if (view.getId() == R.id.leaderboardButton) {
            showLeaderboardChooser();
        } else if (view.getId() == R.id.leaderboard_footer_prev) {
            // There is no bounds check here. updateFooter disables the prev image on page 0 and
            // the next image on the last page.
            --mPage;
            loadLeaderboard(true);
        } else if (view.getId() == R.id.leaderboard_footer_next) {
            ++mPage;
            loadLeaderboard(true);
        } else if (view.getId() == R.id.leaderboard_footer_first) {
            mPage = 0;
            loadLeaderboard(true);
        } else if (view.getId() == R.id.leaderboard_footer_last) {
            // With 3 pages this jumps to index 2. With a total of 0, max keeps the page at 0
            // instead of -1.
            mPage = Math.max(getTotalPages()-1, 0);
            loadLeaderboard(true);
        }
    }
    
    // ~~~~~~~~~~~~~~~~~~~
    // Leaderboard Chooser
    // ~~~~~~~~~~~~~~~~~~~
    
    private void showLeaderboardChooser() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setIcon(R.drawable.dialog_icon_drisk);
        builder.setTitle(R.string.multi_title_leaderboard);
        builder.setSingleChoiceItems(R.array.leaderboard_labels, mLeaderboard, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Choosing the current item only closes the dialog. A new choice resets to page 0
                // because page numbers are per leaderboard.
                if (which != mLeaderboard) {
                    mLeaderboard = which;
                    mPage = 0;
                    loadLeaderboard(true);
                }
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.dialog_cancel, null);
        
        final AlertDialog alert = builder.create();
        alert.show();
    }
    
    // ~~~~~~~~~~~~~~~~~~~
    // loadLeaderboard Launchers
    // ~~~~~~~~~~~~~~~~~~~
    
    @Override
    public void doneLoading() {
        // Runs on both the cache path and the network path, so it dismisses the loading dialog
        // even when none was shown.
        mActivity.clearDialog();
        
        // A null page means nothing was stored for the current leaderboard and page, so the list
        // is left as it was.
        if (getCachedEntries(mLeaderboard, mPage) != null) {
            // data is good -- update 
            mActivity.runOnUiThread(mListUpdater);
        }
    }
    
    /**
     * Stores the data under the current mLeaderboard and mPage rather than under the values used
     * for the request.
     */
    public void setEntries(final int total, final LeaderboardEntry[] lbEntries, final LeaderboardEntry single) {
        // save entries and total.
        mCache.get(mLeaderboard).put(mPage, lbEntries);
        mCacheTotal.put(mLeaderboard,total);
        
        // save single
        final LeaderboardEntry entry = (single != null)?single:
            new LeaderboardEntry(mLeaderboard,-1,Integer.MIN_VALUE,
                mActivity.getAccount().getID(),mActivity.getAccount().getUsername());
        // When the server sends no single entry, a placeholder is built from the account id and
        // username with -1 and Integer.MIN_VALUE. This keeps the cache check in loadLeaderboard
        // satisfied.
        mCacheSingles.put(mLeaderboard,entry);
    }
    
    private LeaderboardEntry[] getCachedEntries(final int leaderboard, final int page) {
        return mCache.get(leaderboard).get(page); 
    }
    
    private LeaderboardEntry getCachedSingle(final int leaderboard) {
        return mCacheSingles.get(leaderboard);
    }
    
    private int getCachedTotal(final int leaderboard) {
        return mCacheTotal.get(leaderboard);
    }
    
    /**
     * Reads the cached page again at run time, so it shows whatever is stored for the current
     * leaderboard and page.
     */
    private Runnable mListUpdater = new Runnable() {
        @Override
        public void run() {
            Log.v("drisk","loaded leaderboard ["+mLeaderboard+"] ("+
                getCachedEntries(mLeaderboard, mPage).length+") of "+
                getCachedTotal(mLeaderboard)+" @ "+mPage);
            // Clearing before addAll replaces the previous page instead of appending to it.
            mAdapter.clear();
            mAdapter.addAll(getCachedEntries(mLeaderboard, mPage));
            mAdapter.notifyDataSetChanged();
            updateFooter();
            updateSingle();
            // Scrolls back to the top so a new page does not open at the old scroll position.
            mListView.setSelection(0);
        }
    };
    
    private void loadLeaderboard(final boolean useCache) {
        // update header
        final TextView textTitle = (TextView)mContentFrame.findViewById(R.id.titleLeaderboardWhich);
        // The same index selects both the label and the cache key.
        final String leaderboardLabel = mActivity.getResources().getStringArray(R.array.leaderboard_labels)[mLeaderboard];
        textTitle.setText(" [ "+leaderboardLabel+" ]");
        
        if (useCache) {
            // try to get from cache
            final LeaderboardEntry[] cache = getCachedEntries(mLeaderboard,mPage);
            final LeaderboardEntry cacheSingle = getCachedSingle(mLeaderboard);
            // A page is served from cache only if both the page and the single entry exist.
            // Otherwise it is fetched.
            if (cache != null && cacheSingle != null) {
                doneLoading();
                return;
            }
        }
        
        // block and load from web
        mActivity.dialogDrisk(R.string.multi_loading_leaderboard);
        mLoader.loadLeaderboard(mLeaderboard,mPage);
    }
    
    private int getTotalPages() {
        // The float cast avoids integer division, so a partial last page counts. With 20 users per
        // page, a total of 45 gives ceil(2.25) = 3 pages.
        return (int) Math.ceil(((float)getCachedTotal(mLeaderboard))/ConnectionLeaderboard.USERS_PER_PAGE); 
    }
    
    private void updateFooter() {
        // only call after doneLoading()
        
        if (getCachedEntries(mLeaderboard, mPage) != null) {
            final boolean enablePrev = (mPage > 0);
            // For mPage 2 of 3 pages, 3 < 3 is false, so next is disabled.
            final boolean enableNext = ((mPage + 1) < getTotalPages());
            
            final TextView textPageNum = (TextView)mFooterView.findViewById(R.id.leaderboard_footer_page);
            textPageNum.setText("[ "+(mPage+1)+" / "+getTotalPages()+" ]");
            
            final ImageView imagePrev = (ImageView)mFooterView.findViewById(R.id.leaderboard_footer_prev);
            imagePrev.setEnabled(enablePrev);
            final ImageView imageNext = (ImageView)mFooterView.findViewById(R.id.leaderboard_footer_next);
            imageNext.setEnabled(enableNext);
        }
    }
    
    protected void updateSingle() {
        final LeaderboardEntry entry = getCachedSingle(mLeaderboard);
        
        final LinearLayout layoutSingle = (LinearLayout)mContentFrame.findViewById(R.id.leaderboard_single);
        // The single row becomes visible once data has loaded.
        layoutSingle.setVisibility(View.VISIBLE);
        
        LeaderboardAdapter.populate(layoutSingle,entry,true);
    }
}

/*
 * Draws a side tab with a coloured bar and a centred icon, both chosen by the view's layout ID,
 * and forwards list actions and lifecycle calls to a TabContent picked by that same ID. setParent
 * must run before any forwarding method because it builds the content; for IDs without a matching
 * content class tabContent stays null. Reload results come back through doneLoading. It uses the
 * enabled state of the activity's reload button to tell whether a user refresh was pending, then
 * lets the content repopulate and has the activity update its social counts.
 */
package com.game.drisk.ui.tabs;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.game.drisk.R;
import com.game.drisk.app.DipActivity;
import com.game.drisk.app.OnlineListActivity;
import com.game.drisk.db.DatabaseAdapter;
import com.game.drisk.db.DatabaseHelper;
import com.game.drisk.multi.GameState;

public class Tab extends TextView {
    /**
     * True while this tab is selected; read only by onDraw to pick the bar colour.
     */
    private boolean currentTab = false;
    private Paint paint;
    private Bitmap bitmap;
    private static final int COLOR_ON = 0xffaa0000;
    private static final int COLOR_OFF = 0xff888888;
    /**
     * Built once by setParent from the view ID; null for IDs with no matching content class.
     */
    private TabContent tabContent;
    private OnlineListActivity onlineListActivity;

    public Tab(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint();
        // getId already returns the XML id here because the super constructor applied attrs, so
        // the icon can be chosen during construction.
        loadBitmap();
    }

    public void setParent(OnlineListActivity activity) {
        onlineListActivity = activity;
        initTabContent();
    }

    public void setCurrent(boolean isCurrent) {
        currentTab = isCurrent;
    }

    /**
     * Disables the pressed reload view for the invites, messages and friends tabs so a second
     * refresh can't start before the first returns; doneLoading or the friends listener enables it
     * again. Other tabs pass the view on still enabled.
     */
    public void launchRefresh(View view) {
        int id = getId();

        if (id == R.id.tab_invites) {
            view.setEnabled(false);
        } else if (id == R.id.tab_messages) {
            view.setEnabled(false);
        } else if (id == R.id.tab_friends) {
            view.setEnabled(false);
        }
        tabContent.launchRefresh(view);
    }

    public void launchSelect(View view) {
        tabContent.launchSelect(view);
    }

    public void launchButton(View view) {
        tabContent.launchButton(view);
    }

    public void doneLoading(GameState[] games) {
        int id = getId();

        // A disabled reload button means a user refresh is pending, so the games are cached as the
        // invite list; with the button enabled they are treated as the games just deleted and
        // removed locally. A null result only re-enables the button and skips the content's
        // doneLoading.
        if (id == R.id.tab_invites) {
            View refresh = onlineListActivity.findViewById(R.id.reloadButton);
            if (games == null) {
                refresh.setEnabled(true);
            } else {
                if (!refresh.isEnabled()) {
                    refresh.setEnabled(true);
                    DatabaseAdapter.getInstance().cacheSyncGames(games, DatabaseHelper.LIST_TYPE_INVITE);
                } else {
                    ((TabInvites)tabContent).clearDeletes(games);
                }
                tabContent.doneLoading();
            }
        } else if (id == R.id.tab_messages) {
            // Same pending-refresh test as invites. With no refresh pending, a source ID of -1
            // means no thread is chosen yet, so the first returned game's ID becomes the thread
            // source; otherwise the games are cleared as deletes.
            View refresh = onlineListActivity.findViewById(R.id.reloadButton);
            TabMessages messages = (TabMessages)tabContent;
            if (games == null) {
                refresh.setEnabled(true);
                messages.textChanged();
            } else {
                if (!refresh.isEnabled()) {
                    refresh.setEnabled(true);
                } else if (messages.getThreadSourceID() == -1) {
                    messages.setThreadSourceID(games[0].getGameID());
                } else {
                    messages.clearDeletes(games);
                }
                tabContent.doneLoading();
            }
        }
        // after the cache is synced, so the counts include what was loaded
        onlineListActivity.doSocialCounts();
    }

    /**
     * Returns true when content filled the frame, false for a tab that has no content.
     */
    public boolean doTab(FrameLayout frame) {
        if (tabContent != null) {
            tabContent.fillView(frame);
            return true;
        } else {
            handleTabAction();
            return false;
        }
    }

    private void loadBitmap() {
        int id = getId();

        if (id == R.id.tab_invites) {
            bitmap = BitmapFactory.decodeResource(getResources(),
                    R.drawable.tab_invites);
        } else if (id == R.id.tab_messages) {
            bitmap = BitmapFactory.decodeResource(getResources(),
                    R.drawable.tab_messages);
        } else if (id == R.id.tab_tournaments) {
            bitmap = BitmapFactory.decodeResource(getResources(),
                    R.drawable.tab_tournaments);
        } else if (id == R.id.tab_friends) {
            bitmap = BitmapFactory.decodeResource(getResources(),
                    R.drawable.tab_friends);
        } else if (id == R.id.tab_profile) {
            bitmap = BitmapFactory.decodeResource(getResources(),
                    R.drawable.tab_stats);
        } else if (id == R.id.tab_leaderboards) {
            bitmap = BitmapFactory.decodeResource(getResources(),
                    R.drawable.tab_leaderboards);
        }
    }

    private void initTabContent() {
        int id = getId();
        if (id == R.id.tab_invites) {
            initTabInvites();
        } else if (id == R.id.tab_messages) {
            initTabMessages();
        } else if (id == R.id.tab_tournaments) {
            initTournamentTab();
        } else if (id == R.id.tab_profile) {
            initTabProfile();
        } else if (id == R.id.tab_friends) {
            initTabFriends();
        } else if (id == R.id.tab_leaderboards) {
            initTabLeaderboards();
        } else {
            tabContent = null;
        }
    }

    // Tabs without content have no action.
    private void handleTabAction() {
    }

    private void initTabInvites() {
        tabContent = new TabInvites(onlineListActivity);
    }

    private void initTabMessages() {
        tabContent = new TabMessages(onlineListActivity);
    }

    private void initTournamentTab() {
        tabContent = new TabTournament(onlineListActivity);
    }

    private void initTabProfile() {
        tabContent = new TabProfile(onlineListActivity);
    }

    private void initTabFriends() {
        tabContent = new TabFriends(onlineListActivity);
    }

    private void initTabLeaderboards() {
        tabContent = new TabLeaderboard(onlineListActivity);
    }

    @Override
    public void onDraw(Canvas c) {
        super.onDraw(c);
        // The bar's right edge is DipActivity.dip(12), and the bar is inset one pixel from the
        // top, left and bottom edges.
        int width = 12;

        paint.setColor((currentTab) ? COLOR_ON : COLOR_OFF);
        c.drawRect(1, 1, DipActivity.dip(width), this.getHeight() - 1, paint);

        if (bitmap != null) {
            // Centres the icon: on a 100-pixel-wide tab with a 40-pixel bitmap the left edge is
            // (100-40)/2 = 30.
            c.drawBitmap(bitmap, (getWidth() - bitmap.getWidth()) / 2,
                    (getHeight() - bitmap.getHeight()) / 2, null);
        }
    }

    /**
     * These forwarders require that setParent gave this tab content.
     */
    public boolean backKey() {
        return tabContent.backKey();
    }

    public void onResume() {
        tabContent.onResume();
    }

    public void onPause() {
        tabContent.onPause();
    }

    public void onSaveInstanceState(Bundle outState) {
        tabContent.onSaveInstanceState(outState);
    }

    public void onRestore(Bundle inState) {
        tabContent.onRestore(inState);
    }
}

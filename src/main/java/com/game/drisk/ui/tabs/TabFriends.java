/*
 * Shows the signed-in account's friendships in a list fed by a CursorLoader over the content
 * provider's friendship table. Row buttons and the new button become add, confirm, delete and
 * block requests sent through FriendshipUtils. The layout is inflated once into a private frame,
 * and fillView swaps that frame into the shared tab frame. Successful friendship changes end in
 * populateFriendsList, which restarts loader 6 so the adapter receives a fresh cursor;
 * onLoadFinished then shows either the list or the empty-status view.
 */
package com.game.drisk.ui.tabs;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.game.drisk.R;
import com.game.drisk.account.FriendshipUtils;
import com.game.drisk.app.OnlineActivity;
import com.game.drisk.app.OnlineListActivity;
import com.game.drisk.db.DatabaseContentProvider;
import com.game.drisk.multi.CursorAdapterEnabled;
import com.game.drisk.multi.Protocol;

public class TabFriends extends TabContent implements
        LoaderManager.LoaderCallbacks<Cursor> {
    private OnlineListActivity onlineListActivity;
    /**
     * Holds the inflated tab_friends layout so it survives being detached from the shared frame
     * between tab switches.
     */
    private FrameLayout contentFrame;
    /**
     * Null until the first populateFriends call; whether it exists decides between initLoader and
     * restartLoader.
     */
    private CursorAdapterEnabled adapter;

    public TabFriends(OnlineListActivity activity) {
        onlineListActivity = activity;
        contentFrame = new FrameLayout(onlineListActivity);

        init();
    }

    private void init() {
        LayoutInflater inflater = (LayoutInflater) onlineListActivity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        inflater.inflate(R.layout.tab_friends, contentFrame);
    }

    public OnlineListActivity getActivity() {
        return onlineListActivity;
    }

    @Override
    public void fillView(FrameLayout frame) {
        // The friends tab uses neither the delete button nor the list button of the shared
        // activity.
        onlineListActivity.findViewById(R.id.deleteButton).setVisibility(
                View.GONE);
        onlineListActivity.findViewById(R.id.listButton)
                .setVisibility(View.GONE);
        frame.removeAllViews();
        frame.addView(contentFrame);
        populateFriendsList();
    }

    public void populateFriendsList() {
        ListView friendsList = (ListView) onlineListActivity
                .findViewById(R.id.friendsList);
        // Refreshes the activity's social counts each time the list is requeried.
        onlineListActivity.doSocialCounts();

        friendsList.setDividerHeight(6);
        populateFriends(friendsList);
    }

    private void populateFriends(ListView friendsList) {
        Log.v("drisk-f", "populateFriends");
        // Loader 6 already exists once the adapter does, so restartLoader forces a new query
        // instead of redelivering the old cursor.
        if (adapter != null) {
            Log.v("drisk-f", "restartLoader");
            onlineListActivity.getSupportLoaderManager().restartLoader(6, null,
                    this);
        } else {
            // Binds userName and friendID to the row's name and ID views by position;
            // getFriendIdFromRow later parses the ID text back. The cursor starts null and arrives
            // through onLoadFinished.
            adapter = new CursorAdapterEnabled(onlineListActivity,
                    R.layout.friendship, null,
                    new String[] {
                            "userName",
                            "friendID" }, new int[] {
                            R.id.list_friendship_name, R.id.list_friendship_id },
                    0);
            adapter.setViewBinder(new ListFriendsBinder(this));
            friendsList.setAdapter(adapter);
            onlineListActivity.getSupportLoaderManager()
                    .initLoader(6, null, this);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        CursorLoader loader = null;
        if (id == 6) {
            // Loads rows whose sortOrder is zero or more, ordered by sortOrder and then by the
            // other party's name. When the row's userID is this account, friendName names the
            // other side; otherwise userName does. For account 17, a row with userID 17 sorts by
            // friendName.
            loader = new CursorLoader(onlineListActivity,
                    Uri.withAppendedPath(
                            DatabaseContentProvider.CONTENT_URI,
                            "friendship"),
                    new String[] { "*" },
                    "sortOrder>=0",
                    null,
                    "sortOrder ASC, "
                            + "CASE WHEN userID="
                            + getActivity().getAccount().getID()
                            + " THEN friendName ELSE userName END");
        }
        // Returns null for any loader ID other than 6.
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (loader.getId() == 6) {
            // An empty cursor hides the list and shows the friendsListStatus view instead.
            adapter.swapCursor(data);
            onlineListActivity.findViewById(R.id.friendsList).setVisibility(
                    adapter.getCount() == 0 ? View.GONE : View.VISIBLE);
            onlineListActivity.findViewById(R.id.friendsListStatus)
                    .setVisibility(
                            adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (loader.getId() == 6) {
            // Drops the adapter's cursor so it no longer refers to the one being reset.
            adapter.swapCursor(null);
        }
    }

    @Override
    public void doneLoading() {
        Log.v("drisk-f", "doneLoading");
        populateFriendsList();

    }

    @Override
    public void launchRefresh(final View view) {
        Log.v("drisk-f", "launchRefresh");
        // Each listener path re-enables the reload view that Tab.launchRefresh disabled; only
        // success requeries the list.
        onlineListActivity.dialogDrisk(R.string.multi_loading_friends);
        FriendshipUtils.reloadFriends(onlineListActivity,
                new FriendshipUtils.FrienshipRequestListener(onlineListActivity) {
                    @Override
                    public void onSuccess(int action) {
                        super.onSuccess(action);
                        TabFriends.this.doneLoading();
                        view.setEnabled(true);
                    }

                    @Override
                    public void onFail(int reason) {
                        super.onFail(reason);
                        view.setEnabled(true);
                    }

                    @Override
                    public void onFail(Exception e) {
                        super.onFail(e);
                        view.setEnabled(true);
                    }
                });
    }

    @Override
    public void launchSelect(View view) {
    }

    @Override
    public void launchButton(View view) {
        switch (view.getId()) {
        case R.id.friendDelete: {
            final int friend = getFriendIdFromRow(view);
            final String name = getFriendNameFromRow(view);
            Log.v("drisk-f", "deleteFriend " + friend);
            deleteFriend(friend, name);
            break;
        }
        case R.id.friendAdd: {
            final int friend = getFriendIdFromRow(view);
            final String name = getFriendNameFromRow(view);
            confirmFriend(friend, name);
            break;
        }
        case R.id.newButton: {
            // Prompts for a name and passes the entered text to addFriend when the dialog listener
            // fires.
            OnlineActivity.promptUser(onlineListActivity,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            TabFriends.this.addFriend(OnlineActivity.getUserInput());
                        }
                    }, null);
            break;
        }
        case R.id.friendBlock: {
            final int friend = getFriendIdFromRow(view);
            final String name = getFriendNameFromRow(view);
            Log.v("drisk-f", "blockFriend " + friend);
            blockFriend(friend, name);
            break;
        }
        }
    }

    private void addFriend(final String nameSearch) {
        Log.v("drisk-f", "addFriend " + nameSearch);
        // On success the toast uses the name the listener reports, not the search text. On failure
        // PROFILE_ERROR_EXISTING gets its own toast, and every other code is reported with the
        // by-name add code.
        FriendshipUtils.sendAddRequest(onlineListActivity, nameSearch,
                new FriendshipUtils.FrienshipRequestListener(onlineListActivity) {
                    @Override
                    public void onSuccess(int code) {
                        super.onSuccess(code);
                        FriendshipUtils.toastAction(TabFriends.this.getActivity(),
                                getFriendName(), Protocol.PROFILE_REQUEST_ADD_FRIEND_BY_ID);
                        TabFriends.this.populateFriendsList();
                    }

                    @Override
                    public void onFail(int code) {
                        if (code == Protocol.PROFILE_ERROR_EXISTING) {
                            FriendshipUtils.toastAction(TabFriends.this.getActivity(),
                                    nameSearch, Protocol.PROFILE_ERROR_EXISTING);
                        } else {
                            FriendshipUtils.toastAction(TabFriends.this.getActivity(),
                                    nameSearch, Protocol.PROFILE_REQUEST_ADD_FRIEND_BY_NAME);
                        }
                    }
                });
    }

    private void confirmFriend(final int friendID, final String friendName) {
        friendAction(friendID, friendName, R.string.friend_add, Protocol.PROFILE_REQUEST_ADD_FRIEND_BY_ID);
    }

    private void deleteFriend(final int friendID, final String friendName) {
        friendAction(friendID, friendName, R.string.friend_delete, Protocol.PROFILE_REQUEST_REMOVE_FRIEND);
    }

    private void blockFriend(final int friendID, final String friendName) {
        friendAction(friendID, friendName, R.string.friend_block, Protocol.PROFILE_REQUEST_BLOCK_FRIEND);
    }

    private void friendAction(final int friendID, final String friendName,
            int resource, final int requestMode) {
        // Formats the confirmation prompt from the given string resource with the friend's name.
        String prompt = getActivity().getResources().getString(resource,
                friendName);

        // Built before the dialog so the confirm click can hand it over; on success it toasts with
        // requestMode and requeries the list.
        final FriendshipUtils.FrienshipRequestListener listener = new FriendshipUtils.FrienshipRequestListener(
                getActivity()) {
            @Override
            public void onSuccess(int code) {
                super.onSuccess(code);
                FriendshipUtils.toastAction(TabFriends.this.getActivity(), friendName,
                        requestMode);

                TabFriends.this.populateFriendsList();
            }
        };
        // The request is sent only when the user confirms; dismissing the dialog sends nothing.
        OnlineActivity.showDriskConfirm(getActivity(), prompt,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        FriendshipUtils.sendFriendRequest(TabFriends.this.getActivity(),
                                requestMode, friendID, listener);
                    }
                });

    }

    private int getFriendIdFromRow(View view) {
        // Row buttons sit two levels below the RelativeLayout row, so the grandparent is taken; a
        // different nesting in the row layout would make this cast fail.
        RelativeLayout row = (RelativeLayout) view.getParent().getParent();
        TextView id = (TextView) row.findViewById(R.id.list_friendship_id);

        // Parses the ID text the adapter filled from friendID; non-numeric text throws
        // NumberFormatException.
        return Integer.parseInt(id.getText().toString());
    }

    private String getFriendNameFromRow(View view) {
        RelativeLayout row = (RelativeLayout) view.getParent().getParent();
        TextView id = (TextView) row.findViewById(R.id.list_friendship_name);

        return id.getText().toString();
    }
}

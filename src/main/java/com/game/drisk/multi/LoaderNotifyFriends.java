/*
 * Reuses LoaderProfile's callback shape so that a friend-list request can run on the turn
 * notification loader's already open connection. loadFriends sends and receives on the calling
 * thread, and the notification loader then gets either the sorted friendships or an error. Each
 * LoaderProfile callback that touches the activity is overridden, so the null activity passed to
 * super is not used.
 */
package com.game.drisk.multi;

import com.game.drisk.account.Friendship;
import com.game.drisk.account.FriendshipUtils;
import com.game.drisk.services.TurnNotificationLoader;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Loads the player's friendships over the turn notification connection
 */
public class LoaderNotifyFriends extends LoaderProfile {

    private final TurnNotificationLoader mTurnNotificationLoader;

    public LoaderNotifyFriends(TurnNotificationLoader tnl) {
        super(null);
        mTurnNotificationLoader = tnl;
    }

    /**
     * These streams come from the notification loader's connection rather than from a new socket.
     */
    public DataInputStream getDIS() {
        return mTurnNotificationLoader.getConnection().getDIS();
    }

    public DataOutputStream getDOS() {
        return mTurnNotificationLoader.getConnection().getDOS();
    }

    public void loadFriends() throws IOException {
        ProfileRequest req = new ProfileRequest(mTurnNotificationLoader.getDriskID(),
                Protocol.PROFILE_REQUEST_LIST_FRIENDS, "");
        ConnectionNotifyProfile connection = new ConnectionNotifyProfile(null, 0, this, req);
        // Send and receive run on the calling thread and block until the reply is read; any
        // IOException goes to the caller.
        connection.send();
        connection.receive();
    }

    @Override
    public void onFail(int errorID) {
        // The numeric error is wrapped in an Exception so it reaches the same error path as
        // connection failures.
        mTurnNotificationLoader.connectionError(
                new Exception("profile error " + errorID));
    }

    @Override
    public void onSuccess(ProfileRequest req) {
        Friendship[] friendships = FriendshipUtils.parseFriendships(req.getData());
        // Sort order is worked out relative to the user's own id.
        FriendshipUtils.calculateSortOrder(friendships, mTurnNotificationLoader.getDriskID());
        mTurnNotificationLoader.friendsLoaded(friendships);
    }

    @Override
    public void connectionError(Exception e) {
        mTurnNotificationLoader.connectionError(e);
    }

    @Override
    public void promptUpdate(int version) {
        mTurnNotificationLoader.promptUpdate(version);
    }

    @Override
    public void alertBanned() {
        mTurnNotificationLoader.alertBanned();
    }
}

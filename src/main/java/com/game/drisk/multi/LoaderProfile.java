/*
 * Sends a ProfileRequest to the UID port on a background thread and delivers the answer to an
 * optional ConnectionListener on the activity's UI thread. Because setConnectionListener and load
 * both return this, they can be chained. The listener is read inside each posted runnable, so it
 * may be set or changed until the result arrives, and a null listener drops the result.
 */
package com.game.drisk.multi;

import com.game.drisk.app.OnlineActivity;

public class LoaderProfile {
    private ConnectionProfile profileConnection;
    private final OnlineActivity onlineActivity;

    private ConnectionListener connectionListener;

    public LoaderProfile(OnlineActivity onlineActivity) {
        this.onlineActivity = onlineActivity;
    }

    public LoaderProfile setConnectionListener(ConnectionListener listener) {
        connectionListener = listener;
        return this;
    }

    public LoaderProfile load(ProfileRequest req) {
        profileConnection = new ConnectionProfile(Protocol.getServerIP(), Protocol.getUIDPort(), this, req);
        new Thread(profileConnection).start();
        return this;
    }

    public void onFail(final int errorID) {
        onlineActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (connectionListener != null)
                    connectionListener.onFail(errorID);
            }
        });
    }

    public void onSuccess(final ProfileRequest req) {
        onlineActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (connectionListener != null) {
                    // The response is stored before onSuccess so that the listener can read it
                    // there.
                    connectionListener.setResponse(req);
                    connectionListener.onSuccess(req.getRequestMode());
                }
            }
        });
    }

    public void connectionError(final Exception e) {
        onlineActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (connectionListener != null)
                    connectionListener.onFail(e);
            }
        });
    }

    public void promptUpdate(int version) {
        onlineActivity.runOnUiThread(OnlineActivity.getOverrideRunnable(onlineActivity, OnlineActivity.OverrideRunnable.TYPE_UPDATE));
        // After the update prompt, the listener also gets onFail with Protocol.TYPE_VERSION, so
        // the request still ends in a failure callback.
        onFail(Protocol.TYPE_VERSION);
    }

    public void alertBanned() {
        onlineActivity.runOnUiThread(OnlineActivity.getOverrideRunnable(onlineActivity, OnlineActivity.OverrideRunnable.TYPE_BAN));
        // In the same way, a ban ends the request in onFail with the banned status code.
        onFail(Protocol.USER_STATUS_BANNED);
    }
}

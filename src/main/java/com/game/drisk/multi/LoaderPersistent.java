/*
 * Keeps a long-lived ConnectionPersistent open to the persistent port for one game and user, and
 * restarts it when it drops. start() replaces any earlier socket, runs the connection on its own
 * thread, and launches a watchdog thread that checks every 20 seconds. When a check fails, the
 * watchdog calls start() again and exits, so one watchdog runs per connection. connection and
 * killed are volatile because the watchdog and other threads read them; kill() stops both threads.
 */
package com.game.drisk.multi;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import com.game.drisk.R;

import java.io.IOException;

public class LoaderPersistent {
    /**
     * In milliseconds; the watchdog sleeps four times this, 20000 ms, between checks.
     */
    private static final int PERSISTENT_CHECK_RETRY = 5000;

    private final Activity activity;
    private volatile ConnectionPersistent connection;

    private int gameID;
    private int userID;
    private int updated;

    private Runnable gameRunnable;
    private Runnable chatRunnable;

    private Thread connectionRetry;

    private boolean connectionRetried;

    private volatile boolean killed = false;

    public LoaderPersistent(Activity activity,
                            int game, int user,
                            Runnable gameRunnable,
                            Runnable chatRunnable) {
        this.activity = activity;
        gameID = game;
        userID = user;

        this.gameRunnable = gameRunnable;
        this.chatRunnable = chatRunnable;

        connectionRetried = false;
    }

    public Activity getActivity() {
        return activity;
    }

    public void start() {
        // Closing the old socket first means the previous connection cannot keep using it once the
        // new one starts.
        if (connection != null && connection.getSocket() != null) {
            try {
                connection.getSocket().close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        connection = new ConnectionPersistent(Protocol.getServerIP(),
                Protocol.PERSISTENT_PORT, this);
        connection.setParams(gameID, userID);
        new Thread(connection).start();

        connectionRetry = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!killed) {
                    try {
                        Thread.sleep(PERSISTENT_CHECK_RETRY * 4);
                        // killed is checked again after waking, because kill may have run during
                        // the sleep.
                        if (!killed) {
                            Log.v("drisk-m", "persistent check: " + isConnected());
                            if (!isConnected()) {
                                // Set before restarting so that connected() shows the reconnected
                                // toast; nothing sets it back to false afterward.
                                connectionRetried = true;
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(
                                                activity,
                                                R.string.multi_persistent_reconnecting,
                                                Toast.LENGTH_LONG).show();
                                    }
                                });
                                // the restarted connection runs its own check thread
                                start();
                                break;
                            }
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        break;
                    }
                }
            }
        });
        connectionRetry.start();
    }

    public boolean isConnected() {
        // The field is read into a local so that a concurrent kill() setting it to null cannot
        // cause a null dereference between the checks.
        ConnectionPersistent connection = this.connection;
        if (connection == null)
            return false;
        // While the watchdog is alive, any other thread is told the link is up; only the
        // watchdog's own call asks the connection.
        if (connectionRetry.isAlive() && Thread.currentThread() != connectionRetry)
            return true;
        return connection.isConnected();
    }

    public void setUpdated(int game, int updated) {
        // This also switches the game id, not just the update stamp.
        gameID = game;
        this.updated = updated;
    }

    public int getGameID() {
        return gameID;
    }

    public int getUpdated() {
        return updated;
    }

    public Runnable getGameRunnable() {
        return gameRunnable;
    }

    public Runnable getChatRunnable() {
        return chatRunnable;
    }

    public void connectionError(Exception e) {
        e.printStackTrace();
    }

    public void kill() {
        // The flag is set before the interrupt, so the woken watchdog leaves its loop at once
        // instead of waiting out up to 20 s of sleep.
        killed = true;
        if (connection != null) {
            connection.postKill();
            connection = null;
            connectionRetry.interrupt();
        }
    }

    public void connected() {
        // The toast appears only once a reconnect has happened.
        if (connectionRetried) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity, R.string.multi_persistent_connected, Toast.LENGTH_LONG).show();
                }
            });
        }
    }
}

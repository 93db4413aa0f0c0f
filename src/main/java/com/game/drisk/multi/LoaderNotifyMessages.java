/*
 * Checks for new chat messages over the turn notification loader's open connection by acting as a
 * PosterChat. checkMessages builds a load request and runs send and receive on the calling thread.
 * The count comes back through chatPosted to the notification loader, and connection errors,
 * update prompts and bans are forwarded there too.
 */
package com.game.drisk.multi;

import com.game.drisk.services.TurnNotificationLoader;
import com.game.drisk.ui.tabs.TabMessages;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class LoaderNotifyMessages extends PosterChat {

    private final TurnNotificationLoader loader;

    public LoaderNotifyMessages(TurnNotificationLoader loader) {
        super(null, -1);
        this.loader = loader;
    }

    public DataInputStream getDIS() {
        return loader.getConnection().getDIS();
    }

    public DataOutputStream getDOS() {
        return loader.getConnection().getDOS();
    }

    @Override
    public int getDriskID() {
        return loader.getDriskID();
    }

    public void checkMessages() throws IOException {
        ChatMessage chatMessage = new ChatMessage();
        // The request carries game id -1 and the user as source, and asks in load mode for
        // messages newer than TabMessages' last update time.
        chatMessage.setGameID(-1);
        chatMessage.setSourceID(loader.getDriskID());

        ConnectionNotifyMessages connection
                = new ConnectionNotifyMessages(null, 0, this);
        connection.setMessage(chatMessage);
        connection.setMode(ConnectionChat.MODE_LOAD);
        connection.setUpdated(TabMessages.getLastUpdated());

        // The connection is stored first, so chatPosted, which reads getConnection(), finds this
        // one.
        setConnection(connection);
        getConnection().send();
        getConnection().receive();
    }

    @Override
    public void chatPosted(int numMessages) {
        // Reports the count together with the source name on the connection's message.
        loader.messagesLoaded(numMessages, getConnection().getMessage().getSourceName());
    }

    @Override
    public void updateError(int error) {
    }

    @Override
    public void connectionError(Exception e) {
        loader.connectionError(e);
    }

    @Override
    public void promptUpdate(int version) {
        loader.promptUpdate(version);
    }

    @Override
    public void alertBanned() {
        loader.alertBanned();
    }
}

/*
 * Fetches notification data for a user over one list connection in a fixed chain: the user's own
 * games, then invites, then messages, then friends. Each step is started from the callback of the
 * previous one. Results are pushed into the receiver as they arrive, and handleNotifications runs
 * only after the friends list is in. A connection error is handed to the receiver, and no further
 * step is started.
 */
package com.game.drisk.services;

import com.game.drisk.account.Friendship;
import com.game.drisk.multi.ConnectionList;
import com.game.drisk.multi.GameStamp;
import com.game.drisk.multi.GameState;
import com.game.drisk.multi.LoaderList;
import com.game.drisk.multi.LoaderNotifyFriends;
import com.game.drisk.multi.LoaderNotifyMessages;
import com.game.drisk.multi.Protocol;

import java.io.IOException;
import java.util.ArrayList;

public class TurnNotificationLoader extends LoaderList {
	
	private TurnNotificationReceiver receiver;
	private LoaderNotifyMessages messageLoader;
	private LoaderNotifyFriends friendsLoader;
	/**
	 * Null until the first games reply arrives; its value tells gamesLoaded whether a reply holds
	 * the user's games or the invites.
	 */
	private GameState[] userGames = null;
	private ArrayList<GameStamp> inviteGameStamps;
	
	public TurnNotificationLoader(TurnNotificationReceiver receiver){
		super(null);
		this.receiver = receiver;
		this.messageLoader = new LoaderNotifyMessages(this);
		this.friendsLoader = new LoaderNotifyFriends(this);
	}
	
	public void setInviteStamps(ArrayList<GameStamp> inviteGameStamps){
		this.inviteGameStamps = inviteGameStamps;
	}
	
	public ConnectionList getConnection(){
		return listConnection;
	}
	
	@Override
	protected void init(){
		listConnection = new ConnectionList(Protocol.getServerIP(), Protocol.getNotificationPort(), this);
	}
	
	public void loadNotifications(int userID, ArrayList<GameStamp> playerGameStamps, ArrayList<GameStamp> inviteGameStamps, int delay){

		this.inviteGameStamps = inviteGameStamps;

		// init builds a fresh connection to the notification port, so the settings below apply to
		// it; the request then runs on a new thread.
		init();
		listConnection.setType(Protocol.TYPE_LIST_NOTIFICATION);
		listConnection.setUserID(userID);
		listConnection.setGameStamps(playerGameStamps);
		listConnection.setDelay(delay);
		new Thread(listConnection).start();
	}
	
	public void loadInvitesAfter() throws IOException{
		listConnection.setType(Protocol.TYPE_LIST_INVITES);
		listConnection.setGameStamps(inviteGameStamps);
		// Sends and receives on the calling thread, reusing the connection opened by
		// loadNotifications, so it must run after that.
		listConnection.send();
		listConnection.receive();
	}
	
	@Override
	public void gamesLoaded(GameState[] games){
		//If userGames is not yet filled, we are getting the state of our own games
		if(userGames == null){
			//Stash data to be sent after invites are loaded
			userGames = games;
			try {
				loadInvitesAfter();
			} catch (IOException e) {
				connectionError(e);
			}
		//else we are getting the state of invites
		} else {
			// Games are delivered only once invites are loaded, so the receiver gets both together
			// before messages are checked.
			receiver.setGames(userGames);
			receiver.setInvites(games);
			try {			
				messageLoader.checkMessages();
			} catch (IOException e) {
				connectionError(e);
			}
		}
	}
	
	public void messagesLoaded(int unreadMessages, String mostRecent){
		receiver.setMessages(unreadMessages, mostRecent);
		try {
			friendsLoader.loadFriends();
		} catch (IOException e) {
			connectionError(e);
		}
	}
	
	public void friendsLoaded(Friendship[] friends){
		receiver.setFriends(friends);
		receiver.handleNotifications();
	}
	
	@Override
	public void setNumUnfiltered(int count) { }
	
	@Override
	public int getDriskID(){ return receiver.getDriskID(); }
	
	@Override
	public void alertBanned(){ }
	
	@Override
	public void connectionError(Exception e){ receiver.connectionError(e); }
	
	@Override
	public void promptUpdate(int version){ receiver.promptUpdate(version); }
}

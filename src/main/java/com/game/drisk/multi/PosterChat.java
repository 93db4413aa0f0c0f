/*
 * Runs chat requests against the chat server and passes the results back to an Overlay. post and
 * load each build a new ConnectionChat, set its mode, message and timestamp, and start it on a new
 * thread. The connection then calls chatPosted, updateError, connectionError, promptUpdate or
 * alertBanned from that thread. These methods hand the work to the overlay's handler or to the
 * activity's UI thread. Only the connection from the latest request is kept.
 */
package com.game.drisk.multi;

import android.content.Context;

import com.game.drisk.app.OnlineActivity;
import com.game.drisk.ui.overlay.Overlay;

public class PosterChat {
	
	private int gameID;
	private Overlay overlay;
	
	private ConnectionChat chatConnection;
	
	public PosterChat(Overlay overlay, int gameID) {
		this.overlay = overlay;
		this.gameID = gameID;
	}
	
	public void post(ChatMessage message, int lastUpdated) {
		chatConnection = new ConnectionChat(Protocol.getServerIP(), Protocol.getChatPort(), this);
		chatConnection.setMode(ConnectionChat.MODE_POST);
		chatConnection.setMessage(message);
		chatConnection.setUpdated(lastUpdated);
		
		new Thread(chatConnection).start();
	}
	
	public void load(ChatMessage message, int lastUpdated) {
		chatConnection = new ConnectionChat(Protocol.getServerIP(), Protocol.getChatPort(), this);
		chatConnection.setMessage(message);
		chatConnection.setMode(ConnectionChat.MODE_LOAD);
		chatConnection.setUpdated(lastUpdated);
		
		new Thread(chatConnection).start();
	}
	
	public ConnectionChat getConnection() {
		return chatConnection;
	}
	
	public void setConnection(ConnectionChat connection) {
		this.chatConnection = connection;
	}
	
	public int getDriskID() {
		// The chat request is always made with ID 0 here. PosterMessage overrides this method.
		return 0;
	}
	
	public int getGameID() {
		return gameID;
	}
	
	public Context getContext() {
		return overlay.getContext();
	}
	
	public void chatPosted(int arg) {
		// When the overlay has no handler, the result is silently dropped.
		if(overlay.getHandler() != null) overlay.getHandler().post(overlay.getChatRunnable());
	}
	
	public void updateError(int code) {
		if(overlay.getHandler() != null) { 
			// The code is stored before the runnable is posted, so the runnable can read it.
			overlay.setChatError(code);
			overlay.getHandler().post(overlay.getChatErrorRunnable());
		}
	}
	
	public void connectionError(Exception e) {
		if(overlay.getHandler() != null) { 
			overlay.getHandler().post(overlay.getChatErrorRunnable());
			// The stack trace is printed only when a handler exists.
			e.printStackTrace();
		}
	}
	
	public void promptUpdate(int version) {
		overlay.getActivity().runOnUiThread(OnlineActivity.getOverrideRunnable(overlay.getActivity(), OnlineActivity.OverrideRunnable.TYPE_UPDATE));
	}
	
	public void alertBanned() {
		overlay.getActivity().runOnUiThread(OnlineActivity.getOverrideRunnable(overlay.getActivity(), OnlineActivity.OverrideRunnable.TYPE_BAN));
	}
	
}

/*
 * Reuses the PosterChat request flow for private messages shown in a TabMessages. It is built with
 * no overlay and a game ID of -1. It overrides each PosterChat method that would touch the
 * overlay, sending results to the tab's activity instead.
 */
package com.game.drisk.multi;

import android.content.Context;
import android.util.Log;

import com.game.drisk.app.OnlineActivity;
import com.game.drisk.ui.tabs.TabMessages;

public class PosterMessage extends PosterChat {

	private final TabMessages messagesTab;
	
	public PosterMessage(TabMessages messagesTab) {
		super(null, -1);
		
		this.messagesTab = messagesTab;
	}
	
	public Context getContext() {
		return messagesTab.getActivity();
	}
	
	public int getDriskID() {
		// Unlike the parent, which uses 0, requests carry the signed-in account's ID.
		return messagesTab.getActivity().getAccount().getID();
	}
	
	public void chatPosted(int updated) {
		
		Log.v("drisk-f","chatPosted ("+updated+")");
		GameState[] newGames;
		// Above 100, the value is wrapped in one GameState with ID -1. Otherwise an empty list is
		// passed, and the activity's games-loaded runnable runs in both cases.
		if(updated > 100) newGames = new GameState[]{new GameState(-1, updated)};
		else newGames = new GameState[]{};
		messagesTab.getActivity().setGames(newGames);
		messagesTab.getActivity().getHandler().post(messagesTab.getActivity().getGamesLoadedRunnable());
		
	}
	
	public void updateError(final int error) {
		// The error is handed to the tab on the UI thread, because this runs on the connection
		// thread.
		messagesTab.getActivity().runOnUiThread(new Runnable() {
			public void run() {
				messagesTab.messageError(error);
			}
		});
	}
	
	public void connectionError(Exception e) {
		// When the activity has no handler, the failure is dropped.
		if(messagesTab.getActivity().getHandler() != null) { 
			messagesTab.getActivity().getHandler().post(messagesTab.getActivity().getFailRunnable());
		}
	}
	
	public void promptUpdate(int version) {
		messagesTab.getActivity().runOnUiThread(OnlineActivity.getOverrideRunnable(messagesTab.getActivity(), OnlineActivity.OverrideRunnable.TYPE_UPDATE));
	}
	
	public void alertBanned() {
		messagesTab.getActivity().runOnUiThread(OnlineActivity.getOverrideRunnable(messagesTab.getActivity(), OnlineActivity.OverrideRunnable.TYPE_BAN));
	}
	
}

/*
 * Shows private (non-game) chat in one shared ListView that switches between two modes. viewType 0
 * is a conversation list with the newest message per pair of users (loader 3). viewType 1 is a
 * single thread with one other user (loader 4). Both modes query the "gamechat" table through
 * CursorLoaders, and onLoadFinished swaps the result into the matching adapter and flips the list,
 * input, send, new and list buttons between modes. Refreshes, sends and deletes go through poster
 * classes, and doneLoading rebuilds whichever mode is current. threadSourceID is shared by
 * sending, text edits and loader 4's query, and is -1 while a send is pending.
 */
package com.game.drisk.ui.tabs;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.game.drisk.R;
import com.game.drisk.SettingsManager;
import com.game.drisk.account.Friendship;
import com.game.drisk.account.FriendshipUtils;
import com.game.drisk.app.LobbyOnlineActivity;
import com.game.drisk.app.OnlineActivity;
import com.game.drisk.app.OnlineListActivity;
import com.game.drisk.db.DatabaseAdapter;
import com.game.drisk.db.DatabaseContentProvider;
import com.game.drisk.db.DatabaseHelper;
import com.game.drisk.multi.ChatMessage;
import com.game.drisk.multi.CursorAdapterEnabled;
import com.game.drisk.multi.GameState;
import com.game.drisk.multi.LoaderPersistent;
import com.game.drisk.multi.PosterDeleteMessages;
import com.game.drisk.multi.PosterMessage;
import com.game.drisk.multi.Protocol;

import java.util.ArrayList;
import java.util.Arrays;

public class TabMessages extends TabContent implements
		LoaderManager.LoaderCallbacks<Cursor> {

	private OnlineListActivity onlineListActivity;
	private FrameLayout contentFrame;
	private PosterMessage messagePoster;
	private ChatMessage chatMessage;
	
	private CursorAdapterEnabled adapterConversation;
	private CursorAdapterEnabled adapterMessages;
	
	/**
	 * Ids whose checkboxes are ticked: conversation source ids in mode 0, message _ids in mode 1.
	 * The list is cleared whenever either loader finishes.
	 */
	private ArrayList<Integer> deleteList;
	
	/**
	 * 0 means conversation list and 1 means open thread; it selects the save/restore fields, the
	 * back-key behaviour, the checkbox id view and the kind of deletion in clearDeletes.
	 */
	private int viewType;
	/**
	 * Set by doCompose so that a thread with a newly picked friend, which has no rows yet, is not
	 * bounced back to the conversation list in onLoadFinished.
	 */
	private boolean newMessage = false;
	
	/**
	 * Other user of the open thread; it is concatenated into loader 4's selection when that loader
	 * is created.
	 */
	private int threadSourceID;
	private String threadSourceName;
	/**
	 * Non-null only between an onResume that settings allow and the next onPause.
	 */
	private LoaderPersistent multiPersistent;
	
	public TabMessages(OnlineListActivity onlineListActivity) {
		this.onlineListActivity = onlineListActivity;
		contentFrame = new FrameLayout(this.onlineListActivity);
		
		deleteList = new ArrayList<Integer>();
		
		init();
	}
	/**
	 * Inflates the tab layout into contentFrame once; every edit of the input runs textChanged so
	 * the send button follows the draft.
	 */
	private void init() {
		((LayoutInflater)onlineListActivity.getSystemService
        	      (Context.LAYOUT_INFLATER_SERVICE))
        	      .inflate(R.layout.tab_messages, contentFrame);
		
		messagePoster = new PosterMessage(this);
		chatMessage = new ChatMessage();
		
		EditText messageInput = (EditText)contentFrame.findViewById(R.id.messageInput);
		messageInput.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Log.v("drisk-f","text change: "+s);
                textChanged();
            }
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {}
            public void afterTextChanged(Editable s) {}
        });
	}
	@Override
	public void onSaveInstanceState(Bundle b){
		b.putInt("viewType", viewType);
		// Only thread mode has a thread and a draft worth saving; conversation mode stores just
		// viewType.
		if(viewType == 1){
			b.putInt("threadSourceID", threadSourceID);
			b.putString("threadSourceName", threadSourceName);
			b.putString("messageInput", 
					getMessageInput().getText().toString());
		}
	}
	@Override
	public void onRestore(Bundle b){
		// Restore only reopens a thread, then puts the saved draft back with the cursor at its
		// end.
		if(b != null && b.getInt("viewType") == 1){
			populateMessageList(b.getInt("threadSourceID"), b.getString("threadSourceName"));
			getMessageInput().setText(b.getString("messageInput"));
			getMessageInput().setSelection(getMessageInput().getText().length());
		}
	}
	public OnlineListActivity getActivity(){
		return onlineListActivity;
	}
	
	public void setThreadSourceID(int sourceID){
		threadSourceID = sourceID;
	}
	public int getThreadSourceID(){
		return threadSourceID;
	}
	@Override
	public void fillView(FrameLayout frameLayout) {
		onlineListActivity.findViewById(R.id.deleteButton).setVisibility(View.VISIBLE);
		frameLayout.removeAllViews();
		frameLayout.addView(contentFrame);
		populateConversationList();
	}
	public void populateConversationList(){
		ListView conversationList = (ListView) onlineListActivity.findViewById(R.id.conversationList);
		
		// Delete starts disabled until a checkbox is ticked, and the list button (back to
		// conversations) is hidden in this mode.
		onlineListActivity.findViewById(R.id.deleteButton).setEnabled(false);
		onlineListActivity.findViewById(R.id.listButton).setVisibility(View.INVISIBLE);
		
		viewType = 0;
		updateMessagesCounter();
		onlineListActivity.doSocialCounts();
		
		// Conversation rows are spaced by 6 px, while thread mode sets 0 so messages sit flush.
		conversationList.setDividerHeight(6);
		populateConversations(conversationList);
	}
	private void populateConversations(ListView conversationList){
		// The first call builds the adapter with a null cursor and calls initLoader; later calls
		// use restartLoader so the query runs again instead of reusing the cached cursor.
		if (adapterConversation != null) {
			onlineListActivity.getSupportLoaderManager().restartLoader(3, null, this);
		}
		else {
			adapterConversation = new CursorAdapterEnabled(
					onlineListActivity, R.layout.messages_conversation, null,
				        new String[] {"sourceid",
				        		"sourceName",
				        		"targetid",
				        		"messageTime",
				        		"message"},
				        new int[] {R.id.list_conversation_source, 
				        		R.id.list_conversation_source_name,
			        			R.id.list_conversation_counter, 
			        			R.id.list_conversation_updated,
			        			R.id.list_conversation_message}, 0);
			
			adapterConversation.setViewBinder(new ListMessagesBinder(this));
			
			onlineListActivity.getSupportLoaderManager().initLoader(3, null, this);
		}
	}
		
	public void populateMessageList(int sourceID, String sourceName){
		Log.v("drisk-f","populate message list from: "+sourceID);
		
		ListView conversationList = (ListView) onlineListActivity.findViewById(R.id.conversationList);
		
		onlineListActivity.findViewById(R.id.deleteButton).setEnabled(false);
		onlineListActivity.findViewById(R.id.listButton).setVisibility(View.VISIBLE);
		
		// The draft is cleared only when switching to a different user, so reopening the same
		// thread keeps typed text.
		if(sourceID != threadSourceID)
			((EditText)onlineListActivity.findViewById(R.id.messageInput)).setText("");
		viewType = 1;
		threadSourceID = sourceID;
		threadSourceName = sourceName;
		
		// Messages are marked read before doSocialCounts so the refreshed counts already exclude
		// this thread.
		DatabaseAdapter.getInstance().markMessagesRead(threadSourceID);
		onlineListActivity.doSocialCounts();
		updateMessagesSource(sourceName);
		
		conversationList.setDividerHeight(0);
		populateMessages(conversationList);
	}
	
	private void populateMessages(ListView conversationList){
		if (adapterMessages != null) {
			onlineListActivity.getSupportLoaderManager().restartLoader(4, null, this);
		}
		else {
			// _id is bound to list_message_id, which handleCheckbox reads back to know which
			// message a ticked box belongs to.
			adapterMessages = new CursorAdapterEnabled(
					onlineListActivity, R.layout.messages_message, null,
				        new String[] {"_id",
				        		"sourceName",
				        		"messageTime"},
				        new int[] {R.id.list_message_id, 
				        		R.id.list_message_text,
			        			R.id.list_conversation_updated}, 0);
			
			adapterMessages.setViewBinder(new ListMessagesBinder(this));
			
			onlineListActivity.getSupportLoaderManager().initLoader(4, null, this);
		}
	}
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
		CursorLoader loader = null;
		switch(id){
		// gameid<0 selects private chat. sourceid+targetid is equal for both directions of a pair
		// (5→9 and 9→5 both give 14), so GROUP BY folds them together and HAVING keeps the newest
		// row.
		case 3:
			loader = new CursorLoader(onlineListActivity, 
					Uri.withAppendedPath(DatabaseContentProvider.CONTENT_URI, "gamechat"), 
					new String[]{"*, sourceid + targetid AS ident"},
	            	"gameid<0 " +
	            		"GROUP BY ident " +
	            		"HAVING messageTime=" +
	            		"MAX(messageTime)", 
	            		null, "messageTime DESC");
            break;
		case 4:
			// threadSourceID is read only when the loader is created, which is why every thread
			// change goes through restartLoader. Rows go oldest first so the transcript reads top
			// to bottom.
			loader = new CursorLoader(onlineListActivity, 
					Uri.withAppendedPath(DatabaseContentProvider.CONTENT_URI, "gamechat"), 
					new String[]{"*"},
					"gameid<0 AND ("+
						"sourceid="+threadSourceID+" OR "+
						"targetid="+threadSourceID+")",  
					null, "messageTime ASC");
			break;
		}
		return loader;
	}
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		switch(loader.getId()){
		case 3:
			// swapCursor rather than changeCursor, because the loader owns the cursor and closes
			// it itself.
			adapterConversation.swapCursor(cursor);
			
			ListView conversationList = (ListView)onlineListActivity.findViewById(R.id.conversationList);
			conversationList.setStackFromBottom(false);
			conversationList.setTranscriptMode( ListView.TRANSCRIPT_MODE_DISABLED );
			conversationList.setAdapter(adapterConversation);
			// With no conversations the list is hidden and the status view is shown instead.
			conversationList.setVisibility(adapterConversation.getCount() == 0 ? 
					View.GONE : View.VISIBLE);
			onlineListActivity.findViewById(R.id.conversationListStatus)
				.setVisibility(adapterConversation.getCount() == 0 ? 
					View.VISIBLE : View.GONE);
			onlineListActivity.findViewById(R.id.messageInput).setVisibility(View.GONE);
			onlineListActivity.findViewById(R.id.messageSend).setVisibility(View.GONE);
			onlineListActivity.findViewById(R.id.newButton).setVisibility(View.VISIBLE);
			
			// Rows are rebuilt, so any earlier ticked ids no longer match the display.
			deleteList.clear();
			break;
		case 4:
			adapterMessages.swapCursor(cursor);
			
			// An empty thread falls back to the conversation list unless it came from compose or a
			// send is pending (threadSourceID -1). For example, with newMessage false, id 9 and 0
			// rows, loader 3 is restarted.
			if(!newMessage && threadSourceID != -1 && adapterMessages.getCount() == 0){
				populateConversationList();
				newMessage = false;
				break;
			}
			
			conversationList = (ListView)onlineListActivity.findViewById(R.id.conversationList);
			// Stacking from the bottom with normal transcript mode keeps the newest message in
			// view and scrolls to new ones when the end is visible.
			conversationList.setStackFromBottom(true);
			conversationList.setTranscriptMode( ListView.TRANSCRIPT_MODE_NORMAL );
			conversationList.setAdapter(adapterMessages);
			conversationList.setVisibility(View.VISIBLE);
			onlineListActivity.findViewById(R.id.conversationListStatus).setVisibility(View.GONE);
			onlineListActivity.findViewById(R.id.messageInput).setVisibility(View.VISIBLE);
			onlineListActivity.findViewById(R.id.messageSend).setVisibility(View.VISIBLE);
			onlineListActivity.findViewById(R.id.newButton).setVisibility(View.INVISIBLE);
			
			deleteList.clear();
			newMessage = false;
			break;
		}
	}
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		switch(loader.getId()){
		case 3:
			// Drops the adapter's reference to the cursor the loader is about to close.
			adapterConversation.swapCursor(null);
			break;
		case 4:
			adapterMessages.swapCursor(null);
			break;
		}
	}
	@Override
	public void doneLoading() {
		if(viewType == 0){
			populateConversationList();
		}
		else{
			populateMessageList(threadSourceID, threadSourceName);
			// launchButton disables send at the start of a send, and only textChanged enables it
			// again, so a disabled button here means the draft was sent and can be cleared.
			if(!onlineListActivity.findViewById(R.id.messageSend).isEnabled())
				getMessageInput().setText("");
		}
	}
	@Override
	public void launchRefresh(View v){
		Log.v("drisk-f","launchRefresh");
		onlineListActivity.dialogDrisk(R.string.multi_loading_messages);
		chatMessage.setGameID(-1);
		chatMessage.setSourceID(getActivity().getAccount().getID());
		messagePoster.load(chatMessage, getLastUpdated());
	}
	@Override
	public void launchSelect(View v) {
		Log.v("drisk-f","launchSelect");
		// A row click arrives as the row's LinearLayout, from which the source id and name views
		// are read; checkbox clicks arrive as the CheckBox itself.
		if(v instanceof LinearLayout){
			TextView tv = (TextView)v.findViewById(R.id.list_conversation_source);
			int source = Integer.parseInt(tv.getText().toString());
			tv = (TextView)v.findViewById(R.id.list_conversation_source_name);
			populateMessageList(source, tv.getText().toString());
		}
		else if(v instanceof CheckBox){
			handleCheckbox((CheckBox)v);
		}
	}
	/**
	 * The id view is a sibling of the checkbox inside its RelativeLayout parent.
	 */
	private void handleCheckbox(CheckBox cb){
		int tvid;
		if(viewType == 0)
			tvid = R.id.list_conversation_source;
		else
			tvid = R.id.list_message_id;
		
		String idS = ((TextView)((RelativeLayout)cb.getParent())
				.findViewById(tvid)).getText().toString();
		int id = Integer.parseInt(idS);
		if(cb.isChecked()){
			if(!deleteList.contains(id)){
				deleteList.add(id);
			}
		}
		else{
			// The cast calls remove(Object); remove(int) would treat id 3 as an index and drop the
			// fourth element.
			deleteList.remove((Integer)id);
		}
		
		onlineListActivity.findViewById(R.id.deleteButton).setEnabled(deleteList.size() > 0);
	}
	@Override
	public void launchButton(View v){
		if(v.getId() == R.id.deleteButton){
			sendDeletes();
		}else if(v.getId() == R.id.listButton){
			populateConversationList();
		}else if(v.getId() == R.id.messageSend){
			// The disabled send button marks a send in flight, and doneLoading reads that state.
			v.setEnabled(false);
			onlineListActivity.dialogDrisk(R.string.multi_loading_messages);
			chatMessage.setGameID(-1);
			chatMessage.setSourceID(getActivity().getAccount().getID());
			chatMessage.setTargetID(threadSourceID);
			// no thread while sending: Tab.doneLoading takes the answer as a post and reopens the thread
			threadSourceID = -1;
			chatMessage.setSourceName(threadSourceName);
			chatMessage.setMessage(getMessageInput().getText().toString());
			Log.v("drisk-f","send message: "+chatMessage.toString());
			messagePoster.post(chatMessage, getLastUpdated());
		}else if(v.getId() == R.id.newButton){
			doCompose();
		}
	}
	/**
	 * The picker's result is used as a single friend, friends[0]. newMessage is set before
	 * populateMessageList so the empty thread survives onLoadFinished.
	 */
	private void doCompose(){
		FriendshipUtils.FriendSelectListener listener = new FriendshipUtils.FriendSelectListener(){
			@Override
			public void friendsSelected(Friendship[] friends) {
				int ourID = onlineListActivity.getAccount().getID();
				newMessage = true;
				populateMessageList(friends[0].getOtherID(ourID), 
						friends[0].getOtherName(ourID));
			}
		};
		
		FriendshipUtils.doFriendSelect(onlineListActivity, false, listener);
	}
	
	protected void textChanged() {
		// a send that failed keeps its thread
		if (threadSourceID == -1)
			threadSourceID = chatMessage.getTargetID();
		// Send is enabled only for non-empty input.
		onlineListActivity
			.findViewById(R.id.messageSend)
			.setEnabled(!getMessageInput().getText().toString().equals(""));
	}
	
	private EditText getMessageInput(){
		return ((EditText)onlineListActivity.findViewById(R.id.messageInput));
	}
	
	/**
	 * Counts read plus unread private messages against the protocol limit; for example, 12
	 * messages show "[ 12 / " followed by the limit.
	 */
	private void updateMessagesCounter(){
		TextView t = (TextView)onlineListActivity.findViewById(R.id.messageCounter);
		int count = DatabaseAdapter.getInstance().getCountMessage(DatabaseHelper.MESSAGE_READ);
		count += DatabaseAdapter.getInstance().getCountMessage(DatabaseHelper.MESSAGE_UNREAD);
		String text = "[ "+count+" / "+Protocol.CHAT_MAX_FRIEND_MESSAGES+" ]";
		t.setText(text);
	}
	/**
	 * Reuses the same counter view in thread mode to show the user's name and the message count
	 * for this thread only, as "[ name (3) ]".
	 */
	private void updateMessagesSource(String name){
		TextView t = (TextView)onlineListActivity.findViewById(R.id.messageCounter);
		int count = DatabaseAdapter.getInstance().getCountMessage(DatabaseHelper.MESSAGE_READ, threadSourceID);
		count += DatabaseAdapter.getInstance().getCountMessage(DatabaseHelper.MESSAGE_UNREAD, threadSourceID);
		String text = "[ "+name+" ("+count+") ]";
		t.setText(text);
	}
	/**
	 * In thread mode, back returns to the conversation list and consumes the key; otherwise it
	 * returns false so the caller handles it.
	 */
	@Override
	public boolean backKey() {
		boolean handled = true;
		if(viewType == 1){
			populateConversationList();
		}
		else
			handled = false;
		return handled;
	}
	/**
	 * Copies the boxed ids into an int[] and passes viewType along, since the ids mean
	 * conversations in mode 0 and messages in mode 1. An empty list returns without showing a
	 * dialog.
	 */
	private void sendDeletes(){
		if(deleteList.size() == 0)
			return;
		
		onlineListActivity.dialogDrisk(R.string.multi_loading_messages);
		
		int[] list = new int[deleteList.size()];
		for(int i=0;i<list.length;i++){
			list[i] = deleteList.get(i);
		}
		Log.v("drisk-f","delete messages: "+Arrays.toString(list));
		
		PosterDeleteMessages poster = new PosterDeleteMessages(onlineListActivity);
		poster.sendDeletes(list, viewType);
	}
	
	/**
	 * Applies the deletions locally using each returned state's getGameID as the id. It relies on
	 * viewType matching the mode used in sendDeletes.
	 */
	public void clearDeletes(GameState[] states){
		DatabaseAdapter db = DatabaseAdapter.getInstance();
		
		for(int i=0;i<states.length;i++){
			if(viewType == 0)
				db.deleteConversation(states[i].getGameID());
			else
				db.deleteMessage(states[i].getGameID());
		}
		
		deleteList.clear();
		onlineListActivity.findViewById(R.id.deleteButton).setEnabled(false);
	}
	protected void chatUpdated(){
		launchRefresh(null);
	}
	
	/**
	 * Uses the larger getChatSTime of unread and read messages as the "since" point for load and
	 * post; for example, 1200 and 1500 give 1500.
	 */
	public static int getLastUpdated(){
		int unreadTime = DatabaseAdapter.getInstance().getChatSTime(DatabaseHelper.MESSAGE_UNREAD);
		int readTime = DatabaseAdapter.getInstance().getChatSTime(DatabaseHelper.MESSAGE_READ);
		return unreadTime>readTime ? unreadTime : readTime;
	}
	@Override
	public void onResume(){
		doPersistent();
	}
	@Override
	public void onPause(){		
		// Kills the connection and nulls it so the next onResume builds a fresh one.
		if(multiPersistent != null){
			multiPersistent.kill();
			multiPersistent = null;
		}
	}
	/**
	 * Created once, or restarted if it has dropped; every callback refreshes the chat through
	 * chatUpdated.
	 */
	private void doPersistent(){
		if(!SettingsManager.usePersistent())
			return;
		if(multiPersistent == null){
			multiPersistent = new LoaderPersistent(onlineListActivity, -1, 
					getActivity().getAccount().getID(), null, new Runnable(){
				@Override
				public void run() {
					chatUpdated();
				}
			});
			multiPersistent.start();
		}
		else if(!multiPersistent.isConnected()){
			multiPersistent.start();
		}
	}
	/**
	 * Closes the loading dialog, shows the no-user alert and reruns textChanged, which restores
	 * threadSourceID from the message and re-enables send if the draft is still there.
	 */
	public void messageError(int err) {
		onlineListActivity.clearDialog();
		OnlineActivity.alertNoUser(onlineListActivity, null);
		textChanged();
	}
	public void launchLobby(int gameID){
		// Opens the lobby screen for the given game id.
		Intent intent = new Intent(onlineListActivity, LobbyOnlineActivity.class);
		intent.putExtra("com.game.drisk.LobbyGame", gameID);
		onlineListActivity.startActivity(intent);
	}
}

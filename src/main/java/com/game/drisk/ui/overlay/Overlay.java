/*
 * Drives a slide-out panel for online games and their lobby that shows the game's settings, one
 * row per player, a turn countdown and the game chat. A populate overload takes either a
 * GameActivity or a LobbyOnlineActivity. The first call binds that activity and sets up chat, and
 * later calls only refresh the players and reload the messages. A TurnTimer thread recomputes the
 * remaining time every half second, stores it in shared fields and posts timeLeftRunnable to the
 * view's handler, where updateTimeLeft applies it. Nothing is drawn until onResume sets
 * updateTimer. Chat text is parsed for a "/x " target prefix, sent or reloaded through PosterChat,
 * and listed by restarting loader 5 on the gamechat table.
 */
package com.game.drisk.ui.overlay;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.game.drisk.R;
import com.game.drisk.SettingsManager;
import com.game.drisk.app.DipActivity;
import com.game.drisk.app.GameActivity;
import com.game.drisk.app.LobbyOnlineActivity;
import com.game.drisk.app.MultiPSelect;
import com.game.drisk.db.DatabaseAdapter;
import com.game.drisk.db.DatabaseContentProvider;
import com.game.drisk.multi.ChatMessage;
import com.game.drisk.multi.GameState;
import com.game.drisk.multi.ListViewChat;
import com.game.drisk.multi.ListViewGame;
import com.game.drisk.multi.MultiUtil;
import com.game.drisk.multi.PosterChat;

/**
 * Serves as its own loader callback object, and only loader id 5, the chat query, is handled.
 */
public class Overlay extends FrameLayout implements LoaderManager.LoaderCallbacks<Cursor>{
	/**
	 * The style constants are row indexes into STYLES, so setStyle accepts only these two values.
	 */
	public static final int STYLE_DARK = 0;
	public static final int STYLE_LIGHT = 1;
	/**
	 * The urgent colour is used only when strictly fewer than TIME_LEFT_FLASH seconds remain.
	 */
	private static final int TIME_COLOR_URGENT = Color.BLACK, TIME_COLOR_NORMAL = Color.WHITE;

	/**
	 * Threshold in seconds: at or below it the countdown shows even while the panel is closed, and
	 * it blinks once below it.
	 */
	public static final int TIME_LEFT_FLASH = 60;
	
	/**
	 * Each row holds the middle, tile and fill drawables, read by loadStyle at column indexes 0, 1
	 * and 2.
	 */
	private static int[][] STYLES = {
		{R.drawable.overlay_middle_dark, R.drawable.overlay_tile_dark, R.drawable.overlay_fill_dark},
		{R.drawable.overlay_middle_light, R.drawable.overlay_tile_light, R.drawable.overlay_fill_light}
	};

	protected static final int ARROW_X = DipActivity.dip(8);

	protected static final Paint PAINT = new Paint();
	private Bitmap overlayMiddle, overlayTile, overlayFill, overlayArrowOpen, overlayArrowClose;
	private int style;

	private OverlaySlider slider;

	/* game activity contents */
	private int timeLeft;
	/**
	 * timeLeftText, together with timeLeft above it, is written on the TurnTimer thread and read
	 * by updateTimeLeft on the handler's thread.
	 */
	private String timeLeftText;
	/**
	 * drawTimeLeft is the blink phase toggled by the timer thread, and updateTimer gates all
	 * countdown drawing and is changed only by onResume and onPause.
	 */
	private boolean drawTimeLeft, updateTimer;
	/**
	 * Created on the first doInfoBar call that has a timestamp, and reused by later calls.
	 */
	private TurnTimer timer;
	private GameState gameState;

	/* chat */
	public final TextWatcher chatWatcher;
	/**
	 * Account id of the local player, stamped as the source of every outgoing or reloaded message.
	 */
	private int chatSource;
	private PosterChat chatPoster;
	private ChatMessage chatMessage;
	private boolean chatSendable;
	private TextView chatStatus;
	/**
	 * Index i holds the letter for player row i, so "/b " addresses player 2 and the row tagged
	 * "1".
	 */
	private char[] chatTargetColors = new char[]{'r', 'b', 'g', 'y', 'c', 'p'};
	private ListViewChat chatBinder;
	/**
	 * Stays null until the first chatPopulate, and that null check picks first-time setup over a
	 * loader restart.
	 */
	private SimpleCursorAdapter adapter;
	/**
	 * Set only by the first populate call, then used as the loader owner and as the CursorLoader
	 * context.
	 */
	private DipActivity activity;
	/**
	 * chatServerUpdated is the server's latest chat time, compared with the locally stored time to
	 * detect unread chat.
	 */
	private int chatError, chatServerUpdated;
	/**
	 * Posted from the timer thread and from doneSliding, so view updates run on the handler's
	 * thread.
	 */
	private Runnable timeLeftRunnable = new Runnable(){

		public void run() {
			updateTimeLeft();
		}
		
	};
	
	/**
	 * Returns null until populate has been called.
	 */
	public Activity getActivity() {
		return activity;
	}
	
	/**
	 * Both constructors build the same chat watcher and then run init.
	 */
	public Overlay(Context context, AttributeSet attrs){
		super(context, attrs);

		chatWatcher = new TextWatcher(){
			public void onTextChanged(CharSequence s, int start, int before, int count) {
        		chatEvaluate(s);
			}

			public void beforeTextChanged(CharSequence s, int start, int count,int after) {}
			public void afterTextChanged(Editable s) {}
			
		};
		
		init();
	}


	public Overlay(Context context){
		super(context);
		
		chatWatcher = new TextWatcher(){
			public void onTextChanged(CharSequence s, int start, int before, int count) {
        		chatEvaluate(s);
			}

			public void beforeTextChanged(CharSequence s, int start, int count,int after) {}
			public void afterTextChanged(Editable s) {}
			
		};
		
		init();
	}

	/**
	 * drawTimeLeft starts true so the first countdown tick is visible, and updateTimer starts
	 * false until onResume.
	 */
	private void init(){
		Log.v("drisk-o", "init()");
		setStyle(STYLE_DARK);
		slider = new OverlaySlider(this);
		drawTimeLeft = true;
		updateTimer = false;
        addView(slider);
        chatMessage = new ChatMessage();
	}

	public boolean isOpen(){
		// A panel whose visibility is GONE always counts as closed, whatever the slider's state.
		return getVisibility() == View.GONE ? false : slider.isOpen();
	}
	
	public void close(){
		slider.close();
	}
	
	/**
	 * Refreshes the countdown at once, clears the new-chat marker and hides the panel's contents
	 * while it is closed.
	 */
	public void doneSliding(){
		getHandler().post(getTimeLeftRunnable());
		slider.setChatNewVisible(false);
		

		// hide all elements when closed
    	ViewGroup contents = (ViewGroup)findViewById(R.id.overlayContents);
		// INVISIBLE rather than GONE keeps the contents laid out, so setMarginLeft can still move
		// them.
		contents.setVisibility(!slider.isOpen() ? View.INVISIBLE : View.VISIBLE);
	}

	public void setStyle(int style){
		this.style = style;
		loadStyle();
	}

	/**
	 * Bitmaps are decoded again on every style change, and the two arrow images are the same for
	 * both styles.
	 */
	private void loadStyle(){
		overlayMiddle = BitmapFactory.decodeResource(this.getResources(), STYLES[style][0]);
		overlayTile = BitmapFactory.decodeResource(this.getResources(), STYLES[style][1]);
		overlayFill = BitmapFactory.decodeResource(this.getResources(), STYLES[style][2]);

		overlayArrowOpen = BitmapFactory.decodeResource(this.getResources(), R.drawable.overlay_arrow_left);
		overlayArrowClose = BitmapFactory.decodeResource(this.getResources(), R.drawable.overlay_arrow_right);
	}

	protected Bitmap getOverlayMiddle(){
		return overlayMiddle;
	}

	protected Bitmap getOverlayTile(){
		return overlayTile;
	}

	protected Bitmap getOverlayFill(){
		return overlayFill;
	}

	public Bitmap getOverlayArrow(boolean close){
		return close ? overlayArrowClose : overlayArrowOpen;
	}

	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		// The open state is read before super.onLayout, then the slider's position and target are
		// both snapped to the matching end, so no slide is left pending after a relayout.
		boolean isOpen = slider.isOpen();
		
        super.onLayout(changed, left, top, right, bottom);
        
        slider.setSlidePos(isOpen ? slider.getSlideTargetOpen() : slider.getSlideTargetClose());
        slider.setSlideTarget(isOpen ? slider.getSlideTargetOpen() : slider.getSlideTargetClose());
        slider.updateButtonBounds();
    }

	/**
	 * Affects only the chat input field and the chat button.
	 */
	public void setEnabled(boolean enabled){
		findViewById(R.id.chatInput).setEnabled(enabled);
		findViewById(R.id.chatButton).setEnabled(enabled);
	}

	/**
	 * With no activity, or with the lobby, the panel is treated as landscape; otherwise the
	 * activity must be a GameActivity for the cast.
	 */
	public boolean isLandscape(){
    	return getActivity() == null || (getActivity() instanceof LobbyOnlineActivity) ? true 
    			: ((GameActivity)getActivity()).isLandscapeMode();		
	}
	
    /**
     * Puts the 36dp padding on the left in landscape and on the right in portrait, then places the
     * contents with their left edge at x while keeping their width.
     */
    public void setMarginLeft(int x){
		Log.v("drisk-o", "set marginLeft: " + x);
		
    	ViewGroup contents = (ViewGroup)findViewById(R.id.overlayContents);
    	if(contents != null){
        	boolean landscape = isLandscape();

    		contents.setPadding(DipActivity.dip(landscape ? 36 : 0), contents.getPaddingTop(), DipActivity.dip(!landscape ? 36 : 0), contents.getPaddingBottom());
        	contents.layout(x, contents.getTop(), x + contents.getWidth(), contents.getHeight());
    	}
    }

    /**
     * The first call binds the activity and initialises chat, and later calls only update the chat
     * binder's players and reload messages. A view tagged "0" to "n-1" must exist for each entry
     * of the multi map.
     */
    public void populate(GameActivity activity){
    	if(this.activity == null){
    		this.activity = activity;
    		
    		chatBinder = new ListViewChat(activity.getAccount().getID(), activity.getMultiMap(), activity.getPlayerNames());
    		chatInitialize(activity.getMultiGameID(), activity.getAccount().getID());
    	}else{
    		chatBinder.updatePlayers(activity.getMultiMap(), activity.getPlayerNames());
    		chatPopulate();
    	}
    	
    	gameState = activity.getGameState();

    	// The turn start time is passed only for a running game with a non-zero turn time, and -1
    	// otherwise stops and hides the countdown.
    	doInfoBar(activity.getMultiGameID(), !MultiUtil.isGameOver(activity.getMultiMap()) 
    			&& activity.getGameState().getTurnTime() != 0 ? activity.getGameState().getUpdated() : -1);
    	
    	for(int n = 0; n < activity.getMultiMap().length; n ++){
    	    MultiPSelect player = (MultiPSelect)findViewWithTag(Integer.toString(n));
    	    player.setOverlay(this);
	    	player.overlayPlayers(activity);
    	}
    	
    	// Stored before populated runs, because hasNewChat compares against this value.
    	chatServerUpdated = activity.getChatServerUpdated();
    	populated(activity.getMultiGameID());
    }

    /**
     * Lobby variant: it always passes -1 to doInfoBar, so no countdown runs in the lobby.
     */
    public void populate(LobbyOnlineActivity activity, GameState gameState){
    	if(this.activity == null){
    		this.activity = activity;
    		
    		chatBinder = new ListViewChat(activity.getAccount().getID(), activity.getPlayers(), activity.getPlayerNames());
    		chatInitialize(gameState.getGameID(), activity.getAccount().getID());
    	}else{
    		chatBinder.updatePlayers(activity.getPlayers(), activity.getPlayerNames());
    		chatPopulate();
    	}

    	this.gameState = gameState;
    	
    	doInfoBar(gameState.getGameID(), -1);
    	
    	for(int n = 0; n < gameState.getPlayers().length; n ++){
    	    MultiPSelect playerRow = (MultiPSelect)findViewWithTag(Integer.toString(n));
    	    playerRow.setOverlay(this);
    	    playerRow.setLobby(activity, gameState.getCreatorID());
    	    playerRow.overlayPlayers(gameState);
    	}
    	
    	chatServerUpdated = gameState.getChatServerUpdated();
    	populated(gameState.getGameID());
    }
    
    /**
     * Shows and focuses the panel, and if the server has chat newer than the local copy, starts a
     * load and marks new chat while the panel is closed.
     */
    private void populated(int gameID){
       	setVisibility(View.VISIBLE);
	    requestFocus();
	    
    	// show chat status
	    if(hasNewChat(gameID, chatServerUpdated)){
	    	// With false, launchChat always takes its load branch, even if the input holds text.
	    	launchChat(false);
	    	if(!isOpen()) showNewChat();
	    }
    }
    
    public void showNewChat(){
   		slider.setChatNewVisible(true);    	
    }

    @SuppressWarnings("static-access")
	public void doInfoBar(int gameID, int gameUpdated){
	    Resources res = getResources();
		TextView tv = (TextView)findViewById(R.id.overlay_gameID);
	    String string = res.getString(R.string.multi_game_id);
	    string = String.format(string, gameID);
	    tv.setText(string);

	    tv = (TextView)findViewById(R.id.overlay_deploymentMethod);
	    string = res.getString(R.string.deployment_method_display, getDeploymentLabel(res, SettingsManager.multiDeploymentMethod()));
	    tv.setText(string);

	    tv = (TextView)findViewById(R.id.overlay_turnTime);
	    string = res.getString(R.string.turn_time_display);
	    string = String.format(string, resGetArrayLabel(res, R.array.turn_values, R.array.turn_labels, Integer.toString(SettingsManager.multiTurnTime())));
	    tv.setText(string);

	    
	    
	    tv = (TextView)findViewById(R.id.overlay_timeLeft);
	    if(gameUpdated == -1){
	    	if(timer != null) timer.kill();
	    	tv.setVisibility(View.GONE);
	    }else{
	    	// Resets the blink phase so the new countdown starts visible.
	    	drawTimeLeft = true;
	    	string = res.getString(R.string.turn_timer_display);
	    	if(timer == null){
	    		timer = new TurnTimer(gameUpdated, string); 
	    		new Thread(timer).start();
	    	}else{
	    		timer.set(gameUpdated, string); // reuse the existing timer
	    	}

		    tv.setVisibility(View.VISIBLE);
	    }
    }

    /**
     * Looks up query in the values array and returns the label at the same index. For example, if
     * query is the third value, the third label is returned; a value that is not in the array is
     * returned as it is.
     */
    private static String resGetArrayLabel(Resources res, int values, int labels, String query){
	    String[] vals = res.getStringArray(values), labs = res.getStringArray(labels);
	    int  index = MultiUtil.linearSearch(vals, query);
	    return index != -1 ? labs[index] : query;
    }
    
    /**
     * Splits the packed method into its ownership and placement parts, labels each through its own
     * value and label arrays, and joins them with a format string.
     */
    private static String getDeploymentLabel(Resources res, int method){
		String own = Integer.toString(SettingsManager.deploymentSplitOwn(method));
    	own = resGetArrayLabel(res, R.array.deployment_own_values, R.array.deployment_own_labels, own);
		
		String place = Integer.toString(SettingsManager.deploymentSplitPlace(method));
    	place = resGetArrayLabel(res, R.array.deployment_place_values, R.array.deployment_place_labels, place);
    	
    	return res.getString(R.string.deployment_method_combined, own, place);
    }

	/**
	 * Runs on the timer thread; at the 500 ms sleep the text spends half a second on and half a
	 * second off.
	 */
	private void flashTimeLeft(){
		drawTimeLeft = !drawTimeLeft;
	}

	private void setTimeLeftText(String text){
		timeLeftText = text;
	}

	private void setTimeLeft(int left){
		timeLeft = left;
	}

    @SuppressWarnings("static-access")
	private void updateTimeLeft(){
		slider.setTimeWarningVisible(false);
		
		if(gameState.getTurnTime() != 0 && updateTimer && (isOpen() || timeLeft <= TIME_LEFT_FLASH)){
	    	TextView tv = (TextView)findViewById(R.id.overlay_timeLeft);
			tv.setText(timeLeftText);
			tv.setVisibility(!drawTimeLeft ? View.INVISIBLE : View.VISIBLE);
		    // At exactly 60 seconds the text blinks but still uses the normal colour, because this
		    // test is strict and the flash test is not.
		    tv.setTextColor(timeLeft < TIME_LEFT_FLASH ? TIME_COLOR_URGENT : TIME_COLOR_NORMAL);

			// While closed, the slider's warning icon follows the same blink phase as the text.
			if(timeLeft <= TIME_LEFT_FLASH && !isOpen()){
				slider.setTimeWarningVisible(drawTimeLeft);
			}
	    }
	}

	public Runnable getTimeLeftRunnable(){
		return timeLeftRunnable;
	}

	/**
	 * Polls the remaining time until kill is called and publishes it through the Overlay's fields
	 * and handler.
	 */
	private class TurnTimer implements Runnable {
		/**
		 * Volatile because kill runs on another thread while run keeps reading this flag.
		 */
		private volatile boolean updating;
		/**
		 * Turn start time, in the units of MultiUtil.now(), which getFormatted treats as seconds.
		 */
		private int updated;
		private String text;
		
		public TurnTimer(int updated, String text){
			set(updated, text);
		}
		
		public void set(int updated, String text){
			this.updated = updated;
			this.text = text;
		}

		/**
		 * Each pass publishes the value read on the previous pass, then reads a fresh value and
		 * uses it to decide the blink.
		 */
		public void run(){
	    	updating = true;
	    	int time = getTimeLeft();
	    	while(updating){
	    		setTimeLeftText(getFormatted(time));
	    		setTimeLeft(time);
	    		time = getTimeLeft();
	    		if(time < TIME_LEFT_FLASH) flashTimeLeft();
	    		
	    		// With no handler, for example while detached, the pass is skipped but the loop
	    		// keeps running.
	    		if(getHandler() != null) getHandler().post(getTimeLeftRunnable());
	    		
	    		// An interrupt is only printed and does not end the loop.
	    		try{Thread.sleep(500);}
	    		catch(InterruptedException e){e.printStackTrace();}
	    	}
		}

		/**
		 * For example, 3725 gives 1 hour, 2 minutes and 5 seconds, which is "1:02:05", and 125
		 * gives "02:05" because zero hours adds nothing.
		 */
		private String getFormatted(int timeLeft){
			int hours = timeLeft / 3600,
				minutes = (timeLeft % 3600) / 60,
				seconds = timeLeft % 60;

			// The joined time is placed into the format string taken from
			// R.string.turn_timer_display.
			String time = "" + doHours(hours) + doMinutes(minutes) + doSeconds(seconds);
			return String.format(text, time);
		}

		private String doHours(int hours){
			return hours == 0 ? "" : hours + ":";
		}

		private String doMinutes(int minutes){
			String val = "";
			if(minutes < 10) val += "0";
			return val + minutes + ":";
		}

		private String doSeconds(int seconds){
			return "" + (seconds < 10 ? "0" : "") + seconds;
		}

		public int getTimeLeft(){
			// End of turn minus now, clamped so a turn that has run out reads 0 instead of a
			// negative value.
			int time = (updated + SettingsManager.multiTurnTime()) - MultiUtil.now();
			return time < 0 ? 0 : time;
		}
		
		/**
		 * The loop ends at its next check, after the current sleep at most.
		 */
		public void kill(){
			this.updating = false;
		}
	}
	
	public void destroy(){
		// Only the timer thread is stopped here.
		if(timer != null) timer.kill();
	}


	/**
	 * True when the locally stored chat time for the game is older than the server's.
	 */
	public boolean hasNewChat(int gameID, int serverUpdated){
    	Log.v("drisk-o", "has new chat: " + DatabaseAdapter.getInstance().getChatSTime(gameID) + " < " + serverUpdated);
    	return DatabaseAdapter.getInstance().getChatSTime(gameID) < serverUpdated;		
	}
    
    public void registerChatWatcher(){
		EditText et = (EditText)findViewById(R.id.chatInput);
		et.addTextChangedListener(chatWatcher);
		// Evaluates the text already present, so the button matches existing input before any
		// edit.
		chatEvaluate(et.getText());
		
		/* handle back button */
		et.setOnKeyListener(new View.OnKeyListener(){
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean handled = false;
				if(keyCode == KeyEvent.KEYCODE_BACK){
					if(isOpen()) {
						close();
						handled = true;
					}
				}
				return handled;
			}
			
		});
    }

    /**
     * Text is sendable when it is non-empty, and its target is valid when it is plain (target 0)
     * or longer than 3 characters with a resolved player. For example, "/r " alone is not valid,
     * but "/r hi" is if the first player row is targetable.
     */
    private void chatEvaluate(CharSequence text){
		Log.v("drisk-o", "evaluate: " + text);
		int target = getChatTarget(text);
		setChatSendable(text.length() > 0, target == 0 || (text.length() > 3 && target != -1));
    }
    
    /**
     * An empty field shows the reload icon and always enables the button; text shows the send icon
     * and enables it only for a valid target.
     */
    public void setChatSendable(boolean sendable, boolean validTarget){
    	chatSendable = sendable;
    	
    	ImageButton chatButton = (ImageButton)findViewById(R.id.chatButton);
    	chatButton.setImageResource(sendable ? R.drawable.b_chat_send : R.drawable.b_chat_reload);
    	chatButton.setEnabled(!sendable ? true : validTarget);
    	chatButton.invalidate();
    }

    /**
     * Returns -1 for empty text, 0 for text not starting with '/', and otherwise a 1-based player
     * id when the text starts "/x " and x resolves to a targetable row, or -1 if it does not.
     */
    private int getChatTarget(CharSequence message){
    	int target = -1;
    	if(message.length() != 0){
    		if(message.charAt(0) == '/'){
		    	if(message.length() >= 3 && message.charAt(2) == ' '){
		    		try{
						// A digit from 1 to 6 names the player directly, so "/3 hi" points at the
						// row tagged "2".
						target = Integer.parseInt(String.valueOf(message.charAt(1)));
						if(target < 1 || target > 6) throw new NumberFormatException();
						if(!isPlayerTarget(target)) target = -1;
		    		}catch(NumberFormatException e){
		    			// Any other character, including an out-of-range digit, is looked up among
		    			// the colour letters. "/b hi" gives index 1 and then player 2, while a
		    			// letter not in the list gives 0 and checks tag "-1".
		    			target = MultiUtil.linearSearch(chatTargetColors, message.charAt(1)) + 1;
		    			if(!isPlayerTarget(target)) target = -1;
		    		}
		    	}
    		}else{
    			target = 0;
    		}
    	}
    	return target;
    }
    
    /**
     * Converts the 1-based id to the 0-based row tag, and the row must report player state 3 to be
     * targeted.
     */
    private boolean isPlayerTarget(int targetID){
    	MultiPSelect player = (MultiPSelect)findViewWithTag(Integer.toString(targetID - 1));
		return player != null && player.getPlayerState() == 3;
    }
    
    /**
     * playerID is 0-based, and nothing happens while the input is disabled or the row is not
     * targetable. Choosing the player who is already targeted removes the prefix, so "/r hi" for
     * player 0 becomes "hi", while player 1 gives "/b hi".
     */
    public void setChatTarget(int playerID){
		EditText et = (EditText)findViewById(R.id.chatInput);
    	if(et.isEnabled()){
    		String message = et.getText().toString();
    		
	    	if(isPlayerTarget(playerID + 1)){
	    		int currentTarget = getChatTarget(message);
	    		if(currentTarget > 0){
	    			message = message.substring(3);
	    		}else{
	    			// Keeps room for the 3-character prefix within 140 characters: a 139-character
	    			// message has diff 1 and is cut to 137.
	    			if(message.length() >= 137){
	    				int diff = 140 - message.length();
	    				message = message.substring(0, message.length() - 3 + diff);
	    			}
	    		}
	    		if(currentTarget != playerID + 1) message = "/" + chatTargetColors[playerID] + " " + message;
	    		
	    		et.setText(message);
	    		et.setSelection(message.length());
	    	}
    	}
    }
    

    /**
     * The button stays disabled until onLoadFinished or chatError turns it back on. With sendable
     * text and alterText the message is sent and the input is locked until chatPosted; otherwise
     * messages newer than the local chat time are loaded.
     */
    public void launchChat(boolean alterText){
    	findViewById(R.id.chatButton).setEnabled(false);
    	EditText et = (EditText)findViewById(R.id.chatInput);
    	if(chatSendable && alterText){
        	// A disabled input means a send is already in progress, so a second send is not
        	// started.
        	if(!et.isEnabled()) return;

			et.setEnabled(false);
			processChatInput(et.getText().toString());
        	chatPoster.post(chatMessage, DatabaseAdapter.getInstance().getChatSTime(chatPoster.getGameID()));
    	}else{
    		chatMessage.setSourceID(chatSource);
    		chatPoster.load(chatMessage, DatabaseAdapter.getInstance().getChatSTime(chatPoster.getGameID()));
    	}
    	
    	chatStatus.setBackgroundResource(R.anim.chat_loading);
		((ListView)findViewById(R.id.chatMessages)).removeFooterView(chatStatus);
		((ListView)findViewById(R.id.chatMessages)).addFooterView(chatStatus);
		chatStatus.setText("");
		AnimationDrawable chatLoading = (AnimationDrawable)chatStatus.getBackground();
		chatLoading.start();
		findViewById(R.id.chatMessages).postInvalidate();
    }

    /**
     * The text must be non-empty because its first character is read. A targeted message loses its
     * 3-character prefix, and its target is the binder's player id for the slot, made positive.
     * The result is always true.
     */
    private boolean processChatInput(String text){
    	boolean sendable = true;
    	chatMessage.setSourceID(chatSource);
    	if(text.charAt(0)	== '/'){
    		int target = getChatTarget(text);
    		chatMessage.setTargetID(Math.abs(chatBinder.getPlayerID(target)));
    		chatMessage.setMessage(text.substring(3));
    	}else{
    		chatMessage.setTargetID(0);
    		chatMessage.setMessage(text);
    	}
    	return sendable;
    }

    /**
     * The game id is set before PosterChat is created and the loader is started, because
     * onCreateLoader filters by chatMessage.getGameID().
     */
    private void chatInitialize(int gameID, int accountID){
    	setChatSendable(false, true);
    	registerChatWatcher();
    	chatMessage.setGameID(gameID);
		chatSource = accountID;
		chatPoster = new PosterChat(this, gameID);
		chatPopulate();
    }

    /**
     * The input is cleared only if it was locked by a send, and the list is reloaded either way.
     */
    public void chatPosted(){
		EditText et = (EditText)findViewById(R.id.chatInput);
		if(!et.isEnabled()){
			et.setText("");
			et.setEnabled(true);
		}
		chatPopulate();
    }

    /**
     * The first call builds the status footer and an adapter that maps the sourceid, messageTime
     * and message columns to the row views, then starts loader 5. Later calls restart the loader
     * so the query runs again.
     */
    public void chatPopulate(){
		if(adapter != null){
	        activity.getSupportLoaderManager().restartLoader(5, null, Overlay.this);
		}else{
	        ListView chat = (ListView)findViewById(R.id.chatMessages);
	        chatStatus = new TextView(chat.getContext());
	        chatStatus.setTextAppearance(chat.getContext(), R.style.chat_status_font);
	        chatStatus.setGravity(Gravity.CENTER);
	        // The footer is added before setAdapter and removed afterwards, which lets the list
	        // accept footer views later on older Android versions that need that order.
	        chat.addFooterView(chatStatus);

	        String[] from = new String[]{"sourceid", 
	    			"messageTime", 
	    			"message",
	    	};
	    	
	    	int[] to = new int[]{R.id.chat_source, 
	    			R.id.chat_time,
	    			R.id.chat_message
	    	};

	        adapter = new SimpleCursorAdapter(activity, R.layout.chat_message, null, from, to, 0);
	    	adapter.setViewBinder(chatBinder);
	        chat.setAdapter(adapter);
	        activity.getSupportLoaderManager().initLoader(5, null, this);

	    	chat.removeFooterView(chatStatus);
	    	chat.postInvalidate();
		}
    }

 // callbacks handle onLoad/onRestart
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Selects every column of the gamechat rows for this game in _id order, and any other
		// loader id gets null.
		CursorLoader cursorLoader = null;
		if(id == 5){
			cursorLoader = new CursorLoader(activity, Uri.withAppendedPath(DatabaseContentProvider.CONTENT_URI, "gamechat"), new String[]{"*"}, "gameid=" + chatMessage.getGameID(), null, "_id ASC");
		}
		return cursorLoader;
	}

	/**
	 * Shows the new rows, stops the loading indicator, removes the footer and re-enables the chat
	 * button.
	 */
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
    	if(loader.getId() == 5){
    		adapter.swapCursor(cursor);
    		chatStatus.clearAnimation();
    		chatStatus.setBackgroundDrawable(null);
    		((ListView)findViewById(R.id.chatMessages)).removeFooterView(chatStatus);
    		findViewById(R.id.chatButton).setEnabled(true);
    	}
	}

	/**
	 * Drops the adapter's cursor when the loader resets.
	 */
	public void onLoaderReset(Loader<Cursor> loader) {
    	if(loader.getId() == 5){
    		adapter.swapCursor(null);
    	}
	}

    
	/**
	 * Unlocks the input and shows a load error when the field is empty, or a send error when the
	 * failed text is still in the field.
	 */
	public void chatError(){
		Log.v("drisk-o", "chat error = " + chatError);

		chatStatus.clearAnimation();
		chatStatus.setBackgroundDrawable(null);
		EditText et = (EditText)findViewById(R.id.chatInput);
		et.setEnabled(true);
		chatStatus.setText(et.getText().length() == 0 
				? R.string.multi_chat_error_load : R.string.multi_chat_error_send);
		findViewById(R.id.chatButton).setEnabled(true);
	}

	/**
	 * The code is used only in chatError's log line.
	 */
	public void setChatError(int code){
		chatError = code;
	}

	/**
	 * Callers post these Runnables to a handler so chatPosted or chatError runs on that handler's
	 * thread.
	 */
	public Runnable getChatRunnable(){
		return chatRunnable;
	}

	private Runnable chatRunnable = new Runnable(){
		public void run() {
			chatPosted();
		}
	};

	public Runnable getChatErrorRunnable(){
		return chatErrorRunnable;
	}
	
	private Runnable chatErrorRunnable = new Runnable(){
		public void run() {
			chatError();
		}
	};
	
	/**
	 * Pausing only stops drawing, and the timer thread keeps counting.
	 */
	public void onPause(){
		updateTimer = false;
	}
	
	public void onResume(){
		updateTimer = true;
	}


	/**
	 * Shows a cancelable dialog titled with the game id, with its body filled by
	 * populateMoreSettings.
	 */
	public static void launchMoreSettings(Activity activity, GameState game){
		Log.v("drisk-o", "show more settings");

  		AlertDialog.Builder alert = new AlertDialog.Builder(activity);
  		alert.setIcon(R.drawable.dialog_icon_drisk);
    	String title = String.format(activity.getResources().getString(R.string.multi_context_header), game.getGameID());
  		alert.setTitle(title);
  		alert.setCancelable(true);
  		
  		LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  		View layout = inflater.inflate(R.layout.dialog_settings_more, null);

  		Overlay.populateMoreSettings(activity.getResources(), game, layout);
  		alert.setView(layout);
	
  		alert.show();
	}
	
	/**
	 * The text values come from SettingsManager, while most icons come from the GameState; the
	 * deployment icons come from SettingsManager as well. A value with no matching label is shown
	 * as the raw number.
	 */
	public static void populateMoreSettings(Resources res, GameState game, View layout){		
		TextView tv = (TextView)layout.findViewById(R.id.more_game_creator);
		tv.setText(game.getCreatorName());

		tv = (TextView)layout.findViewById(R.id.more_turn_time_value);
		tv.setText(resGetArrayLabel(res, R.array.turn_values, R.array.turn_labels, Integer.toString(SettingsManager.multiTurnTime())));

    	tv = (TextView)layout.findViewById(R.id.more_skip_max_value);
		tv.setText(resGetArrayLabel(res, R.array.skip_values, R.array.skip_labels, Integer.toString(SettingsManager.multiSkipMax())));

		tv = (TextView)layout.findViewById(R.id.more_drop_behavior_value);
		tv.setText(resGetArrayLabel(res, R.array.drop_values, R.array.drop_labels, Integer.toString(SettingsManager.multiDropBehavior())));

    	tv = (TextView)layout.findViewById(R.id.more_game_mode_value);
		tv.setText(resGetArrayLabel(res, R.array.game_mode_values, R.array.game_mode_labels, Integer.toString(SettingsManager.multiGameMode())));
		ImageView icon = (ImageView) layout.findViewById(R.id.more_game_mode_icon);
		ListViewGame.setModeIcon(icon, game.getMode());

		tv = (TextView)layout.findViewById(R.id.more_combat_resolution_value);
		tv.setText(resGetArrayLabel(res, R.array.combat_resolution_values, R.array.combat_resolution_labels, Integer.toString(SettingsManager.multiCombatResolution())));
        icon = (ImageView) layout.findViewById(R.id.more_combat_resolution_icon);
		ListViewGame.setCombatIcon(icon, game.getCombatResolution());

		tv = (TextView)layout.findViewById(R.id.more_deployment_method_value);
		tv.setText(getDeploymentLabel(res, SettingsManager.multiDeploymentMethod()));
        icon = (ImageView) layout.findViewById(R.id.more_deployment_method_own_icon);
        ListViewGame.setOwnershipIcon(icon, SettingsManager.multiDeploymentMethod());
        icon = (ImageView) layout.findViewById(R.id.more_deployment_method_place_icon);
        ListViewGame.setPlacementIcon(icon, SettingsManager.multiDeploymentMethod());
        
		tv = (TextView)layout.findViewById(R.id.more_card_style_value);
		tv.setText(resGetArrayLabel(res, R.array.card_style_values, R.array.card_style_labels, Integer.toString(SettingsManager.multiCardStyle())));
        icon = (ImageView) layout.findViewById(R.id.more_card_style_icon);
		ListViewGame.setCardsIcon(icon, game.getCardRedemption());
		
		tv = (TextView)layout.findViewById(R.id.more_supply_lines_value);
		tv.setText(SettingsManager.multiSupplyLines() ? res.getString(R.string.dialog_yes) : res.getString(R.string.dialog_no));
		icon = (ImageView) layout.findViewById(R.id.more_supply_lines_icon);
		ListViewGame.setSupplyIcon(icon, game.getSupplyLines());

		tv = (TextView)layout.findViewById(R.id.more_fog_of_war_value);
		tv.setText(SettingsManager.multiFogOfWar() ? res.getString(R.string.dialog_yes) : res.getString(R.string.dialog_no));
		icon = (ImageView) layout.findViewById(R.id.more_fog_of_war_icon);
		ListViewGame.setFogIcon(icon, game.getFogOfWar());		
	}	
	
	/**
	 * Returns false before populate has been called. Otherwise it moves the contents to one pixel
	 * beside the slider position, to the right in landscape and to the left in portrait, and
	 * refreshes the slider's button bounds.
	 */
	public boolean orientationChanged(){
		boolean updated = false;
		
    	if(getActivity() != null){
    		Log.v("drisk-o", "orientation changed");

        	setMarginLeft(isLandscape() ? slider.getSlidePos() + 1 : slider.getSlidePos() - 1);
        	slider.updateButtonBounds();
    		updated = true;
    	}
    	return updated;
	}
	
	/**
	 * Returns null until doInfoBar has started a timer.
	 */
	public TurnTimer getTurnTimer(){
		return timer;
	}
}

/*
 * Runs one game session in an activity: a local game, a tutorial, a game loaded from a save file,
 * or a multiplayer game kept in sync with a server. onCreate shows a loading screen and runs
 * asyncCreate on a background thread, which picks the game's source and builds the Map, Game and
 * GameLayout2 through createGame and newGame before onCreateComplete attaches the board on the UI
 * thread. For multiplayer, LoaderGame fetches state and PosterGame sends it, and getters hand out
 * Runnables that call multiLoaded, multiPosted, withdrawnPosted and userTurnStarted. The per-user
 * arrays playerStatus, playerNames and playerSkips are indexed by user number, not player index,
 * and getUserNumber converts between the two. AI players run as threads kept in the ai list, which
 * onPause and onDestroy drain with aiWait before the game is resumed or torn down.
 */
package com.game.drisk.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.game.drisk.Game;
import com.game.drisk.Player;
import com.game.drisk.R;
import com.game.drisk.SaveGame;
import com.game.drisk.SettingsManager;
import com.game.drisk.SoundManager;
import com.game.drisk.StatsTracker;
import com.game.drisk.Tutorial;
import com.game.drisk.account.Account;
import com.game.drisk.ai.AI;
import com.game.drisk.ai.AI3;
import com.game.drisk.ai.AI4;
import com.game.drisk.ai.AIBase;
import com.game.drisk.db.DatabaseAdapter;
import com.game.drisk.db.DatabaseHelper;
import com.game.drisk.maps.Map;
import com.game.drisk.multi.GameState;
import com.game.drisk.multi.LoaderGame;
import com.game.drisk.multi.LoaderPersistent;
import com.game.drisk.multi.MultiUtil;
import com.game.drisk.multi.PosterGame;
import com.game.drisk.multi.PosterWithdrawGame;
import com.game.drisk.multi.Protocol;
import com.game.drisk.replay.Replay;
import com.game.drisk.services.TurnNotificationReceiver;
import com.game.drisk.ui.GameTransform;
import com.game.drisk.ui.ShakeListener;
import com.game.drisk.ui.ViewMode;
import com.game.drisk.ui.overlay.Overlay;
import com.game.drisk.ui2.GameLayout2;
import com.game.drisk.ui2.LandscapeListener;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

@SuppressWarnings("unused")
public class GameActivity extends OnlineActivity {
	/**
	 * Set in asyncCreate to the longer screen side divided by 480, so a 1920x1080 display gives
	 * 4.0; the static scale helpers multiply by it.
	 */
	public static float SCALE;
	
	// saved activity instance
	public static final String MAP_FILE = "com.game.drisk.MapFile";
	/**
	 * Intent extra read by createGame for a new game; the array is passed to Game.init and written
	 * back into saved bundles.
	 */
	public static final String PLAYER_MAP = "com.game.drisk.StartPlayerMap";

	// tutorial
	public static final String TUTORIAL = "com.game.drisk.Tutorial";
	
	// multiplayer
	public static final String MULTIPLAYER = "com.game.drisk.Multiplayer";
	/**
	 * Intent extra; when true and there is no saved instance, asyncCreate builds the game from the
	 * MULTI_MAP and PLAYER_NAMES extras and posts it instead of loading it from the server.
	 */
	public static final String MULTIPLAYER_INIT = "com.game.drisk.MultiplayerInit";
	/**
	 * Read by finish to decide whether to return to MainOnlineActivity instead of simply closing.
	 */
	public static final String GAME_FROM_NOTIFICATION = "com.game.drisk.FromNotification";
	public static final String ACCOUNT_USERID = "com.game.drisk.AccountID";
	public static final String MULTI_MAP = "com.game.drisk.MultiplayerPlayers";
	public static final String PLAYER_NAMES = "com.game.drisk.MultiplayerNames";
	
	// load game
	public static final String SAVE_DIR = "/Android/data/com.game.drisk/save/";
	/**
	 * Intent extra naming a save file; asyncCreate loads it, and LocalSaveActivity returns the
	 * chosen name under the same key.
	 */
	public static final String SAVE_FILE = "com.game.drisk.SaveFile";
	public static final String SAVE_FILE_EXT = ".drisk";
	/**
	 * Matches save files by their extension, so "game1.drisk" is accepted and "log.txt" is not.
	 */
	public static final FilenameFilter FILTER = new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.endsWith(GameActivity.SAVE_FILE_EXT);
			}
		};
		
	// layout
	public static final int ORIENTATION_UNKNOWN  = -1;
	/**
	 * Values held in the orientation field; it starts as ORIENTATION_UNKNOWN, so the first
	 * checkOrientation call always differs and always triggers orientationChanged.
	 */
	public static final int ORIENTATION_LANDSCAPE = 0;
	public static final int ORIENTATION_PORTRAIT = 1;
	
	// view modes
	public static final int VIEW_MODE_NORMAL    = 0;
	/**
	 * Mode values handed to ViewMode through setViewMode.
	 */
	public static final int VIEW_MODE_CONTINENT = 1;
	public static final int VIEW_MODE_NODE      = 2;
	
	// id
	public static final int LOCAL_ID = 1;
	
	// flags
	private boolean mLoading = false;
	
	// views
	private LinearLayout menuView = null;	

	// game data
	private String mapfile;
	/**
	 * Player setup array taken from the intent or from the "map_players" bundle entry.
	 */
	private int[]   playerMap;
	private Game    game;
	/**
	 * Bundle the current Game was built from; createGame stores it and newGame passes it to the
	 * Game constructor.
	 */
	private Bundle  gameInstance;

	// game interface
	private GameLayout2  gameLayout2;
	/**
	 * Captured by multiLoad before a reload and handed back to the layout in multiLoaded, so the
	 * board view survives the rebuild.
	 */
	private GameTransform gameTransform;
	
	// multiplayer
	private boolean mAlreadyFinished = false;
	/**
	 * Set through setMultiError, cleared by clearMultiError and read by multiLoadError,
	 * multiPostError and withdrawnPosted; ERROR_NONE means the last exchange succeeded.
	 */
	private int multiErrorCode;	
	/**
	 * -1 when the intent has no multiplayer id; asyncCreate treats any value above 0 as a
	 * multiplayer game.
	 */
	private int multiID;
	/**
	 * One entry per player slot; accountTurn needs an exact match with the account id,
	 * getLocalPlayerIndex matches on the absolute value, and MultiUtil.isUser decides which slots
	 * count as users.
	 */
	private int[] multiMap;
	/**
	 * Indexed by user number rather than player slot; with slots [user, AI, user] the player in
	 * slot 2 is user number 1.
	 */
	private String[] playerNames;
	private byte[] playerStatus;
	private byte[] playerSkips;
	private Account multiAccount;
	private LoaderPersistent multiPersistent;
	private LoaderGame multiLoader;
	private PosterGame multiPoster;
	private PosterWithdrawGame multiWithdraw;
	/**
	 * Shared by the loading and sending dialogs; each show call replaces it, and multiLoad uses
	 * isShowing on it to refuse overlapping loads.
	 */
	private ProgressDialog loadingDialog;
	/**
	 * When set, the next userTurnStarted posts straight away; multiPost clears it before posting.
	 */
	private boolean postOnTurn;

	// stats
	private StatsTracker statsTracker;
	
	// ai
	private ArrayList<AIBase> ai;
	/**
	 * True from resumeGame2 until onPause or onDestroy; onResume only resumes when it is false,
	 * and connectPersistent only connects while it is true.
	 */
	private boolean running;
	
	// tutorial
	private Tutorial tutorialThread;
	private boolean tutorial = false;
	
	// created flag
	private boolean created = false;	
	/**
	 * Drives the refresh menu item in prepareMenu; it is recomputed as "not the account's turn"
	 * after each load, post and turn start.
	 */
	private boolean refreshEnabled = false;
	
	// sensors
	private LandscapeListener orientationListener;
	private ShakeListener shakeListener;

	// recurring components
	private Handler handler = new Handler();
	/**
	 * Interrupted by finish so that leaving does not wait for game creation to finish.
	 */
	private Thread mLoadingThread;
	
	// view mode
	private ViewMode viewMode = new ViewMode(GameActivity.VIEW_MODE_NORMAL);
	
	// orientation
	private int orientation = ORIENTATION_UNKNOWN;
	
	// scratch data
	private static int playingGame = -1;
	/**
	 * Static, so the replay survives the activity instance; the constructor resets it and
	 * setMultiplayerReplay installs one.
	 */
	private static Replay replayLoaded = null;

	/**
	 * The id of the game being played: the multiplayer game id,
	 * LOCAL_ID for a local game, or -1 if none.
	 * 
	 * @return		the game you are playing, or -1.
	 */
	public static int playingGame() {
		// Set by newGame to multiID or LOCAL_ID, and reset to -1 by the constructor and onDestroy.
		return playingGame;
	}

	public static Replay getReplayLoaded() {
		return replayLoaded;
	}

	public static boolean isReplayActive(){
		// The null check comes first, so isReady and isActive are only called on an existing
		// replay.
		return replayLoaded != null
			&& replayLoaded.isReady() 
			&& replayLoaded.isActive();
	}
	
	public StatsTracker getStatsTracker() {
		return statsTracker;
	}
	
	// ***************************************
	// tutorial

	public boolean isTutorial() {
		return tutorial;
	}
	
	public void tutorialComplete() {
		// Clearing the flag makes onPause, onResume and onDestroy stop forwarding to
		// tutorialThread, and turns the refresh menu item back into a multiplayer reload.
		tutorial = false;
	}
	
	// ***************************************
	// multiplayer only
	
	@Override
	public void loginComplete() {};

	/**
	 * This override and loginComplete are left empty, so these OnlineActivity hooks do nothing in
	 * this activity.
	 */
	@Override
	public void doMainLayout() {};

	@Override
	public Handler getHandler() {
		// Created when the activity is constructed, so it posts to the thread that built the
		// activity.
		return handler;
	}	
	
	/**
	 * Each of these Runnables is created once, and its getter returns the same instance every
	 * time, so the same object can be posted repeatedly.
	 */
	private final Runnable multiLoadedRunnable = new Runnable() {
			public void run() {
				multiLoaded();
			}
		};
	public Runnable getMultiLoadedRunnable() {
		return multiLoadedRunnable;
	}
	
	private final Runnable multiPostedRunnable = new Runnable() {
			public void run() {
				multiPosted();
			}
		};
	public Runnable getMultiPostedRunnable() {
		return multiPostedRunnable;
	}
	
	private final Runnable withdrawnPostedRunnable = new Runnable() {
			public void run() {
				withdrawnPosted();
			}
		};
	public Runnable getWithdrawnPostedRunnable() {
		return withdrawnPostedRunnable;
	}
	
	/**
	 * Bumps the game's turn count before posting, so multiPost sees the incremented count.
	 */
	private final Runnable multiPostRunnable = new Runnable() {
			public void run() {
				game.incrementTurnCount();
				multiPost();
			}
		};	
	public Runnable getMultiPostRunnable() {
		return multiPostRunnable;
	}
	
	private final Runnable userTurnStartedRunnable = new Runnable() {
			public void run() {
				userTurnStarted();
			}
		};	
	public Runnable getUserTurnStartedRunnable() {
		return userTurnStartedRunnable;
	}
	
	public int[] getMultiMap() {
		return multiMap;
	}
	
	public String[] getPlayerNames() {
		return playerNames;
	}
	
	public byte[] getPlayerStatus() {
		return playerStatus;
	}
	
	/**
	 * playerNum is a player slot; getUserNumber maps it to the row in the per-user arrays.
	 */
	public String getMultiName(int playerNum) {
		return playerNames[getUserNumber(playerNum)];
	}
	
	public byte getPlayerStatus(int playerNum) {
		return playerStatus[getUserNumber(playerNum)];
	}
	
	public byte getPlayerSkips(int playerNum) {
		return playerSkips[getUserNumber(playerNum)];
	}
	
	public int getMultiGameID() {
		return multiID;
	}
	
	public Game getGame() {
		return game;
	}
		
	@Override
	public Account getAccount() {
		return multiAccount;
	}
	
	public GameLayout2 getGameLayout() {
		return gameLayout2;
	}
	
	public boolean isRunning() {
		return running;
	}

	// ***************************************
	// AI
	
	public void aiDone(AIBase player) {
		// Called when an AI thread finishes; removing it from the list is what lets the loop in
		// aiWait end.
		Log.v("drisk-a", "done (" + player + ")");
		player.cleanUp();
		if (ai != null) ai.remove(player);
	}
	
	/**
	 * Interrupts the first remaining thread and polls every 100 ms until the list is empty,
	 * blocking the caller; it relies on each thread calling aiDone to remove itself, and it
	 * interrupts the same thread again on each pass until it does.
	 */
	private void aiWait() {
		if (ai != null) {
			Log.v("drisk-a", "stopAIandWait : running = " + ai.size());
			while (ai.size() > 0) {
				ai.get(0).interrupt();
				Log.v("drisk-a", "quit wait " + ai.size());
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Requires newGame to have created the ai list first.
	 */
	public int numAI() {
		return ai.size();
	}
	
	/**
	 * Non-AI players are ignored. The ownership stage, or a local type-1 player, gets AI;
	 * everything else gets AI4, so a type-1 player in a multiplayer game past ownership runs AI4
	 * because aiType1 is false whenever the game is multiplayer.
	 */
	public void runAI(Player player) {
		if (player.isAI()) {
			boolean aiType1 = !game.isMultiplayer() && player.isAIType1();
			AIBase aiThread;
			if ((game.getStage() == Game.STAGE_OWNERSHIP) || aiType1) {		
				aiThread = new AI(this, player);
			} else {
				aiThread = new AI4(this, player);
			}
			ai.add(aiThread);
			aiThread.start();
		}
	}
	
	/**
	 * Needs an exact match, so a slot holding the negated account id is not treated as the
	 * account's turn, while getLocalPlayerIndex still accepts it.
	 */
	public boolean accountTurn(Player currentPlayer) {
		return multiMap[currentPlayer.getId()] == multiAccount.getID();
	}
	
	/**
	 * Returns the first slot whose absolute value equals the account id, or -1 when the account
	 * holds no slot.
	 */
	public int getLocalPlayerIndex() {
		for (int i = 0; i < multiMap.length; i++) {
			if (Math.abs(multiMap[i]) == multiAccount.getID()) return i;
		}					
		return -1;
	}
	
	/**
	 * Counts the user slots before playerNum; with multiMap slots [user, AI, user, user], player 3
	 * is user number 2.
	 */
	public int getUserNumber(int playerNum) {
		int count = 0;
		for (int i = 0; i < playerNum; i++) {
			if (MultiUtil.isUser(multiMap[i])) count++;
		}
		return count;
	}
	
	/**
	 * Inverse of getUserNumber; in the same example user number 2 gives slot 3, and a user number
	 * with no matching slot gives -1.
	 */
	private int getPlayerIndex(int userNumber) {
		int count = 0;
		for (int i = 0; i < multiMap.length; i++) {
			if (MultiUtil.isUser(multiMap[i])) {
				if (count == userNumber) return i;
				count++;
			}
		}					
		return -1;
	}
	
	// ***************************************

	public GameActivity() {
		// The statics outlive any one activity, so each new instance clears the current game id
		// and the loaded replay.
		super();
		noPostOnTurn();
		refreshEnabled = false;
		playingGame = -1;
		replayLoaded = null;
		
		Log.v("drisk", "density = " + DipActivity.getDensity());
	}
	
	@Override
	protected void onDestroy() {
		Log.v("drisk", "bye");
		super.onDestroy();
		// Teardown only runs if a game was created: the tutorial thread is stopped and waited for,
		// an unfinished turn of the account is stored, and cleanUp waits for the AI threads.
		if (created) {
			if (tutorial) {
				tutorialThread.onDestroy();
				tutorialWait();
			}
			
			if (game.isMultiplayer()) {
				if (game.isAccountTurn()) {
					saveTransient(false);
				}
			}
			
			running = false;
			created = false;
			playingGame = -1;
			AI4.notReady();
			if (SettingsManager.resetTroopCycle()) {
				SettingsManager.putTroopCycle(0);
			}
			
			cleanUp();
		}
	}
	
	/**
	 * A transient is stored unless the game is still in the reinforce stage and the current player
	 * has conquered nothing. With finished set, the stage is replaced by STAGE_DONE OR'd with the
	 * player's card count, so a player holding 3 cards stores STAGE_DONE | 3.
	 */
	private void saveTransient(boolean finished) {
		// store transient if the turn has not ended
		if (game.getStage() != Game.STAGE_REINFORCE ||
				game.getCurrentPlayer().hasConqueredTerritory()) {
			Log.v("drisk-m", "saveTrans @ " + getServerUpdated());
			GameState state = new GameState(multiAccount.getID());
			state.buildState(this, multiID);
			state.setUpdated(getServerUpdated());
			if (finished) {
				Log.v("drisk-m", "saveTrans cards -> " + game.getCurrentPlayer().numCards());
				state.setStage(Game.STAGE_DONE | game.getCurrentPlayer().numCards());
			}
			DatabaseAdapter.getInstance().saveTransient(state, gameLayout2, statsTracker, Game.getReplay());
		}
	}
	
	/**
	 * Waits for the AI threads before destroying the overlay and board, then asks the VM for a
	 * garbage collection.
	 */
	private void cleanUp() {
		aiWait();
		if (getOverlay() != null) getOverlay().destroy();
		if (gameLayout2 != null) gameLayout2.destroy();
		System.gc();
	}
	
	@Override
	protected void onPause() {
		// Sensors stop first, then running is cleared. The persistent connection is killed and set
		// to null, so connectPersistent builds a fresh one later, and the AI threads are drained
		// so nothing plays while paused; resumeGame2 restarts the current AI.
		Log.v("drisk", "onPause");
		// sensors
		if (shakeListener != null) shakeListener.release();
		if (orientationListener != null) orientationListener.disable();
		
		running = false;
		if (gameLayout2 != null) gameLayout2.getEffectsLayer().onPause();
		if (getOverlay() != null) getOverlay().onPause();
		
		// multiplayer
		if (multiPersistent != null) {
			multiPersistent.kill();
			multiPersistent = null;
		}
		
		if (tutorial) tutorialThread.onPause();
		
		if (replayLoaded != null) replayLoaded.onPause();
		
		// pause ai
		aiWait();
		
		super.onPause();
		System.gc();
	}
	
    public void handleShaker() {
    	// Shake detection stays off when quickAll is set or shake attack is disabled, and is
    	// registered otherwise.
    	if (SettingsManager.quickAll() ||
    			!SettingsManager.shakeAttack()) {
    		shakeListener.release();
    	} else {
    		shakeListener.register();
    	}
    }
	
	@Override
	protected void onResume() {
		// Nothing is resumed before createGame has succeeded; if createGame already ran
		// resumeGame2, running is true and the resume is skipped.
		super.onResume();
		TurnNotificationReceiver.clearNotification(this);
		if (created) {	
			SoundManager.asyncLoadIfNeeded();
		
			if (!running) resumeGame2();
			
			if (tutorial) tutorialThread.onResume();
		}
	}	
	
	/**
	 * Restores the board, effects, orientation, overlay and sensors, and connects the persistent
	 * link in multiplayer. If a replay starts it returns early, skipping the game-over check and
	 * the AI restart; otherwise it records the replay turn count as turnCount - 1. An AI thread is
	 * then started only when the current player is AI and none is running.
	 */
	public void resumeGame2() {
		Log.v("drisk", "resumeGame");
		running = true;
		
		gameLayout2.checkBoardStyle();
		gameLayout2.rebuildVisibleTerritories(false);
		gameLayout2.getEffectsLayer().onResume();
		checkOrientation();
		if (getOverlay() != null) getOverlay().onResume();

		// sensors
		if (SettingsManager.mapOrientation() == SettingsManager.MAP_ORIENTATION_DEVICE) {
			orientationListener.enable();
		}
		
		if (game.isMultiplayer() && SettingsManager.usePersistent()) {	
			connectPersistent();
		}	
		
		handleShaker();
		
		if (game.isMultiplayer()) {
			if (startReplay()) return;
			Log.v("drisk-r", "no replay loaded");
			DatabaseAdapter.getInstance().updateReplayTurnCount(getMultiGameID(), game.getTurnCount() - 1);
		}
		
		checkHandleGameover();
		
		if ((!game.isGameOver()) &&
			game.getCurrentPlayer().isAI() && (ai.size() == 0)) {
			// stopped
			Log.v("drisk-a", "resume");
			runAI(game.getCurrentPlayer());
		}
	}
	
	/**
	 * Returns true only for an active replay with at least one turn while the replay setting is
	 * on. A replay with no turns is cancelled, and an active one is dropped when the setting is
	 * off.
	 */
	private boolean startReplay() {
		Log.v("drisk-r", "check for loaded replay: " + replayLoaded);
		if (replayLoaded != null) {
			if (replayLoaded.getTurns().size() == 0) {
				// no historical turns, so cancel replay
				replayLoaded.actionCancel();
				
			} else if (replayLoaded.isActive()) {
				if (!SettingsManager.showTurnReplay()) {
					replayLoaded = null;
				} else {
					gameLayout2.getReplayBar().startReplay();
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * A stored transient of this turn takes priority; without one, the local player's turn starts
	 * only if there is no skipped player to handle first.
	 */
	private void multiplayerInit() {
		if (!restoreTransient()) {
			if (game.getTurn() == game.getMap().getPlayerIndex(game.getLocalPlayer().getId()) &&
					!initialCheckSkipped()) {
				game.updateTroopsCards(true);
				userTurnStarted();
			}
		}
	}
	
	/**
	 * Only connects while running; it creates the loader once and later restarts it whenever it
	 * reports itself disconnected.
	 */
	private void connectPersistent() {
		if (isRunning()) {
			if (multiPersistent == null) {
				multiPersistent = new LoaderPersistent(this,
						multiID, 
						multiAccount.getID(), 
						new Runnable() {
							public void run() {
								gameUpdated();
							}},
						new Runnable() {
							public void run() {
								chatUpdated();
							}});
				multiPersistent.start();
			} else if (!multiPersistent.isConnected()) {
				multiPersistent.start();
			}
		}
	}
	
	/**
	 * A transient is used only when hasTransient returns the same server-updated value the current
	 * GameState carries, so one saved against an older server state is ignored.
	 */
	private boolean restoreTransient() {
		Log.v("drisk-m", "restoreTransient @ " + getServerUpdated());
		if (DatabaseAdapter.getInstance().hasTransient(multiID) == getServerUpdated()) {
			clearSkippedAll();
			
			GameState state = new GameState(multiAccount.getID(), multiID);
			DatabaseAdapter.getInstance().loadTransient(state);
			DatabaseAdapter.getInstance().loadTransientStats(state.getGameID(), statsTracker);
			DatabaseAdapter.getInstance().loadTransientReplay(state.getGameID(), Game.getReplay());
			// The restored state is forced to the local player's turn before Game and layout read
			// it, in that order.
			state.setTurn((byte) game.getMap().getPlayerIndex(game.getLocalPlayer().getId()));
			game.initTransient(state);
			gameLayout2.initTransient(state);
			
			game.getMap().clearTroopsIn();
			// A restored game that is not over gets postOnTurn, so the next userTurnStarted sends
			// the turn.
			if (!checkHandleGameover()) postOnTurn();
			gameLayout2.rebuildVisibleTerritories(false);
			return true;
		}
		return false;
	}
	
	public void postOnTurn() {
		Log.v("drisk-m", "postOnTurn");
		// Read by userTurnStarted and cleared again by multiPost and noPostOnTurn.
		postOnTurn = true;
	}
	
	public void noPostOnTurn() {
		Log.v("drisk-m", "noPostOnTurn");
		postOnTurn = false;
	}	
	
	/**
	 * Stores the finished turn as a transient; with one or no humans left, the next turn start
	 * posts at once.
	 */
	public void userTurnFinished() {
		saveTransient(true);
		
		if (MultiUtil.humansRemaining(getGameState().getPlayers()) <= 1) postOnTurn();
	}
	
	/**
	 * Branches in priority order: a withdrawn player is handled as gone; a skipped player who is
	 * not the account is kicked or skipped once; a pending postOnTurn posts; the account's own
	 * turn only flags a post for later; any other player's turn posts. Refresh is then enabled
	 * unless it is the account's turn, and game over is checked.
	 */
	private void userTurnStarted() {
		if (game != null && game.isMultiplayer()) {
			Log.v("drisk", "userTurnStarted player = " + game.getCurrentPlayer());
			Log.v("drisk", "withdrawn: " + playerWithdrawn(game.getCurrentPlayer()) +
					  ", skipped: " + playerSkipped(game.getCurrentPlayer()));
			if (playerWithdrawn(game.getCurrentPlayer())) {
				
				nextPlayerGone();
				gameLayout2.invalidate();
				
			} else if (playerSkipped(game.getCurrentPlayer()) && 
					!accountTurn(game.getCurrentPlayer())) {
						
				if (kickPlayer(game.getCurrentPlayer())) {
					nextPlayerGone();
				} else {
					clearSkipped(game.getCurrentPlayer());
					game.skipPlayer();
				}
				gameLayout2.invalidate();
			} else if (postOnTurn) {
				gameLayout2.invalidate();
				multiPost();
				
			} else if (accountTurn(game.getCurrentPlayer())) {
				postOnTurn();
			
			} else { 
				gameLayout2.invalidate();
				multiPost();
			}
			
			gameLayout2.rebuildVisibleTerritories(false);
			refreshEnabled = (!accountTurn(game.getCurrentPlayer()));
			checkHandleGameover();
		}
	}
	
	/**
	 * Returns true if the game was already over or just ended, and false only while it goes on. On
	 * the transition it plays the victory sound and shows the game-over screen, and in
	 * multiplayer, when MultiUtil says the server game is not over, it bumps the turn count and
	 * posts.
	 */
	private boolean checkHandleGameover() {
		if (!game.isGameOver()) {
			game.checkGameOver();
			Log.v("drisk", "check game over: " + game.isGameOver());
			if (game.isGameOver()) {
		    	// game is over
		    	playTurnSound(SoundManager.FX_EVENT_VICTORY);
				gameLayout2.showGameOver();
				gameLayout2.postInvalidate();
				if (game.isMultiplayer() && !MultiUtil.isGameOver(getGameState().getPlayers())) {
					// if there are still multiple humans, just skip to the next
					game.incrementTurnCount();
					multiPost();
				}	
				return true;			
		    }
			return false;
		}
		return true;
	}
	
	private void clearSkipped(Player currentPlayer) {
		// The status row is found by user number, so the player's slot is converted first.
		int index = getUserNumber(currentPlayer.getId());
		playerStatus[index] = Protocol.PLAYER_STATUS_PLAYING;
	}
	
	/**
	 * Turns every SKIPPED user back to PLAYING and leaves GONE users as they are.
	 */
	private void clearSkippedAll() {
		for (int i = 0; i < playerStatus.length; i++) {
			if (playerStatus[i] == Protocol.PLAYER_STATUS_SKIPPED)
			playerStatus[i] = Protocol.PLAYER_STATUS_PLAYING;
		}
	}
	
	/**
	 * Only acts on the account's turn. The first skipped user number becomes a multiMap slot,
	 * which is then used as a player id for the map's getPlayerIndex; that player is cleared and
	 * game.runAfterSkipped takes over. With no skipped user, all skip flags are cleared and false
	 * lets the turn start normally.
	 */
	private boolean initialCheckSkipped() {
		if (game.isAccountTurn()) {
			// on your turn -- start
			int skipped = getFirstSkipped();
			if (skipped != -1) {
				// skip the first gone player
				int index = getPlayerIndex(skipped);
				index = game.getMap().getPlayerIndex(index);
				clearSkipped(game.getMap().getPlayerFromIndex(index));
				game.runAfterSkipped(index);
				return true;
			} else {
				clearSkippedAll();
			}
		}
		return false;
	}

	/**
	 * Walks forward circularly from the slot after start up to and including end; with 4 players,
	 * start 2 and end 1 it checks 3, 0, 1. When start equals end it checks every player.
	 */
	private boolean aiBetween(int start, int end) {
		Player[] players = game.getMap().getPlayers();
		int check = start;
		do {
			check = (check + 1) % players.length;
			Log.v("drisk-m", "aiBetween (" + check + ", " + end + ") -> " + players[check]);
			if (players[check].isAI()) return true;
		} while (check != end);
		return false;
	}
	
	/**
	 * Starts at the current player's own user number, so that user is checked first, then wraps;
	 * with statuses [PLAYING, PLAYING, SKIPPED] and start 1 it returns 2, and it returns -1 after
	 * a full circle with no skip.
	 */
	private int getFirstSkipped() {
		int start = getUserNumber(game.getCurrentPlayer().getId());
		int index = start;
		while (playerStatus[index] != Protocol.PLAYER_STATUS_SKIPPED) {
			index = (index + 1) % playerStatus.length;
			if (index == start) return -1;
		}
		return index;
	}
	
	@Override
	public void onSaveInstanceState(Bundle gameInstance) {
		super.onSaveInstanceState(gameInstance);
		Log.v("drisk", "saveInstance");
		// Adds the multiplayer id, slots, statuses and names on top of the SaveGame bundle so
		// asyncCreate can restore them, and stores an unfinished turn of the account as a
		// transient.
		if (created) {
			SaveGame.populateBundle(gameInstance, game, mapfile, playerMap);
			// add multiplayer specific details
			gameInstance.putInt("multi_id", multiID);
			gameInstance.putIntArray("multi_map", multiMap);
			gameInstance.putByteArray("multi_status", playerStatus);
			gameInstance.putStringArray("multi_names", playerNames);
			
			statsTracker.onSaveInstanceState(gameInstance);
			
			if (game.isMultiplayer() && game.isAccountTurn()) {
				// store transient if the turn has not ended
				saveTransient(false);
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Log.v("drisk", "onConfig orientation = " + newConfig.orientation);
		// Only logs and defers to the framework; board orientation changes are driven by
		// checkOrientation.
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public void onCreate(Bundle gameInstance) {
		// All real setup happens in startLoading so it can also be rerun when a save file is
		// loaded.
		super.onCreate(gameInstance);
		Log.v("drisk", "onCreate GameActivity");
		startLoading(gameInstance);
	}
	
	/**
	 * Runs on the UI thread: it sets the layout and loading text, and sets mLoading, which makes
	 * onKeyDown ignore back and menu, before handing the rest to a background thread.
	 */
	private void startLoading(final Bundle gameInstance) {
		Log.v("drisk", "GameActivity.startLoading");
		
		setContentView(R.layout.game_activity);
		setLoadingText(R.string.loading_start);
		mLoading = true;
		
		mLoadingThread = new Thread(new Runnable() {
			@Override
			public void run() {
				asyncCreate(gameInstance);
			}
		});
		mLoadingThread.start();
	}
	
	/**
	 * Runs off the UI thread, so loading text goes through setLoadingTextRunnable. The game source
	 * is picked in order: a multiplayer id, then a save file, then a new game.
	 */
	private void asyncCreate(Bundle gameInstance) {
		// scale relative to a 480 pixel long side
		final float width = getResources().getDisplayMetrics().widthPixels;
		final float height = getResources().getDisplayMetrics().heightPixels;
		SCALE = Math.max(height, width) / 480f;
        
        // screen orientation
        orientationListener = new LandscapeListener(this);
        
        // shake listener
        shakeListener = new ShakeListener(this);
		
		// init sound manager
		setLoadingTextRunnable(R.string.loading_sounds);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		SoundManager.initSounds(this);    
		if (SettingsManager.playSound() != SettingsManager.SOUND_NEVER) {
			SoundManager.loadSounds();
		}
        
		// tutorial
		tutorial = getIntent().getBooleanExtra(GameActivity.TUTORIAL, false);
		
		// multi
		multiID = getIntent().getIntExtra(GameActivity.MULTIPLAYER, -1);
		boolean multiplayerInit = 
			getIntent().getBooleanExtra(GameActivity.MULTIPLAYER_INIT, false);
		
		String saveFile = getIntent().getStringExtra(GameActivity.SAVE_FILE);

		// multi override
		if (gameInstance != null &&
				gameInstance.getInt("multi_id") != 0) {
			// Bundle.getInt gives 0 for a missing key, so only a nonzero saved id replaces the
			// intent's value.
			multiID = gameInstance.getInt("multi_id");
		}
		
		// stats
		statsTracker = new StatsTracker((multiID > 0));
		// The tracker is told whether the game is multiplayer, then restores its own state from
		// the bundle when there is one.
		statsTracker.onCreate(gameInstance);
		
		// check for multiplayer id (must load game first)
		if (multiID > 0) {
			// Account and loader objects must exist before any load or post.
			multiInit(multiID);
			if (gameInstance != null) {
				// Restoring from a saved instance forces a server load instead of the first-time
				// post, even if the intent still asks for init.
				multiMap = gameInstance.getIntArray("multi_map");
				playerStatus = gameInstance.getByteArray("multi_status");
				playerNames = gameInstance.getStringArray("multi_names");
				// if you previously connected
				multiplayerInit = false;
			
			} else if (multiplayerInit) {
				// first time initialization based on what we are told
				multiMap = getIntent().getIntArrayExtra(MULTI_MAP);
				playerNames = getIntent().getStringArrayExtra(PLAYER_NAMES);
				// One status per player name, all starting as PLAYING.
				playerStatus = new byte[playerNames.length];
				Arrays.fill(playerStatus, (byte) Protocol.PLAYER_STATUS_PLAYING);
			}
			Log.v("drisk", "onCreate multiplayer (" + multiID + "), multiMap -> " + Arrays.toString(multiMap));
			
			// A new game is built locally and posted right away; otherwise createGame waits for
			// the server load and runs from multiLoaded.
			if (multiplayerInit) {
				// new game, no need to load game immediately
				createGame(gameInstance, true);
				setLoadingTextRunnable(R.string.loading_connecting);
				multiPost();
			} else {
				setLoadingTextRunnable(R.string.loading_connecting);
				multiLoad();
			}
			
		} else if (saveFile != null) {
			// load from localStorage
			try {
				Log.v("drisk", "create from save: " + saveFile);
				// Any failure while reading or parsing the file shows the storage error; no game
				// is created then, and the loading screen stays up.
				SaveGame sg = SaveGame.fromFile(saveFile);
				gameInstance = new Bundle();
				sg.loadBundle(gameInstance);
				createGame(gameInstance, false);
			} catch (Exception e) {
				alertStorageError(this, null);
			}
			
		} else {
			// new game
			createGame(gameInstance, false);
		} 
	}
	
	/**
	 * Runs on the UI thread once createGame is done. The board is added at index 0 only when the
	 * layout holds exactly two children, and hiding the loading container and clearing mLoading
	 * lets keys through again; with no layout built, the loading screen stays.
	 */
	private void onCreateComplete() {
		if (gameLayout2 != null) {
			
			gameLayout2.initOnUIThread();
			RelativeLayout gameLayout = (RelativeLayout) findViewById(R.id.gameLayout);
			if (gameLayout.getChildCount() == 2) {
				// only add if there's not already one in place
				gameLayout.addView(gameLayout2, 0);
			}
			gameLayout.setKeepScreenOn(true);
			
			gameLayout.findViewById(R.id.gameLoadingContainer).setVisibility(View.GONE);
			mLoading = false;
		}
	}
	
	/**
	 * Touches views, so it must run on the UI thread; setLoadingTextRunnable wraps it for
	 * background callers.
	 */
	private void setLoadingText(int message) {
		TextView loadingTextView = (TextView) findViewById(R.id.gameLoading);
		loadingTextView.setText(message);
		loadingTextView.setVisibility(View.VISIBLE);
	}
	
	private void setLoadingTextRunnable(final int message) {
		runOnUiThread(new Runnable() {
			public void run() {
				setLoadingText(message);
			}
		});
	}
	
	/**
	 * Reloads only when the persistent link reports this game with a newer update value than the
	 * current state.
	 */
	public void gameUpdated() {
		if (multiPersistent != null) {
			if ((multiPersistent.getGameID() == multiID) &&
				multiPersistent.getUpdated() > getServerUpdated()) {
				// game was updated
				multiLoad();
			}
		}
	}
	
	/**
	 * Opens the chat, and flags a new message when the overlay is closed.
	 */
	public void chatUpdated() {
		if (multiPersistent != null) {
			if (multiPersistent.getGameID() == multiID) {
				getOverlay().launchChat(false);
				if (!getOverlay().isOpen()) getOverlay().showNewChat();
			}
		}
	}
	
	@Override
	protected void onNewIntent(Intent newIntent) {
		if (newIntent != null) {
			Log.v("drisk-m", "new intent id: " + newIntent.getIntExtra(GameActivity.MULTIPLAYER, -1));
			if ((multiPersistent == null || !multiPersistent.isConnected()) &&
					newIntent.getIntExtra(GameActivity.MULTIPLAYER, -1) == multiID &&
					multiID != -1 &&
					(loadingDialog == null || !loadingDialog.isShowing())) {
				multiLoad();
			}
		}
	}

	/**
	 * Builds the account from stored settings and creates the loader, poster and withdraw poster;
	 * multiLoad and newGame call it again whenever multiLoader is still null.
	 */
	private void multiInit(int gameID) {
		// load saved account
		multiAccount = new Account(SettingsManager.getAccountID(),
				SettingsManager.getAccountMode(),
				SettingsManager.getAccountName(),
				SettingsManager.getAccountEmail());
		// start load/post games
		multiLoader = new LoaderGame(this, gameID);
		multiPoster = new PosterGame(this, gameID);
		multiWithdraw = new PosterWithdrawGame(this);
	}
	
	public void multiLoaded() {
		try {
			// dismiss throws IllegalArgumentException when the dialog's window is no longer
			// attached; that case is only logged.
			loadingDialog.dismiss();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		// On success the local lists are updated, stats are wiped, the per-user arrays are read
		// from the server bundle and createGame rebuilds the game; because the game is
		// multiplayer, newGame reuses its map and layout. A missing map file ends the activity
		// after an update prompt.
		if (!multiLoadError()) {
			gameInstance = multiLoader.getBundle();
			if (!OnlineActivity.hasMapFile(this, gameInstance.getString("map_name"))) {
				alertMapUpdate(this, finishListener);
			} else {
				SettingsManager.setMultiSettings(multiLoader.getGameState());
				// update local copy
				DatabaseAdapter.getInstance().cacheSyncGame(multiLoader.getGameState(), DatabaseHelper.LIST_TYPE_USER);
				// deleteRequest
				DatabaseAdapter.getInstance().deleteGame(multiLoader.getGameState(), DatabaseHelper.LIST_TYPE_INVITE);
				// clear stats
				statsTracker.wipe();

				multiMap = gameInstance.getIntArray("map_userid");
				playerNames = gameInstance.getStringArray("map_names");
				playerStatus = gameInstance.getByteArray("map_status");
				playerSkips = gameInstance.getByteArray("map_skips");	
				
				noPostOnTurn();
				createGame(gameInstance, true);
				if (gameLayout2 != null) {
					refreshEnabled = !accountTurn(game.getCurrentPlayer());
					gameLayout2.setTransform(gameTransform);
					populateOverlay();
				}
			}
		}
	}

	public static void setMultiplayerReplay(Replay replay) {
		replayLoaded = replay;
	}
	
	/**
	 * Gives 0 when neither loader nor poster holds a state yet.
	 */
	public int getServerUpdated() {
		GameState state = getGameState();
		return (state == null) ? 0 : getGameState().getServerUpdated();
	}
	
	public int getChatServerUpdated() {
		GameState state = getGameState();
		return (state == null) ? 0 : getGameState().getChatServerUpdated();
	}
	
	/**
	 * Returns the newer of the two states, with ties going to the poster: loader 10 and poster 10
	 * give the poster's state, loader 12 and poster 10 give the loader's. multiInit must have run
	 * first.
	 */
	public GameState getGameState() {
		GameState loadState = multiLoader.getGameState();
		GameState postState = multiPoster.getGameState();
		if (loadState == null) {
			return postState;
		} else if (postState != null) {
			if (loadState.getServerUpdated() <= postState.getServerUpdated()) return postState;
		}
		return loadState;
	}
	
	/**
	 * On success it clears the cached password, syncs the lists, drops the transient and old
	 * replay turns, and copies the poster's state into the loader so both agree, then resumes. The
	 * work runs only when a DatabaseAdapter instance exists.
	 */
	public void multiPosted() {
		// post error
		if (multiPostError()) {
			loadingDialog.dismiss();
		} else {
			if (DatabaseAdapter.getInstance() != null) {
				multiPoster.getGameState().setPassword("");
				DatabaseAdapter.getInstance().cacheSyncGame(multiPoster.getGameState(), DatabaseHelper.LIST_TYPE_USER);
				DatabaseAdapter.getInstance().deleteGame(multiPoster.getGameState(), DatabaseHelper.LIST_TYPE_INVITE);
				DatabaseAdapter.getInstance().deleteTransient(multiPoster.getGameState().getGameID());
				statsTracker.wipe();
				Game.getReplay().clearOld();
				multiLoader.updateGameState(multiPoster.getGameState());
				refreshEnabled = !accountTurn(game.getCurrentPlayer());
				populateOverlay();
				loadingDialog.dismiss();
				resumeGame2();
				postVisibility(gameLayout2.getReplayBar(), View.INVISIBLE);
			}
		} 
	}
	
	/**
	 * Looked up on each call; it gives null when the current layout has no overlay view.
	 */
	public Overlay getOverlay() {
		return (Overlay) findViewById(R.id.overlay);
	}
	
	private void populateOverlay() {
		getOverlay().populate(this);
		getOverlay().setEnabled(true);
	}
	
	public void launchChat(View view) {
		getOverlay().launchChat(true);
	}
	
	public void launchMoreSettings(View view) {
		Overlay.launchMoreSettings(this, getGameState());
	}
	
	/**
	 * Returns true for any error code, even codes without a matching alert. A connection error
	 * closes the activity only before a game was created, so an existing board stays on screen.
	 */
	private boolean multiLoadError() {
		if (!hasMultiError()) return false;
		if (multiErrorCode == Protocol.ERROR_CONNECTION) {
			if (created) {
				alertConnectionError(this, null);
			} else {
				alertConnectionError(this, finishListener);
			}
		} else if (multiErrorCode == Protocol.ERROR_GAMEID) {
			alertGameGone(this, finishListener);
			DatabaseAdapter.getInstance().deleteGame(multiID, DatabaseHelper.LIST_TYPE_USER);
		} else if (multiErrorCode == Protocol.ERROR_NOT_PLAYING) {
			alertNotPlaying(this, finishListener);
			DatabaseAdapter.getInstance().deleteGame(multiID, DatabaseHelper.LIST_TYPE_USER);
		} else if (multiErrorCode == Protocol.ERROR_NEXT_GONE) {
			alertWithdrawn(this, finishListener);
		}
		return true;
	}
	
	/**
	 * Removal codes drop the local copy and close, a not-turn error reloads from the server, and a
	 * next-gone error handles the current player as withdrawn. Any other code offers to repeat the
	 * post or close.
	 */
	private boolean multiPostError() {
		if (!hasMultiError()) return false;
		if (multiErrorCode == Protocol.ERROR_GAMEID) {
			DatabaseAdapter.getInstance().deleteGame(multiID, DatabaseHelper.LIST_TYPE_USER);
			alertNoGame(this, finishListener);
		} else if (multiErrorCode == Protocol.ERROR_NOT_PLAYING) {
			wasRemoved();
			alertNotPlaying(this, finishListener);
		} else if (multiErrorCode == Protocol.ERROR_NOT_TURN) {
			alertNotTurn(this, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					multiLoad();
				}
			});
		} else if (multiErrorCode == Protocol.TYPE_POST_WITHDRAW) {
			wasRemoved();
			alertWithdrawn(this, finishListener);
		} else if (multiErrorCode == Protocol.TYPE_DELETE) {
			wasRemoved();
			alertWithdrawn(this, finishListener);
		} else if (multiErrorCode == Protocol.ERROR_NEXT_GONE) {
			alertNextGone(this, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					nextPlayerGone();
				}
			}, getMultiName(game.getCurrentPlayer().getId()));
		} else {
			AlertDialog.Builder builder = showDriskRetry(this, 
					R.string.multi_server_error,
					R.string.dialog_retry,
					R.string.dialog_discard_update,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							multiPost();
						}
					}, finishListener);
			builder.setNegativeButton(R.string.multi_discard, finishListener);
		}
		return true;
	}
	
	protected void wasRemoved() {
		// Deletes this game from the local user list using a state that carries only the account
		// and game ids.
		GameState state = new GameState(multiAccount.getID(), multiID);
		DatabaseAdapter.getInstance().deleteGame(state, DatabaseHelper.LIST_TYPE_USER);
	}
	
	private boolean hasMultiError() {
		return !(multiErrorCode == Protocol.ERROR_NONE);
	}
	
	public void clearMultiError() {
		multiErrorCode = Protocol.ERROR_NONE;
	}
	
	public void multiWithdrawn() {
		// After a withdraw the game is loaded again from the server.
		loadingDialog.dismiss();
		multiLoad();
	}
	
	public void setMultiError(int multiErrorCode) {
		this.multiErrorCode = multiErrorCode;
	}
	
	/**
	 * Marks the current player as GONE and then applies the configured drop behaviour.
	 */
	public void nextPlayerGone() {
		markWithdrawn();
		handleWithdrawnPlayer();
	}
	
	private void handleWithdrawnPlayer() {
		// The drop setting chooses between an AI takeover, random dispersal of territories,
		// neutralizing them, or a plain skip.
		if (SettingsManager.multiDropBehavior() == SettingsManager.DROP_AI_TAKEOVER) {
			game.getCurrentPlayer().convertToAI();
			game.runAI(game.getCurrentPlayer());
		} else if (SettingsManager.multiDropBehavior() == SettingsManager.DROP_RANDOMIZE) {
			game.getMap().disperseTerritoriesRandomly(game.getCurrentPlayer());
			game.nextPlayer(true);		
		} else if (SettingsManager.multiDropBehavior() == SettingsManager.DROP_NEUTRALIZE) {
			game.getMap().neutralizeTerritories(game.getCurrentPlayer(), 3);
			game.nextPlayer(true);		
		} else {
			game.skipPlayer();		
		}
	}	
	
	private void markWithdrawn() {
		setCurrentWithdrawn(true);
	}
	
	/**
	 * Resets the local player's status, not the current player's.
	 */
	private void undoWithdrawn() {
		setPlayerWithdrawn(game.getLocalPlayer(), false);
	}
	
	private void setCurrentWithdrawn(boolean val) {
		setPlayerWithdrawn(game.getCurrentPlayer(), val);
	}
	
	private void setPlayerWithdrawn(Player currentPlayer, boolean val) {
		Log.v("drisk-m", "setPlayerWithdrawn(" + currentPlayer + ", " + val + ")");
		// The status row is chosen by user number.
		int index = getUserNumber(currentPlayer.getId());
		playerStatus[index] = (byte) (val ? Protocol.PLAYER_STATUS_GONE : Protocol.PLAYER_STATUS_PLAYING);
	}
	
	protected void launchWithdraw() {
		Log.v("drisk-m", "launchWithdraw");
		// On the account's turn with other connected users, the turn is handed on locally as a
		// withdrawn player; as the last connected user, or off turn, the withdraw goes to the
		// server.
		if (accountTurn(game.getCurrentPlayer())) {
			if (MultiUtil.connectedUserCount(playerStatus) == 1) {
				// your turn and you are the last connected player,
				// so withdraw on the server
				withdrawServer();
				
			} else {
				// your turn but there are more than one
				// player so pass on the turn
				markWithdrawn();
				handleWithdrawnPlayer();
			}
		} else {
			// its not your turn so you're done
			withdrawServer();
		}
	}
	
	private void withdrawServer() {
		Log.v("drisk-m", "withdrawServer");
		// The error is cleared first so withdrawnPosted sees only this post's result.
		clearMultiError();
		showDialogSending();
		multiWithdraw.post();
	}
	
	/**
	 * With no error the player has left and the activity closes; any error shows its alert and
	 * restores the local player to PLAYING.
	 */
	protected void withdrawnPosted() {
		Log.v("drisk-m", "withdrawnPosted");
		loadingDialog.dismiss();
		if (multiErrorCode == Protocol.ERROR_NONE) {
			// actually withdrawn .. quit game
			wasRemoved();
			alertWithdrawn(this, finishListener);	
		} else {
			// not actually withdrawn .. reset this user
			if (multiErrorCode == Protocol.ERROR_CONNECTION) {	
				alertConnectionError(this, null);
			} else if (multiErrorCode == Protocol.ERROR_GAMEID) {
				alertGameGone(this, finishListener);
			} else if (multiErrorCode == Protocol.ERROR_NOT_PLAYING) {
				wasRemoved();
				alertNotPlaying(this, finishListener);
			} else if (multiErrorCode == Protocol.ERROR_NOT_TURN) {
				alertYourTurn(this, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						multiLoad();
					}
				});
			}
			undoWithdrawn();
		}
	}
	

	/**
	 * Runs on the loading thread, or from multiLoaded and restartTutorial. A bundle gives the map
	 * and players, and otherwise the intent does, in which case a new local game also counts
	 * towards games_started. onCreateComplete is posted to the UI thread even when newGame fails.
	 */
	private void createGame(Bundle gameInstance, boolean isMulti) {
		if (gameInstance != null) {
			// we are coming back from a saved state
			Log.v("drisk", "create from gameInstance");
			this.gameInstance = gameInstance;
			mapfile = gameInstance.getString("map_name");
			playerMap = gameInstance.getIntArray("map_players");
		} else {
			// create new game
			Log.v("drisk", "create new game");
			mapfile = getIntent().getStringExtra(GameActivity.MAP_FILE);
			playerMap = getIntent().getIntArrayExtra(GameActivity.PLAYER_MAP);	
			
			if (!isMulti) SettingsManager.incrementLocalStat("games_started", 1);
		}
		// create game
		if (newGame(isMulti)) {
			created = true;
			resumeGame2();
			
			if (isMulti) {
				// pick load/post
				multiplayerInit();
			}
		}
		
		// finish on the UI thread
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				onCreateComplete();
			}
		});
	}
	
	/**
	 * A multiplayer reload keeps its existing map; otherwise a new Map is built, AI4's arrays are
	 * sized for it and it is scaled to the display. Any exception shows the map error, whose
	 * button closes the activity, and returns false.
	 */
	private boolean newGame(boolean isMulti) {
		Map map;
		setLoadingTextRunnable(R.string.loading_map_create);
		try{
			if ((game != null)&&(game.isMultiplayer())) {
				// game loaded, just need to re-init
				map = game.getMap();
			} else {
				// game not loaded or is local
				map = new Map(this, mapfile);
				AI4.initArrays(map);
				DisplayMetrics metrics = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(metrics);
				map.setScale(metrics.widthPixels, metrics.heightPixels);
			}
			newGame(map, playerMap, isMulti);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			runOnUiThread(new Runnable() {
				public void run() {
					alertMapError(GameActivity.this, finishListener);
				}
			});
			return false;
		}
	}
	
	/**
	 * Records the current game id, builds Game from gameInstance, and reuses the layout only for
	 * multiplayer; otherwise a new layout replaces the old one and menuView is reset so toggleMenu
	 * inflates again. Each call starts a new ai list and, for tutorials, a new tutorial thread.
	 */
	private void newGame(Map map, int[] playerMap, boolean isMulti) {
		if (isMulti) {
			SettingsManager.setUseMultiplayer(true);
			if (multiLoader == null) multiInit(multiID);
		}
		
		playingGame = isMulti ? multiID : GameActivity.LOCAL_ID;
		
		setLoadingTextRunnable(R.string.loading_map_populate);
		
		// create/store game
		game = new Game(gameInstance, this, isMulti);
		game.init(map, playerMap);
		
		// load ui
		setLoadingTextRunnable(R.string.loading_finishing);
		if ((gameLayout2 != null)&&(game.isMultiplayer())) {
			// map updated
			gameLayout2.setGame(game);
			
		} else {
			Log.v("drisk", "create gameLayout");
			if (gameLayout2 != null) {
				gameLayout2.destroy();
			}
			gameLayout2 = new GameLayout2(this, game);			
			menuView = null;
		}
		gameLayout2.getReplayBar().setReplay(replayLoaded);
		Game.getReplay().addTurn(game);
		
		// config ai
		ai = new ArrayList<AIBase>();
		
		if (isTutorial()) {
			tutorialThread = new Tutorial(this);
			tutorialThread.start();
		}
	}
	
	@SuppressWarnings("deprecation")
	public void toggleMenu() {
		RelativeLayout gameLayout = (RelativeLayout) findViewById(R.id.gameLayout);				
		if (menuView == null) {					
			createMenuView(gameLayout);						
			menuView = (LinearLayout) gameLayout.findViewById(R.id.menu);
			hookMenuItems(menuView, false);
		} else {
			menuView.setVisibility(menuView.getVisibility() == View.VISIBLE ? 
					View.INVISIBLE : View.VISIBLE);
		}
		prepareMenu(menuView);
	}
	
	public void hideMenu() {
		if (menuView != null) menuView.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Multiplayer takes priority over tutorial when picking the layout; the inflated menu is
	 * attached straight into gameLayout.
	 */
	private void createMenuView(RelativeLayout gameLayout) {
		int layoutID;
		if (game.isMultiplayer()) {
			layoutID = R.layout.menu_game_multi;
		} else if (isTutorial()) {
			layoutID = R.layout.menu_game_tutorial;
		} else {
			layoutID = R.layout.menu_game_local;
		}
		
		LayoutInflater inflater = (LayoutInflater) 
			getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(layoutID, gameLayout);
	}
	
	/**
	 * Only disables withdraw, when the game is over or the account id is not in multiMap as an
	 * exact value; nothing in this method enables it again.
	 */
	private void prepareMenu(LinearLayout menuView) {
		if (game.isMultiplayer()) {
			if (game.isGameOver() || MultiUtil.linearSearch(multiMap, getAccount().getID()) == -1) {
				// disable withdraw when over or not playing
				setButtonEnabled(menuView.findViewById(R.id.withdraw), false);
			}
			setButtonEnabled(menuView.findViewById(R.id.refresh), refreshEnabled);
		} else {
			if (!tutorial) {
				setButtonEnabled(menuView.findViewById(R.id.save_game), !game.isGameOver());
			}
		}
	}
	
	/**
	 * The button must be a LinearLayout; its children are set too so their look follows the state.
	 */
	private void setButtonEnabled(View button, boolean flag) {
		LinearLayout layout = (LinearLayout) button;
		layout.setEnabled(flag);
		for (int i = 0; i < layout.getChildCount(); i++) {
			layout.getChildAt(i).setEnabled(flag);
		}
	}
	
	/**
	 * Highlights an item while the finger is inside its bounds and fires it only on ACTION_UP
	 * inside them; returning true keeps every touch event for the item.
	 */
	private void hookMenuItems(ViewGroup menuView, final boolean smallMenu) {
		for (int i = 0; i < menuView.getChildCount(); i++) {
			View item = menuView.getChildAt(i);
			item.setOnTouchListener(new View.OnTouchListener() {
				private Rect mBounds = new Rect();
				public boolean onTouch(View v, MotionEvent e) {
					v.getDrawingRect(mBounds);
					boolean touchedView = mBounds.contains((int) e.getX(), (int) e.getY());
					v.setBackgroundResource(touchedView ? 
							(smallMenu ? R.drawable.menu_bar_replay_on : R.drawable.menu_on) :
							0);
					if (e.getAction() == MotionEvent.ACTION_UP) {
						if (touchedView) fireMenuItem(v);
						v.setBackgroundResource(0);
					}
					return true;
				}
			});	
		}
	}
	
	/**
	 * Every item closes the menu after running; main menu quits without asking once the game is
	 * over or in a tutorial.
	 */
	private void fireMenuItem(View item) {
		getGameLayout().getGameActivity().playGeneralSound(SoundManager.FX_EVENT_TAP);
		if (item.getId() == R.id.main_menu) {
			if (game.isGameOver() || tutorial) {
				finish();
			} else {
				confirmQuit();
			}
		} else if (item.getId() == R.id.withdraw) {
			confirmWithdraw();
		} else if (item.getId() == R.id.settings) {
			openSettings();
		} else if (item.getId() == R.id.save_game) {
			saveGame();
		} else if (item.getId() == R.id.load_game) {
			loadGame();
		} else if (item.getId() == R.id.help) {
			showHelp();
		} else if (item.getId() == R.id.refresh) {
			if (tutorial) {
				restartTutorial();
			} else {
				multiLoad();
			}
		}
		hideMenu();
	}
	
	/**
	 * Tutorials are always landscape; otherwise the setting chooses device sensor, fixed portrait,
	 * fixed landscape, or the map's own shape.
	 */
	public boolean isLandscapeMode() {
		if (game.isTutorial()) {
			// always landscape mode
			return true;
		}
		boolean landscape = true;
		if (SettingsManager.mapOrientation() == SettingsManager.MAP_ORIENTATION_DEVICE) {
			landscape = orientationListener.isLandscape();
		} else if (SettingsManager.mapOrientation() == SettingsManager.MAP_ORIENTATION_PORTRAIT) {
			landscape = false;
		} else if (SettingsManager.mapOrientation() == SettingsManager.MAP_ORIENTATION_LANDSCAPE) {
			landscape = true;
		} else {
			landscape = game.getMap().isLandscape();
		}
		return landscape;
	}
	
	/**
	 * The layout is only told when the orientation value actually changes.
	 */
	public void checkOrientation() {
		int check = isLandscapeMode() ? ORIENTATION_LANDSCAPE : ORIENTATION_PORTRAIT;
		if (orientation != check) {
			orientation = check;
			gameLayout2.orientationChanged();			
			System.gc();
		}
	}
	
	/**
	 * Mode changes are ignored once the game is over.
	 */
	private void setViewMode(int mode) {
		if (!game.isGameOver()) {
			viewMode.setMode(mode);
			gameLayout2.viewModeChanged();
		}
	}
	
	public ViewMode getViewMode() {
		return viewMode;
	}

	/**
	 * Stops and waits for the old tutorial, then resets the layout so onCreateComplete sees a
	 * fresh container before a new game is built from the intent.
	 */
	private void restartTutorial() {
		tutorialThread.onDestroy();
		tutorialWait();
		setContentView(R.layout.game_activity);
		createGame(null, false);
	}
	
	/**
	 * Blocks the calling thread, polling every 200 ms until the tutorial thread stops.
	 */
	private void tutorialWait() {
		while (tutorialThread.isTutorialing()) {
			// busy wait
			Log.v("drisk", "tutorial wait");
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Does nothing while a dialog is showing, so repeated triggers collapse into one load.
	 */
	public void multiLoad() {
		Log.v("drisk-m", "multiLoad");
		if ((loadingDialog == null)||(!loadingDialog.isShowing())) {
			if (gameLayout2 != null) gameTransform = gameLayout2.getTransform();
			
			runOnUiThread(dialogLoadingRunnable);
			if (multiLoader == null) multiInit(multiID);
			multiLoader.load();	
		}
	}
	
	/**
	 * Ignored for local games; postOnTurn is cleared before the post starts.
	 */
	public void multiPost() {
		if (game.isMultiplayer()) {
			Log.v("drisk-m", "multiPost");
			runOnUiThread(dialogSendingRunnable);
			noPostOnTurn();
			multiPoster.post();
		}
	}
	
	private void showHelp() {
		Intent driskHelp = new Intent(this, HelpActivity.class);
		startActivity(driskHelp);
	}
	
	/**
	 * Back closes the menu, then the overlay, and then quits, asking first unless the game is
	 * over, a tutorial, or another player's multiplayer turn. While loading, back and menu are
	 * consumed without effect.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		boolean handled = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) { 
			if (!mLoading) {
				if (menuView != null && menuView.getVisibility() == View.VISIBLE) {
					hideMenu();
				} else if (getOverlay() != null && getOverlay().isOpen()) {
					getOverlay().close();
				} else if (game == null) {
					finish();
				} else if (game.isGameOver() || tutorial) {
					finish();
				} else {
					if (game.isMultiplayer()) {
						if (game.isAccountTurn()) {
							confirmQuit();
						} else {
							finish();
						}
					} else {
						confirmQuit();
					}
				}
			}
		} else if (keyCode == KeyEvent.KEYCODE_MENU) {
			if (!mLoading) toggleMenu();
		} else {
			handled = super.onKeyDown(keyCode, msg);
		}
		
		return handled;
	}	
	
	private void openSettings() {
		// The local settings screen is opened with game-mode changes disabled.
		if (game.isMultiplayer()) {
			Intent i = new Intent(this, SettingsActivityMultiGame.class);
			startActivity(i);
		} else {
			Intent i = new Intent(this, SettingsActivity.class);
			i.putExtra("SettingsActivity.disableGameMode", true);
			startActivity(i);
		}
	}
	
	private void loadGame() {		
		// The chosen file comes back through onActivityResult with LOAD_SELECT.
		Intent i = new Intent(this, LocalSaveActivity.class);
		i.putExtra(LocalSaveActivity.SAVING, false);
		startActivityForResult(i, LocalSaveActivity.LOAD_SELECT);
	}
	
	private void saveGame() {		
		// The chosen name comes back through onActivityResult with SAVE_SELECT.
		Intent i = new Intent(this, LocalSaveActivity.class);
		i.putExtra(LocalSaveActivity.SAVING, true);
		startActivityForResult(i, LocalSaveActivity.SAVE_SELECT);
	}
	
	private void confirmQuit() {
		// Not cancelable, so it can only be closed through yes, which closes the activity, or no.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(R.drawable.dialog_icon_drisk);
		builder.setTitle(R.string.app_name);
		builder.setMessage(game.isMultiplayer() ? R.string.confirm_multi_quit : R.string.confirm_quit);
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.dialog_yes, finishListener);
		builder.setNegativeButton(R.string.dialog_no,
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	private void confirmWithdraw() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(R.drawable.dialog_icon_drisk);
		builder.setTitle(R.string.app_name);
		builder.setMessage(R.string.confirm_withdraw);
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.dialog_yes,
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {				
					launchWithdraw();				
				}
			});
		builder.setNegativeButton(R.string.dialog_no,
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
		AlertDialog alert = builder.create();
		alert.show();
	}	
	
	/**
	 * Removing SAVE_FILE from the intent matters because asyncCreate reads it before the bundle,
	 * and would otherwise reload the first file instead of the bundle built here.
	 */
	@Override
	public void onActivityResult(int req, int resultcode, Intent data) {
		super.onActivityResult(req, resultcode, data);
		Log.v("drisk", "activityResult req: " + req + ", result: " + resultcode + ", data: " + data);
		if (req == LocalSaveActivity.LOAD_SELECT) {
			if (resultcode == Activity.RESULT_OK) {
				try{
					Log.v("drisk", "instance from file");
					SaveGame sg = SaveGame.fromFile(data.getStringExtra(GameActivity.SAVE_FILE));
					Bundle b = new Bundle();
					sg.loadBundle(b);
					getIntent().removeExtra(GameActivity.SAVE_FILE);
					startLoading(b);
				} catch (Exception e) {
					alertStorageError(this, null);
					e.printStackTrace();
				}
			}
		} else if (req == LocalSaveActivity.SAVE_SELECT) {
			if (resultcode == Activity.RESULT_OK) {
				String save = data.getStringExtra(GameActivity.SAVE_FILE);
				saveGame(save, false);
			}		
		}
	}
	
	private void saveGame(String filename, boolean autosave) {
		// Local games only; tutorial and multiplayer saves are no-ops.
		if (isTutorial() || getGame().isMultiplayer()) {
			return;
		}
		
		Bundle gameToSave = new Bundle();
		SaveGame.populateBundle(gameToSave, game, mapfile, playerMap);
        
        try {
			// The file is SAVE_DIR under external storage plus the name and ".drisk", so
			// "_autosave" becomes "_autosave.drisk"; autosave failures are silent.
			File baseDir = new File(Environment.getExternalStorageDirectory(), SAVE_DIR);
			File file = new File(baseDir, filename + SAVE_FILE_EXT);
			SaveGame.toFile(file.getAbsolutePath(), gameToSave);
		} catch (IOException e) {
			if (!autosave) alertStorageError(this, null);
		}
	}
	
	private Runnable dialogLoadingRunnable = new Runnable() {
		public void run() {
			showDialogLoading();
		}
	};
	private Runnable dialogSendingRunnable = new Runnable() {
		@Override
		public void run() {
			showDialogSending();
		}
	};
	
	/**
	 * Not cancelable; it stays until a load or post callback dismisses it.
	 */
	private void showDialogLoading() {
		hideMenu();
		loadingDialog = new ProgressDialog(this);
		loadingDialog.setIcon(R.drawable.dialog_icon_drisk);
		loadingDialog.setTitle(R.string.app_name);
		loadingDialog.setMessage(getResources().getText(R.string.multi_loading_game));
		loadingDialog.setCancelable(false);
		loadingDialog.setIndeterminate(true);
		loadingDialog.show();		
	}
	
	private void showDialogSending() {
		hideMenu();
		loadingDialog = new ProgressDialog(this);
		loadingDialog.setTitle(R.string.app_name);
		loadingDialog.setMessage(getResources().getText(R.string.multi_sending_game));
		loadingDialog.setIcon(R.drawable.dialog_icon_drisk);
		loadingDialog.setCancelable(false);
		loadingDialog.setIndeterminate(true);
		loadingDialog.show();
	}
	
	public void autosave() {
		// Any failure is only logged, so an autosave never interrupts play.
		try {
			saveGame("_autosave", true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Shared by the dialogs whose only outcome is leaving the game.
	 */
	private final DialogInterface.OnClickListener finishListener = 
			new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                	finish();
                }
            };
            
    /**
     * Rounds to the nearest int; with SCALE 2.25, 10 becomes 22.5 and rounds to 23.
     */
    public static int scale(int value) {
    	return Math.round(SCALE * value);
    }
    
    public static float scale(float value) {
    	return SCALE * value;
    }
    
    @Override
    public void finish() {
		Log.v("drisk", "finish");
		
		// Stops the background creation thread if it is still running.
		if (mLoadingThread != null)
			mLoadingThread.interrupt();
		
		boolean fromNotification = false;
		if(getIntent().getExtras() != null)
    		fromNotification = getIntent().getExtras().getBoolean(GameActivity.GAME_FROM_NOTIFICATION);
		
		
    	// A multiplayer game opened from a notification returns to MainOnlineActivity with
    	// CLEAR_TOP, and mAlreadyFinished makes any later call do nothing.
    	if(game != null && game.isMultiplayer() && fromNotification){
    		if(!mAlreadyFinished){
    			mAlreadyFinished = true;
	    		Intent i = new Intent(getApplicationContext(), MainOnlineActivity.class);
	    		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    		startActivity(i);
				super.finish();
    		}
    	}
    	else{
    		super.finish();
    	}
    }
    
    public boolean playerSkipped(Player player) {
		return (getPlayerStatus(player.getId()) == Protocol.PLAYER_STATUS_SKIPPED);
	}
    
    public boolean playerSkipped(int playerNum) {
		return (getPlayerStatus(playerNum) == Protocol.PLAYER_STATUS_SKIPPED);
	}
	
	public boolean playerWithdrawn(Player player) {
		return playerWithdrawn(player.getId());
	}
	
	public boolean playerWithdrawn(int playerNum) {
		return (getPlayerStatus(playerNum) == Protocol.PLAYER_STATUS_GONE);
	}
	
	/**
	 * Kicks when a skip limit is set and the player's skip count has reached it, so a limit of 3
	 * kicks on the third skip.
	 */
	public boolean kickPlayer(Player currentPlayer) {
		return ((SettingsManager.multiSkipMax() != SettingsManager.SKIP_MAX_NONE) && 
				(getPlayerSkips(currentPlayer.getId()) >= SettingsManager.multiSkipMax()));
	}
    
    // ***************************************
	// sensors
	
	public void onShakeEvent() {
		if (gameLayout2 != null) gameLayout2.onShakeEvent();
	}
	
	/**
	 * Plays a turn sound at full volume, depending on the sound settings
	 * and whose turn it is.
	 * 
	 * @param priority		the sound ID to play.
	 */
	public void playTurnSound(int priority) {
		// Plays when sound is not off, when the setting is not human-only or the player is human,
		// and, in multiplayer, only on the account's turn or an AI turn.
		if (SettingsManager.playSound() != SettingsManager.SOUND_NEVER) {
			if (SettingsManager.playSound() != SettingsManager.SOUND_HUMAN ||
					!game.getCurrentPlayer().isAI()) {
				if (!game.isMultiplayer() || game.isAccountTurn() || game.getCurrentPlayer().isAI()) {
					SoundManager.playSound(priority, 1.0f);
				}
			}
		}
	}
	
	/**
	 * Plays an event sound with full volume. Does not check whether AI turn.
	 * 
	 * @param sound			the sound ID to play.
	 */
	public void playGeneralSound(int sound) {
		// Only the global sound setting is checked.
		if (SettingsManager.playSound() != SettingsManager.SOUND_NEVER) {
			SoundManager.playSound(sound, 1.0f);
		}	
	}	
	
	// ***************************
	// Logging
	
	public static void textLog(String message) {
		// Appends one line, prefixed with month, day and time, to log.txt in the save directory;
		// IO errors are ignored.
		try {
			File baseDir = new File(Environment.getExternalStorageDirectory(), GameActivity.SAVE_DIR);
			
			File instFile = new File(baseDir, "log.txt");
			instFile.createNewFile();
			FileWriter output = new FileWriter(instFile, true);
			SimpleDateFormat fmt = new SimpleDateFormat("[ MM/dd HH:mm:ss ] ");
			
			output.write(fmt.format(new Date()) + message + "\n");
			output.close();
		} catch (IOException e) {
		}
	}
	
	// ***** 
	// Threading
	
	private static class VisibilityRunnable implements Runnable {
		/**
		 * Keyed by view, so several requests before the UI thread runs collapse into the last
		 * visibility for each view.
		 */
		private final ConcurrentHashMap<View, Integer> mVisMap;
		
		public VisibilityRunnable() {
			mVisMap = new ConcurrentHashMap<View, Integer>();
		}
		
		public void setVisibility(View v, int visibility) {
			mVisMap.put(v, visibility);
		}
		
		@Override
		public void run() {
			// Each entry is applied and then removed, so a later run applies only new requests.
			Iterator<java.util.Map.Entry<View, Integer>> it = mVisMap.entrySet().iterator();
			while (it.hasNext()) {
				java.util.Map.Entry<View, Integer> entry = it.next();
				entry.getKey().setVisibility(entry.getValue());
				it.remove();
			}
		}
	};
	
	/**
	 * One shared instance, so posting it several times still applies each request once.
	 */
	private VisibilityRunnable visRunnable = new VisibilityRunnable();
	
	public void postVisibility(final View v, final int visibility) {
		visRunnable.setVisibility(v, visibility);
		runOnUiThread(visRunnable);
	}
	
	// ************************************
	// AI weights
	
	public static String[] readAI() {
		// Returns null when ai.txt cannot be read, for example when it does not exist.
		try {
			File baseDir = new File(Environment.getExternalStorageDirectory(), GameActivity.SAVE_DIR);
			
			File instFile = new File(baseDir, "ai.txt");
			
			FileReader input = new FileReader(instFile);
			BufferedReader buffer = new BufferedReader(input);
			
			ArrayList<String> lines = new ArrayList<String>();
			try {
				String line = buffer.readLine();
				while (line != null) {
					lines.add(line);
					line = buffer.readLine();
				}
			} finally {
				input.close();
			}
			
			return lines.toArray(new String[lines.size()]);
			
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Overwrites ai.txt with one line per entry.
	 */
	public static void writeAI(String[] ai) {
		try {
			File baseDir = new File(Environment.getExternalStorageDirectory(), GameActivity.SAVE_DIR);	
			File instFile = new File(baseDir, "ai.txt");
			instFile.createNewFile();
			Log.v("drisk-a", "writeAI " + ai.length);
			FileWriter output = new FileWriter(instFile, false);
			BufferedWriter buffer = new BufferedWriter(output);
			try {
				for (int i = 0; i < ai.length; i++) {	
					buffer.write(ai[i] + "\n");
				}
			} finally {
				buffer.close();
				output.close();
			}
		
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public static void randomizeAIWeights() {
		String[] lines = readAI();
		float[] weights;
		if (lines == null) {
			// no lines defined, so make one
			lines = new String[7];
			weights = AI3.WEIGHT_DEFAULTS;
			lines[0] = AI3.saveWeights(weights);
		} else {
			// use best weights
			weights = AI3.parseWeights(lines[0]);
		}
		// randomize weights from best
		for (int i = 1; i < lines.length; i++) {
			lines[i] = randomizeAIWeights(weights);
		}
		writeAI(lines);
	}
	
	private static String randomizeAIWeights(float[] weights) {
		// The clone keeps the caller's array, such as WEIGHT_DEFAULTS, unchanged; each weight
		// moves up or down by TRAIN_MARGIN times itself.
		weights = weights.clone();
		Random r = new Random();
		for (int i = 0; i < weights.length; i++) {
			weights[i] += (r.nextBoolean() ? 1 : -1) * AIBase.TRAIN_MARGIN * weights[i];
		}
		return AI3.saveWeights(weights);
	}
	
	public static void saveBestAI(AI3 ai) {
		String[] lines = readAI();
		if (lines == null) {
			lines = new String[7];
			Arrays.fill(lines, AI3.saveWeights(AI3.WEIGHT_DEFAULTS));
		}
		lines[0] = AI3.saveWeights(ai.getWeights());
		writeAI(lines);
	}
}

/*
 * Runs one risk-style board game: setup, turn rotation, stage changes, dice combat, card
 * redemption and fortify reachability. Construction picks the shared random source, then init
 * either restores a saved bundle or builds a new board, and boardSetupOwn, boardSetupPlace and
 * nextStage move play through ownership, placing, reinforce, attack and fortify. nextPlayer draws
 * the earned card, rotates the turn, records it in the static replay and hands control to the AI
 * or the user. The dice buffer, random source and replay are static, so each new Game replaces
 * state shared by every caller of getRandom and getReplay.
 */
package com.game.drisk;

import android.os.Bundle;
import android.util.Log;

import com.game.drisk.ai.AI;
import com.game.drisk.ai.AI4;
import com.game.drisk.ai.AIBase;
import com.game.drisk.app.GameActivity;
import com.game.drisk.maps.Link;
import com.game.drisk.maps.Map;
import com.game.drisk.maps.Territory;
import com.game.drisk.multi.GameState;
import com.game.drisk.multi.MultiUtil;
import com.game.drisk.replay.Event;
import com.game.drisk.replay.Replay;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

public class Game {
	
	/**
	 * Stage values are ordered: nextPlayer treats anything below STAGE_REINFORCE as board setup,
	 * so new stages must keep this order.
	 */
	public static final int STAGE_OWNERSHIP = 0;
	public static final int STAGE_PLACING = 1;
	public static final int STAGE_REINFORCE = 2;
	public static final int STAGE_ATTACK = 3;
	public static final int STAGE_FORTIFY = 4;
	/**
	 * Used as a bit flag in a multiplayer stage value (tested with &), so it sits apart from the
	 * 0..4 stage range.
	 */
	public static final int STAGE_DONE = 32;
	
	public static final int MINIMUM_REINFORCE = 3, MILITIA_STRENGTH = 3; // game rules configuration.
	public static final boolean DEV_SERVER = false, SKIP_LICENSE = true, DEV_PORTS = false;
	public static final boolean MAPRENDER = false;
	public static final int DISTRIBUTE = 0, DISTRIBUTE_AMAZON = 1, DISTRIBUTE_GOOGLE = 0, DISTRIBUTE_MOBIROO = 2, DISTRIBUTE_SPRINT = 3;
	public static int DI_NONE = -1;
	private static final int DICE_BUFFER = 256;
	
	/**
	 * Static buffer shared by every Game. checkRolls refills it before it runs low or when the die
	 * size changes.
	 */
	private static int[] DICE_ROLLS = new int[DICE_BUFFER]; // buffered dice rolls.
	/**
	 * DICE_ROLL_MAX starts at 0, which never equals 6 or 9, so the first checkRolls call always
	 * fills the buffer despite the index starting at the end.
	 */
	private static int DICE_INDEX = DICE_BUFFER - 1, DICE_ROLL_MAX = 0;
	
	private GameActivity gameActivity;
	private Map map;
	private int stage, availableTroops, turn, turnCount, cardSet;
	private boolean multiplayer, gameOver;
	private int[] attackRoll = null, defendRoll = null; // last rolls, kept for the dice display.

	private static Random RANDOM;
	
	private static Replay replay;
	private Bundle save;
	
	public Game(Bundle saveInstanceState, GameActivity gameActivity, boolean multiplayer) {
		this.save = saveInstanceState;
		this.gameActivity = gameActivity;
		
		// Creating a Game replaces the static replay, so earlier turns recorded through getReplay
		// are dropped.
		replay = new Replay();
		
		if (multiplayer) {
			// A multiplayer seed comes from the game ID, or from the saved state's update value
			// once a state exists. A given seed always yields the same roll sequence.
			int gameID = gameActivity.getGameState() == null ? gameActivity.getMultiGameID() : gameActivity.getGameState().getUpdated();
			RANDOM = new Random(gameID);
		} else {
			RANDOM = new Random();
		}
		
		this.multiplayer = multiplayer;
	}
	
	public static Random getRandom() {
		return RANDOM;
	}
	
	public static Replay getReplay() {
		return replay;
	}
	
	/**
	 * init must run before any turn logic, because map, turn and stage are all set here.
	 */
	public void init(Map map, int[] traits) {
		gameOver = false;
		
		this.map = map;
		getMap().initPlayers(traits);
		
		if (save != null) {
			
			Log.v("drisk", "restore Game.init()");
			
			turn = save.getInt("turn");
			setStage(save.getInt("stage"));
			turnCount = save.getInt("turnCount");
			
			cardSet = save.getInt("card_set");
			
			getMap().restoreCards(save.getStringArray("map_cards"));
			
			map.loadTerritories(
					save.getIntArray("map_ownership")
					, save.getIntArray("map_troops"));
			
			if (!multiplayer) {
				// Single player only: the game mode is taken from whether the saved troop map
				// contains a capital.
				SettingsManager.putGameMode(Map.containsCapital(save.getIntArray("map_troops")) ? SettingsManager.GAME_MODE_CAPITAL : SettingsManager.GAME_MODE_DOMINATION);
				
				// The saved pool then replaces the count computed here. Passing false stops a
				// five-card auto-redeem from advancing cardSet.
				updateTroopsCards(false);
				setAvailableTroops(save.getInt("available_troops"));
			}
			
		} else {
			// random starting turn, if enabled
			turn = SettingsManager.randomStart() ? Game.getRandom().nextInt(getMap().getPlayerCount()) : 0;
			turnCount = 1;
			
			if (isMultiplayer()) { // go to first human turn
				// Multiplayer starts on the first human at or after the chosen seat. For example,
				// with players 0 and 1 as AI and 2 as human, turn 0 becomes 2.
				turn = getNextHumanTurn(turn);
			}
			
			setStage(STAGE_REINFORCE);
			
			cardSet = 0;
			int deployMethod = SettingsManager.deploymentMethod();

			if (gameActivity.isTutorial()) {
				// The tutorial forces seat 0, fully automatic deployment and one card each of
				// types 1, 2 and 3.
				turn = 0;
				deployMethod = SettingsManager.DEPLOYMENT_OWN_AUTO | SettingsManager.DEPLOYMENT_PLACE_AUTO;
				
				getMap().getPlayerAt(0).addCard(new Card(Card.TYPE_1));
				getMap().getPlayerAt(0).addCard(new Card(Card.TYPE_2));
				getMap().getPlayerAt(0).addCard(new Card(Card.TYPE_3));
			}
			
			boardSetupOwn(map, deployMethod);
		}
	}
	
	/**
	 * Manual ownership leaves every territory empty and stops in STAGE_OWNERSHIP. Otherwise
	 * territories are assigned automatically or randomly, then placement follows at once.
	 */
	private void boardSetupOwn(Map map, int setupType) {
		Log.v("drisk", "boardSetupOwn "+setupType);
		if (SettingsManager.masked(setupType, SettingsManager.DEPLOYMENT_OWN_MANUAL)) { // own manual
			map.initEmptyTerritories();
			setStage(STAGE_OWNERSHIP);
		} else { // own auto
			if (SettingsManager.masked(setupType, SettingsManager.DEPLOYMENT_OWN_AUTO)) {
				map.initTerritoriesAutoOwn(gameActivity.getStatsTracker(), turn, new AI(gameActivity, null));
			} else if (SettingsManager.masked(setupType, SettingsManager.DEPLOYMENT_OWN_RANDOM)) {
				map.initTerritoriesRandomOwn(gameActivity.getStatsTracker(), turn);
			}
			boardSetupPlace(map, new AI4(gameActivity, null), setupType);
		}
	}
	
	/**
	 * The placement pool and STAGE_PLACING are set first. Any non-manual method then fills troops
	 * at once and skips straight to a fresh reinforce count for the current turn.
	 */
	private void boardSetupPlace(Map map, AIBase ai, int setupType) {
		setAvailableTroops(getMap().getPlacementTroops(getCurrentPlayer()));
		setStage(STAGE_PLACING);
		
		if (!SettingsManager.masked(setupType, SettingsManager.DEPLOYMENT_PLACE_MANUAL)) { // place manual
			if (SettingsManager.masked(setupType, SettingsManager.DEPLOYMENT_PLACE_AUTO)) {
				this.map.initTroopsAuto(gameActivity.getStatsTracker(), turn, ai);
			} else if (SettingsManager.masked(setupType, SettingsManager.DEPLOYMENT_PLACE_RANDOM)) {
				this.map.initTroopsRandom(gameActivity.getStatsTracker());
			} else if (SettingsManager.masked(setupType, SettingsManager.DEPLOYMENT_PLACE_EVEN)) {
				this.map.initTroopsEven(gameActivity.getStatsTracker());
			}
			
			setStage(STAGE_REINFORCE);
			setAvailableTroops(0);
			reinforce();
		}
	}
	
	/**
	 * Rebuilds a multiplayer position from a GameState. Cards are restored after territories,
	 * because card restoring needs owners already set.
	 */
	public void initTransient(GameState gameState) {
		turn = gameState.getTurn();
		turnCount = gameState.getTurnCount();
		
		map.loadTerritories(
				gameState.getOwnerMap()
				, gameState.getTroopMap());
		
		// load the cards after the owner is set.
		map.restoreCards(MultiUtil.buildMapCards(gameActivity.getGameState().getPlayers(), gameState.getCards()));
		
		Log.v("drisk-m", "initTrans turn = "+turn+", stage = "+gameState.getStage());
		
		// A finished turn (DONE bit set) advances to the next player. Otherwise the stored stage
		// is resumed.
		if ((gameState.getStage() & STAGE_DONE) != 0) {
			gameActivity.postOnTurn();
			nextPlayer(false);
		} else {
			if (gameState.getStage() == STAGE_PLACING || gameState.getStage() == STAGE_REINFORCE) {
				// Without a conquest this turn, troops and cards are recomputed locally. With one,
				// the stored pool and cardSet are reused.
				if (!gameState.hasConquered()) {
					restoreCards(getCurrentPlayer(), gameActivity.getGameState());
					updateTroopsCards(true);
					
				} else {
					setAvailableTroops(gameState.getAvailableTroops());
					cardSet = gameState.getCardSet();
					
				}
			} else {
				cardSet = gameState.getCardSet();
			}
			
			setStage(gameState.getStage());
			getCurrentPlayer().setConqueredTerritory(gameState.hasConquered());
		}
		
	}
	
	/**
	 * Checks each seat once, starting at the given turn and wrapping. If every seat is AI, the
	 * turn held in the field is kept.
	 */
	private int getNextHumanTurn(int turn) {
		int next = turn;
		Player[] players = getMap().getPlayers();
		for (int i = 0; i < players.length; i++) {
			if (!players[next].isAI()) {
				return next;
			}
			next = (next + 1) % players.length;
		}
		
		// no human player found, keep the current turn
		return this.turn;
	}
	
	public boolean isMultiplayer() {
		return multiplayer;
	}
	
	public boolean runAI(Player player) {
		boolean isAI = player.isAI();
		if (isAI) {
			gameActivity.runAI(player);
		}
		return isAI;
	}
	
	public String getMultiName(int ownerIndex) {
		return gameActivity.getMultiName(ownerIndex);
	}
	
	public boolean isGameOver() {
		return gameOver;
	}
	
	public int getStage() {
		return stage;
	}
	
	public int getTurn() {
		return turn;
	}
	
	public int getTurnCount() {
		return turnCount;
	}
	
	public void incrementTurnCount() {
		turnCount++;
	}
	
	public int getCardSet() {
		return cardSet;
	}
	
	public Player getCurrentPlayer() {
		return getMap().getPlayerFromIndex(turn);
	}
	
	public Player getLocalPlayer() {
		// In multiplayer the local player is found by the activity's local index, not by whose
		// turn it is.
		return !multiplayer ? getCurrentPlayer() : getMap().getPlayerFromId(gameActivity.getLocalPlayerIndex());
	}
	
	public int getAvailableTroops() {
		return availableTroops;
	}
	
	public void addAvailableTroops(int count) {
		Log.v("drisk", "add troops: " + count);
		availableTroops += count;
	}
	
	public void setAvailableTroops(int count) {
		Log.v("drisk", "set troops: " + count);
		availableTroops = count;
	}
	
	public int getWorkingTroops() {
		// Total is the map's troops-in count for the current player plus the unspent pool.
		int troopsIn = getMap().getTroopsInCount(getCurrentPlayer());
		return troopsIn + getAvailableTroops();
	}
	
	public Map getMap() {
		return map;
	}
	
	public static void drawCard(Player player) {
		Log.v("drisk", "drawCard "+player);
		player.addCard(new Card(Card.randomType()));
	}
	
	public void reinforce() {
		int imports = getMap().getReinforceAmount(getCurrentPlayer());
		addAvailableTroops(imports);
	}
	
	/**
	 * Acts for a player who cannot: in ownership it claims the AI's best territory, and in
	 * placement it places one troop. Passing true to nextPlayer skips reporting a finished user
	 * turn.
	 */
	public void skipPlayer() {
		
		Log.v("drisk-m", "skipPlayer");
		
		if (stage == STAGE_OWNERSHIP) {
			AI ai = new AI(gameActivity, getCurrentPlayer());
			Territory next = ai.getBestOwnership();
			next.setOwner(getCurrentPlayer(), 2);
			next.setTroops(1, 1);
			// In capital mode, the first territory a player claims becomes their capital.
			if (map.getTerritoryCount(getCurrentPlayer()) == 1 && SettingsManager.gameMode() == SettingsManager.GAME_MODE_CAPITAL) {
				next.setCapital(true);
			}
			
			gameActivity.postOnTurn();
			
		} else if (stage == STAGE_PLACING && getMap().getPlacementTroops(getCurrentPlayer()) > 0) {
			AI ai = new AI(gameActivity, getCurrentPlayer());
			Territory next = ai.getBestPlacement();
			
			Log.v("drisk-m", "auto place 1 "+next);
			
			next.addTroopsIn(1);
			next.commitTroops(1);
			gameActivity.getStatsTracker().onReinforce(next, 1);
			
			Log.v("drisk-m", "auto place 2 "+next);
			
			gameActivity.postOnTurn();
			
		}
		
		nextPlayer(true);
		
	}
	
	public void runAfterSkipped(int newTurn) {
		Log.v("drisk-m", "runAfterSkipped (new turn: "+newTurn+")");
		// Cards for the outgoing player are restored from the multiplayer state before the turn
		// index changes.
		restoreCards(getCurrentPlayer(), gameActivity.getGameState());
		
		turn = newTurn;
		Log.v("drisk-r", "change replay turn: "+getCurrentPlayer());
		replay.getCurrentTurn().changePlayer((byte)getCurrentPlayer().getId());
		
		// A kicked player whose seat is not this account's is handed to the activity. Anyone else
		// is skipped automatically.
		if (gameActivity.kickPlayer(getCurrentPlayer()) && !isAccountTurn()) {
			gameActivity.nextPlayerGone();
		} else {
			skipPlayer();
		}
	}
	
	/**
	 * Ownership order wraps through every seat, for example seat 2 of 3 goes to 0, and each step
	 * counts as a turn.
	 */
	private void setNextOwnershipTurn() {
		turn = (turn + 1) % getMap().getPlayerCount();
		turnCount++;
		
		if (shouldRecordTurn(getCurrentPlayer())) {
			replay.addTurn(this);
		}
	}
	
	/**
	 * Steps past players whose placement pool is zero or less. Coming back to the starting seat
	 * means nobody has troops left, so placement ends.
	 */
	private void advancePlacementTurn() {
		int startedOn = turn;
		while (getAvailableTroops() <= 0) {
			turn = getMap().getNextPlayer(turn);
			setAvailableTroops(getMap().getPlacementTroops(getCurrentPlayer()));
			
			if (startedOn == turn) {
				nextStage();
				return;
			}
		}
		turnCount++;
		replay.addTurn(this);
	}
	
	public void nextPlayer(boolean isWithdraw) {
		
		// Nothing advances while the activity is not running.
		if (!gameActivity.isRunning()) return;
		
		if (stage < STAGE_REINFORCE) { // ownership stage or placing stage
			if (stage == STAGE_OWNERSHIP) { // ownership
				setNextOwnershipTurn();
				// Ownership ends once no territory is left with the no-player owner.
				if (getMap().getTerritoryCount(Player.PLAYER_NOPLAYER, 0) == 0) {
					nextStage();
				}
				
			} else if (stage == STAGE_PLACING) { // placement
				turn = getMap().getNextPlayer(turn);
				setAvailableTroops(getMap().getPlacementTroops(getCurrentPlayer()));
				advancePlacementTurn();
				
			}
			
			if (!runAI(getCurrentPlayer())) {
				userTurnStarted();
			}
			
		} else {
			
			Player player = getCurrentPlayer();
			// A card is drawn only at the end of a turn in which a territory was conquered, and
			// only when cards are enabled.
			if (player.hasConqueredTerritory() && SettingsManager.cardStyle() != SettingsManager.CARD_STYLE_OFF) {
				drawCard(player);
				player.setConqueredTerritory(false);
			}
			
			// Only a voluntary end of this account's multiplayer turn is reported. Skips pass true
			// and are not reported.
			if (isMultiplayer() && isAccountTurn() && !isWithdraw) {
				userTurnFinished();
			}

			turn = getMap().getNextPlayer(turn);
			turnCount++;
			
			Log.v("drisk-m", "nextPlayer -> "+getCurrentPlayer());
			
			if (shouldRecordTurn(getCurrentPlayer())) {
				replay.addTurn(this);
			}
			
			setStage(STAGE_REINFORCE);
			
			// Troops and cards are recomputed only for seats this device plays: any single-player
			// seat, an AI, or this account.
			if (!multiplayer || getCurrentPlayer().isAI() || isAccountTurn()) {
				updateTroopsCards(true);
			}
			
			boolean isAI = runAI(getCurrentPlayer());
			if (!isAI) {
				userTurnStarted();
			}
		}
	}
	
	/**
	 * A turn is recorded unless it is multiplayer, withdrawn players are not being recorded, and
	 * the player is a withdrawn human.
	 */
	private boolean shouldRecordTurn(Player player) {
		return !multiplayer || Replay.recordWithdrawn() || player.isAI() || !gameActivity.playerWithdrawn(player);
	}
	
	/**
	 * Every stage change goes through here so reinforce, attack and fortify each play their sound.
	 */
	private void setStage(int stage) {
		this.stage = stage;
		
		if (stage == STAGE_REINFORCE) {
			gameActivity.playTurnSound(SoundManager.FX_STAGE_REINFORCE);
		} else if (stage == STAGE_ATTACK) {
			gameActivity.playTurnSound(SoundManager.FX_STAGE_ATTACK);
		} else if (stage == STAGE_FORTIFY) {
			gameActivity.playTurnSound(SoundManager.FX_STAGE_FORTIFY);
		}
	}
	
	/**
	* Update the troops and cards values.
	* This may be called when the player should/will have cards already.
	*/
	public void updateTroopsCards(boolean withAutoRedeem) {
		Log.v("drisk", "updateTroopsCards for "+getCurrentPlayer()+", num cards => "+getCurrentPlayer().numCards());
		// During placement the pool is the placement count. In other stages it is rebuilt from
		// zero plus reinforcements, and exactly five cards forces a redeem.
		if (stage == STAGE_PLACING) {
			setAvailableTroops(getMap().getPlacementTroops(getCurrentPlayer()));
		} else {
			setAvailableTroops(0);
			reinforce();
			
			if (getCurrentPlayer().numCards() == 5) {
				autoRedeemCards(getCurrentPlayer(), withAutoRedeem);
			}
		}
	}
	
	private void restoreCards(Player player, GameState gameState) {
		// With no multiplayer state, nothing is restored. The player's card string is chosen by
		// their index among the map's players.
		if (gameState != null) {
			String[] cards = MultiUtil.buildMapCards(gameState.getPlayers(), gameState.getCards());
			Log.v("drisk-m", "restore cards: " + Arrays.toString(cards));
			player.restoreCards(cards[getMap().getPlayerIndex(player.getId())]);
		}
	}
	
	private void userTurnFinished() {
		gameActivity.userTurnFinished();
	}
	
	private void userTurnStarted() {
		gameActivity.getHandler().post(gameActivity.getUserTurnStartedRunnable());
	}
	
	public boolean isAccountTurn() {
		// AI seats are never account turns and single-player human seats always are. Multiplayer
		// asks the activity.
		return getCurrentPlayer().isAI() ? false : !isMultiplayer() ? true : gameActivity.accountTurn(getCurrentPlayer());
	}
	
	/**
	 * Leaving reinforce or attack commits pending troops and autosaves. Leaving fortify commits,
	 * passes the turn, then autosaves.
	 */
	public void nextStage() {
		Log.v("drisk", "nextStage() current stage = "+stage);
		if (stage == STAGE_OWNERSHIP) {
			boardSetupPlace(map, new AI(gameActivity, null), SettingsManager.deploymentMethod());
		} else if (stage == STAGE_PLACING) {
			setStage(STAGE_REINFORCE);
			setAvailableTroops(0);
			reinforce();
		} else if (stage == STAGE_REINFORCE) {
			setStage(STAGE_ATTACK);
			setAvailableTroops(0);
			getMap().commitTroops(true);
			
			gameActivity.autosave();
		} else if (stage == STAGE_ATTACK) {
			setStage(STAGE_FORTIFY);
			getMap().commitTroops(true);
			
			gameActivity.autosave();
		} else if (stage == STAGE_FORTIFY) {
			getMap().commitTroops(true);
			nextPlayer(false);
			
			gameActivity.autosave();
		}
	}
	
	public int getLink(Territory t1, Territory t2) {
		return getMap().getLink(t1, t2);
	}
	
	public void attackTerritory(Territory att, Territory def, int[] out) {
		
		// For example, a territory with 5 troops attacks with 4, and the defender has every troop
		// it holds.
		int attackTroops = att.getTroops(false) - 1; // one troop always stays behind.
		int defendTroops = def.getTroops(false);
		
		while (attackTroops > 0 && defendTroops > 0) {
			if (SettingsManager.combatResolution() == SettingsManager.COMBAT_1FOR1) {
				// In 1-for-1 mode each round removes one troop from each side. For example, 3
				// against 2 with quickAll goes to 2 against 1, then 1 against 0, and ends. A
				// 1-against-1 position stops without a result.
				if (attackTroops == 1 && defendTroops == 1) { // one will attack one. you can't win it, no chance to roll.
					break;
				} else {
					attackTroops--;
					defendTroops--;
					if (!SettingsManager.quickAll()) break;
				}
				continue;
			}
			
			// Each round rolls at most three attacker dice and two defender dice, but never more
			// than the troops on that side.
			int attackTroopCeiling = attackTroops > 3 ? 3 : attackTroops;
			int defendTroopCeiling = defendTroops > 2 ? 2 : defendTroops;
			
			attackRoll = new int[attackTroopCeiling];
			defendRoll = new int[defendTroopCeiling];
			
			for (int x = 0; x < attackTroopCeiling; x++) {
				// Called before every die so the buffer cannot run past its end.
				checkRolls();
				attackRoll[x] = DICE_ROLLS[DICE_INDEX];
				DICE_INDEX++;
			}
			
			for (int x = 0; x < defendTroopCeiling; x++) {
				checkRolls();
				defendRoll[x] = DICE_ROLLS[DICE_INDEX];
				DICE_INDEX++;
			}
			
			// After ascending sorts, the highest dice are at the end of each array.
			Arrays.sort(attackRoll);
			Arrays.sort(defendRoll);
			
			int a1Value = 0, a2Value = 0, d1Value = 1, d2Value = 1;
			a1Value = attackTroopCeiling > 0 ? attackRoll[attackTroopCeiling - 1] : 0;
			d1Value = defendTroopCeiling > 0 ? defendRoll[defendTroopCeiling - 1] : 0;
			a2Value = attackTroopCeiling > 1 ? attackRoll[attackTroopCeiling - 2] : 0;
			d2Value = defendTroopCeiling > 1 ? defendRoll[defendTroopCeiling - 2] : 0;
			
			while (attackTroopCeiling > 0 && defendTroopCeiling > 0) {
				// Ties go to the defender. For example, attack 2,5,6 against 4,6: 6 against 6
				// costs the attacker one troop, then 5 against 4 costs the defender one.
				if (a1Value > d1Value) {
					defendTroops--;
					
				} else {
					attackTroops--;
					
				}
				attackTroopCeiling--; defendTroopCeiling--;
				
				if (attackTroopCeiling > 0 && defendTroopCeiling > 0) {
					a1Value = a2Value;
					d1Value = d2Value;
					a2Value = attackTroopCeiling > 1 ? attackRoll[attackTroopCeiling - 2] : 0;
					d2Value = defendTroopCeiling > 1 ? defendRoll[defendTroopCeiling - 2] : 0;
				}
			}
			
			// Without quickAll, one round of dice is resolved per call.
			if (!SettingsManager.quickAll()) break;
			
		}
		
		gameActivity.getStatsTracker().onAttacked(att, def, attackTroops, defendTroops);
		
		// out must have room for two values: the attackers left (not counting the troop left
		// behind) and the defenders left.
		out[0] = attackTroops;
		out[1] = defendTroops;
		
	}
	
	public int[] getAttackDi() {
		return attackRoll;
	}
	public int[] getDefendDi() {
		return defendRoll;
	}
	
	private static int getDiceRollMax() {
		return SettingsManager.combatResolution() == SettingsManager.COMBAT_DICE_9 ? 9 : 6;
	}
	
	private static void checkRolls() {
		// Refills when the die size setting changes, or when the index passes 16 from the end.
		// That keeps all of one round's dice in a single buffer fill.
		if (DICE_ROLL_MAX != getDiceRollMax() || DICE_INDEX > DICE_ROLLS.length - 16) {
			DICE_ROLL_MAX = getDiceRollMax();
			for (int x = 0; x < DICE_ROLLS.length; x++) {
				DICE_ROLLS[x] = RANDOM.nextInt(DICE_ROLL_MAX) + 1;
			}
			DICE_INDEX = 0;
		}
	}
	
	public boolean checkGameOver() {
		if (SettingsManager.gameMode() == SettingsManager.GAME_MODE_DOMINATION) {
			gameOver = checkDominationVictory();
		}
		if (SettingsManager.gameMode() == SettingsManager.GAME_MODE_CAPITAL) {
			gameOver = checkCapitalVictory();
		}
		
		// Single-player stats only. The current player made the winning attack, so an AI winner
		// means the human lost.
		if (!multiplayer && gameOver) {
			SettingsManager.incrementLocalStat("games_finished", 1);
			if (getCurrentPlayer().isAI()) { // the ai who attacked me.
				SettingsManager.incrementLocalStat("player_losses", 1);
				SettingsManager.incrementLocalStat("ai_wins", 1);
				
			} else {
				SettingsManager.incrementLocalStat("player_wins", 1);
				SettingsManager.incrementLocalStat("ai_losses", 1);
			}
		}
		
		return gameOver;
	}
	
	private boolean checkDominationVictory() {
		return map.hasTotalControl(getCurrentPlayer());
	}
	
	private boolean checkCapitalVictory() {
		// Capital victory means the current player holds as many capitals as there are players.
		return map.getCapitalCount(getCurrentPlayer()) == map.getPlayerCount();
	}
	
	public void attackerWins(Territory att, Territory def, int attackTroops) {
		
		Player defPlayer = def.getOwner(false);
		Player attPlayer = att.getOwner(false);
		
		def.setOwner(attPlayer, 0);
		def.setTroops(attackTroops, 0);
		att.setTroops(1, 0);
		
		gameActivity.getStatsTracker().onConquer(attPlayer, defPlayer);
		
		getReplay().getCurrentTurn().addEvent(new Event(Event.TYPE_ATTACK_WIN, def.index, def.getOwner(false).getId(), false));
		getReplay().getCurrentTurn().addEvent(new Event(Event.TYPE_CHANGE_TROOPS, def.index, attackTroops, false));
		getReplay().getCurrentTurn().addEvent(new Event(Event.TYPE_CHANGE_TROOPS, att.index, 1, true));
		
		// A winning conquest closes the replay turn. Otherwise an eliminated defender's cards pass
		// to the attacker, who redeems sets until holding four or fewer.
		if (checkGameOver()) {
			getReplay().addTurn(this);
		} else {
			if (getMap().getTerritoryCount(defPlayer) == 0) {
				attPlayer.addCardsFrom(defPlayer);
				attPlayer.printCards();
				
				// check to autocycle cards down below 5.
				while (attPlayer.numCards() > 4) {
					autoRedeemCards(attPlayer, true);
					attPlayer.printCards();
				}
			}
			
			// This flag makes nextPlayer draw a card when the turn ends.
			if (!attPlayer.hasConqueredTerritory()) {
				attPlayer.setConqueredTerritory(true);
			}
		}
		
	}
	
	public void attackerLoses(Territory att, Territory def, int attackTroops, int defenderTroops) {
		
		// The attacker's remaining count excludes the troop that stayed behind, so it is added
		// back.
		att.setTroops(attackTroops + 1, 2); // +1 for the troop left behind.
		
		def.setTroops(defenderTroops, 1);
		
	}
	
	
	public int cardTroops() {
		return cardTroops(getCurrentPlayer());
	}
	
	public int cardTroops(Player p) {
		int value;
		switch(SettingsManager.cardStyle()) {
			case SettingsManager.CARD_STYLE_OFF:
				value = 2;
				break;
			case SettingsManager.CARD_STYLE_CLASSIC:
			default:
				value = cardValuesClassic();
				break;
			case SettingsManager.CARD_STYLE_RESET:
				// In reset style the set counter returns to 0 after six redemptions, so values
				// cycle 4, 6, 8, 10, 12, 15.
				if (cardSet == 6) {
					cardSet = 0;
				}
				value = cardValuesClassic();
				break;
			case SettingsManager.CARD_STYLE_VALUES:
				value = Card.CARDSET_VALUES[p.getTypeRedeemable()];
				break;
			case SettingsManager.CARD_STYLE_SINGLE:
				value = cardSet + 4;
				break;
			case SettingsManager.CARD_STYLE_DOUBLE:
				value = (cardSet * 2) + 4;
				break;
			case SettingsManager.CARD_STYLE_FIXED:
				value = 10;
				break;
		}
		return value;
	}
	
	private int cardValuesClassic() {
		// Classic values: sets 0 to 4 give 4, 6, 8, 10, 12. From set 5, each set adds 5: 15, 20,
		// 25 and so on.
		return cardSet < 5 ? (cardSet * 2) + 4 : ((cardSet - 4) * 5) + 10;
	}
	
	public void redeemCards(Player p, int type) {
		// The value is read before cardSet advances, so a first classic set is worth 4.
		int countArmies = cardTroops(p);
		
		if (type == Card.TYPE_ONEEACH) { // one of each type
			p.removeOneEach();
		} else {
			p.removeSet(type);
		}
		
		gameActivity.playTurnSound(SoundManager.FX_STAGE_REINFORCE);
		addAvailableTroops(countArmies);
		cardSet++;
	}
	
	public void autoRedeemCards(Player player, boolean withIncrement) {
		int countArmies = cardTroops(player);
		
		Log.v("drisk", "auto cards troops = " + countArmies);
		
		player.redeemCards();
		
		addAvailableTroops(countArmies);
		
		setStage(Game.STAGE_REINFORCE);
		
		// With false, the redeem adds troops without raising later set values.
		if (withIncrement) {
			cardSet++;
		}
	}
	
	public int getCountLinks() {
		return getMap().getCountLinks();
	}
	
	public Territory[] getFortifyTargets(Territory fromTerritory, boolean linked) {
		return linked ? getSupplyFortify(fromTerritory) : getNeighborFortify(fromTerritory);
	}
	
	private Territory[] getNeighborFortify(Territory fromTerritory) {
		ArrayList<Territory> list = new ArrayList<Territory>();
		
		Territory t;
		for (Link l : getMap().getLinksFrom(fromTerritory)) {
			t = l.getOther(fromTerritory);
			if (t.getOwner(false) == fromTerritory.getOwner(false)) {
				list.add(t);
			}
		}
		
		return list.toArray(new Territory[list.size()]);
	}
	
	private Territory[] getSupplyFortify(Territory fromTerritory) {
		ArrayList<Territory> list = new ArrayList<Territory>();
		
		getFortifyTargets_R(fromTerritory, list, fromTerritory.getOwner(false).getId());
		
		return list.toArray(new Territory[list.size()]);
	}
	
	/**
	 * Depth-first collection of every territory connected to start through the mover's own
	 * territories, start included. The contains check ends cycles.
	 */
	private void getFortifyTargets_R(Territory start, ArrayList<Territory> list, int properId) {
		// base case
		if (list.contains(start) || start.getOwner(false).getId() != properId) {
			return;
		}
		// general case
		list.add(start);
		
		Link[] connected = getMap().getLinksFrom(start);
		for (int x = 0; x < connected.length; x++) {
			
			getFortifyTargets_R(connected[x].getT1(), list, properId); // visit both ends; the contains check stops revisits.
			getFortifyTargets_R(connected[x].getT2(), list, properId);
		}
		
	}
	
	public void destroy() {
		
		// release references.
		gameActivity = null;
		save = null;
		
		// The map is destroyed through getMap before the field is cleared, because getMap reads
		// that field.
		getMap().destroy();
		map = null;
		
	}
	
	/**
	 * Negates the owner entry of every player with no territories. In a finished capital game it
	 * also negates everyone but the winner. Entries already negative are left unchanged. During
	 * ownership, only withdrawn users are negated. When turn is -1 the array is returned
	 * unchanged.
	 */
	public int[] flipMultiIfOut(int[] ownerMap, byte[] propertiesMap) {
		
		if (turn != -1 && stage != Game.STAGE_OWNERSHIP) {
			// check no territories
			for (int x = 0; x < ownerMap.length; x++) {
				if (getMap().getTerritoryCount(x) == 0 && ownerMap[x] > 0) { // don't flip if already flipped.
					ownerMap[x] *= -1;
				}
			}
			
			if (isGameOver() && SettingsManager.gameMode() == SettingsManager.GAME_MODE_CAPITAL) { // capitals: everyone but the winner is out
				for (int x = 0; x < ownerMap.length; x++) {
					if (ownerMap[x] >= 0 && getCurrentPlayer().getId() != x) { // don't flip if already flipped
						ownerMap[x] *= -1;
					}
				}
			}
			
		} else if (turn != -1) { // ownership stage: flip withdrawn players
			ownerMap = flipMultiIfWithdrawn(ownerMap, propertiesMap);
		}
		return ownerMap;
	}
	
	private int[] flipMultiIfWithdrawn(int[] ownerMap, byte[] propertiesMap) {
		for (int x = 0; x < ownerMap.length; x++) {
			if (MultiUtil.isUser(ownerMap[x])) {
				// Only positive entries are negated, so a second call does not flip a withdrawn
				// player back.
				if (gameActivity.playerWithdrawn(x) && ownerMap[x] > 0) {
					ownerMap[x] *= -1;
				}
			}
		}
		return ownerMap;
	}
	
	public boolean isTutorial() {
		return gameActivity.isTutorial();
	}
}

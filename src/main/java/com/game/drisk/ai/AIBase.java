/*
 * Runs a computer player on its own thread and drives the game through the same layout handlers a
 * touch would use, with pauses so each move is visible. run() first polls until the application
 * counts at most one AI. In a setup stage it does one action; otherwise it runs doStage for
 * reinforce, attack and fortify in turn. doStage asks the UI thread to advance the stage and waits
 * for the stage number to change. Subclasses supply the decisions, and the helpers here select
 * territories, play out attacks and fortifies, and count neighbours; fog-of-war visibility lives
 * in static arrays that initArrays must size first.
 */
package com.game.drisk.ai;

import android.util.Log;

import com.game.drisk.Game;
import com.game.drisk.Player;
import com.game.drisk.SettingsManager;
import com.game.drisk.app.GameActivity;
import com.game.drisk.maps.Continent;
import com.game.drisk.maps.Link;
import com.game.drisk.maps.Map;
import com.game.drisk.maps.Territory;
import com.game.drisk.ui2.GameLayout2;

import java.util.Arrays;
import java.util.HashSet;

public abstract class AIBase extends Thread implements Runnable {
	public static final float TRAIN_MARGIN = 0.1f; //10%
	public static final boolean TRAINING = false;
	/**
	 * Pause in milliseconds after each action, indexed by the AI speed setting: index 0 waits 1800
	 * ms and index 4 does not wait.
	 */
	private static final int DELAY_ACTION[] = {1800, 650, 150, 25, 0}; //indexed by ai speed setting
	private static final int DELAY_STAGE[] = {2500, 1200, 300, 50, 0}; //indexed by ai speed setting
	private static final int DELAY_TRAINING = 200;
	/**
	 * Static, so every AI instance shares one array; indexed by territory index and continent id,
	 * and null until initArrays runs.
	 */
	protected static boolean[] visibleTerritories = null;
	protected static boolean[] visibleContinents  = null;
	protected GameActivity application;
	protected GameLayout2 gameLayout2;
	protected Map map;
	protected Player player;
	private final StageRunnable stageRunnable;
	
	/**
	 * Must be called with the current map before any visibility rebuild or query, because the
	 * arrays are sized from that map's territory and continent counts.
	 */
	public static void initArrays(Map map) {
		AIBase.visibleTerritories = new boolean[map.getTerritories().length];
		AIBase.visibleContinents = new boolean[map.getContinents().length];
	}
	
	public void setPlayer(Player player) {
		this.player = player;
	}
	
	public Player getPlayer() {
		return player;
	}
	
	public AIBase(GameActivity application, Player player) {
		this.application = application;
		this.player = player;
		gameLayout2 = application.getGameLayout();
		this.map = application.getGame().getMap();
		stageRunnable = new StageRunnable(gameLayout2);
		setName("AI[player: " + this.player + "]");
	}
	
	public void run() {
		Log.v("drisk-a", "AI run ("+player+")");
		// Polls every 50 ms; if the delay fails because the thread was interrupted or the
		// application stopped, aiDone is still reported before leaving.
		while (application.numAI() > 1) {
			if (!delay(50)) { //wait, so multiple AIs don't run at same time
				finish();
				return;
			}
		}
		
		// Stages below STAGE_REINFORCE are setup stages, where one ownership or placement action
		// is done per run and the thread then ends.
		int stage = gameLayout2.getGame().getStage();
		if (stage < Game.STAGE_REINFORCE) {
			doInitial(stage);
			finish();
			return;
		}
		
		// The stage is read again after each doStage because doStage waits for the game to move
		// on, so the next iteration handles whatever stage the game is now in.
		while (stage != Game.STAGE_FORTIFY) {
			Log.v("drisk-a", "stage: "+ stage + " (" + player + ")");
			doStage(stage);
			if (!application.isRunning()) break;
			
			if (gameLayout2.getGame().isGameOver()) break;
			stage = gameLayout2.getGame().getStage(); //load new stage for following iteration
		}
		
		// Fortify is handled outside the loop so that the loop condition can end on it, and it is
		// skipped once the application stops or the game is over.
		if (application.isRunning() && !gameLayout2.getGame().isGameOver()) doStage(stage); //last stage
		
		finish();
		return;
	}
	
	/**
	 * Every return path of run() goes through here so the application is told exactly once that
	 * this AI has finished.
	 */
	private void finish() { //should only be called at end of run()
		application.aiDone(this);
	}
	
	/**waits long enough to remain at current stage*/
	private void stageWait(int stage) {
		while (stage == gameLayout2.getGame().getStage()) { //wait for stage change
			if (!delay(50)) return;
		}
	}
	
	/**
	 * The stage change is posted to the UI thread and returns at once, which is why doStage
	 * follows it with stageWait.
	 */
	protected void nextStage() {
		application.runOnUiThread(stageRunnable);
	}
	
	private class StageRunnable implements Runnable {
		private GameLayout2 gameLayout2;
		public StageRunnable(GameLayout2 gameLayout2) {
			this.gameLayout2 = gameLayout2;
		}
		@Override
		public void run() {
			gameLayout2.nextStage();
		}
	}
	
	/**wait until drawn before returning*/
	protected void updateView() {
		while (gameLayout2.isDrawing()) {
			if (!delay(50)) return;
		}
		gameLayout2.postInvalidate();
	}
	
	protected boolean updateAndDelay() {
		if (!application.isRunning()) return false;
		updateView();
		return delay();
	}
	
	/**
	 * A false result means the thread was interrupted or the application stopped, and callers use
	 * it to abandon the current action.
	 */
	protected boolean delay() {
		return delay(AIBase.TRAINING ? AIBase.DELAY_TRAINING : AIBase.DELAY_ACTION[SettingsManager.aiSpeed()]); //if TRAINING use small value (speed doesn't matter)
	}
	
	protected boolean delay(long value) {
		try { Thread.sleep(value); } catch (InterruptedException e) { return false; }
		return application.isRunning();
	}
	
	protected void doInitial(int stage) {
		if (!delay()) return;
		Log.v("drisk-a", "doInitial, stage = "+stage);
		if (stage == Game.STAGE_OWNERSHIP) { //ownership
			ownership();
		}
		else if (stage == Game.STAGE_PLACING) {
			placement();
		}
	}
	
	protected void doStage(int stage) {
		if (!delay()) return;
		clearAllSelection();
		
		if (stage == Game.STAGE_REINFORCE) { //reinforce
			// When no troops are available yet, updateTroopsCards(true) is called before the
			// subclass places reinforcements.
			if (application.getGame().getAvailableTroops() == 0) application.getGame().updateTroopsCards(true);
			reinforce();
		}
		else if (stage == Game.STAGE_ATTACK) { //attack
			attack();
			if (gameLayout2.getGame().isGameOver()) return;
		}
		else if (stage == Game.STAGE_FORTIFY) { //fortify
			fortify();
		}
		if (application.isRunning()) {
			int finishedStage = gameLayout2.getGame().getStage();
			// If the subclass's action left the stage unchanged, the next stage is requested and
			// awaited; if the stage already moved, this only waits while the game is in the attack
			// stage.
			if (finishedStage == stage) {
				nextStage();
				stageWait(finishedStage);
			}
			else {
				stageWait(Game.STAGE_ATTACK);
			}
			
			updateAndDelay();
		}
	}
	
	protected void clearAllSelection() {
		gameLayout2.getGame().getMap().commitTroops(true);
		gameLayout2.clearAll();
	}

	public abstract Territory getBestPlacement();
	protected abstract void ownership();
	protected abstract void placement();
	protected abstract void reinforce();
	protected abstract void attack();
	protected abstract void attackWithold(Territory attacker, Territory defender);
	protected abstract void fortify();

	/**
	 * Drops every reference this AI holds, so run() and the helpers must not be used afterwards.
	 */
	public void cleanUp() {
		application = null;
		gameLayout2 = null;
		map = null;
		player = null;
	}
	
	/**
	 * Calls placementHandler on the same territory once, or twice when quick setup is off, with a
	 * visible pause before each call and after the last; stops as soon as a pause fails.
	 */
	protected void doPlacement(Territory place) {
		if (!updateAndDelay()) return;
		gameLayout2.placementHandler(place, false);
		
		if (!SettingsManager.quickSetup()) {
			if (!updateAndDelay()) return;
			gameLayout2.placementHandler(place, false);
		}
		
		if (!updateAndDelay()) return;
	}
	
	protected boolean doAttack(Territory attacking, Territory defending) {
		// The owner is saved before attacking so that it can later be checked whether this attack
		// eliminated that player.
		Player oldDefender = defending.getOwner(false);
		
		gameLayout2.getGame().getMap().commitTroops(true);
		gameLayout2.clearAll();
		
		gameLayout2.attackHandler(attacking, false);
		if (!updateAndDelay()) return false;
		
		gameLayout2.attackHandler(defending, false);
		if (!SettingsManager.quickAttack()) {
			if (!updateAndDelay()) return false;
			Log.v("drisk-a", "attack: " + attacking + " -> " + defending);
			gameLayout2.attackHandler(defending, false);
		}
		
		if (!updateAndDelay()) return false;
		
		// Waits for the dice or battle animation to finish before reading the result, polling
		// every 50 ms.
		if (gameLayout2.getEffectsLayer().isAnimating()) {
			while (true) {
				if (!gameLayout2.getEffectsLayer().isAnimating()) break;
				if (!delay(50)) return false;
			}
			if (!updateAndDelay()) return false; //delay if quickAttack is on
		}
		
		if (gameLayout2.getGame().isGameOver()) return false;
		
		// Clears the notification when the old owner has no territories left or the continent is
		// now fully held by this player.
		if (map.getTerritoryCount(oldDefender) == 0 || defending.getContinent().totalControl(player, false)) {
			gameLayout2.getNotificationBar().clearNotification(); //if AI did it, we want no notification
		}
		
		if (gameLayout2.getGame().getStage() == Game.STAGE_REINFORCE) return false;
		
		// Equal owners mean the territory was captured, so the subclass decides how many troops to
		// move or keep back.
		if (attacking.getOwner(false) == defending.getOwner(false)) attackWithold(attacking, defending); //if we now own new territory
		
		return true; //even if we didn't take the territory
	}
	
	/**attempts to move troops from 'fortifyFrom' to 'fortifyTo'*/
	protected void doFortify(Territory fortifyFrom, Territory fortifyTo, int troops) {
		if (troops < 1) return; //TODO possible ArgumentException?
		
		if (fortifyFrom != gameLayout2.getCurrentTerritory()) { //if our selected territory is different
			clearAllSelection();
			gameLayout2.fortifyHandler(fortifyFrom, false);
			if (!updateAndDelay()) return;
		}
		
		if (gameLayout2.getTargetTerritory() != fortifyTo) gameLayout2.fortifyHandler(fortifyTo, false); //if our target is different
		
		if (!updateAndDelay()) return; //delay
		
		fortifyTo.addTroopsIn(troops);
		fortifyFrom.addTroopsIn(-1 * troops);
		
		// If the final pause fails, the pending troops on both territories are cleared so the move
		// is dropped rather than left half done.
		if (!updateAndDelay()) { //commit troops
			fortifyTo.clearTroopsIn();
			fortifyFrom.clearTroopsIn();
		}
	}
	
	/**
	 * Under fog of war both ends of any link touching one of this player's territories are
	 * visible, and a continent is visible only if every one of its territories is; without fog
	 * everything is visible.
	 */
	protected void rebuildVisibleTerritories() {
		if (SettingsManager.fogOfWar()) {
			Arrays.fill(visibleTerritories, false);
			Link[] links = map.getLinks();
			for (Link link : links) {
				if (link.getT1().getOwner(false) == player || link.getT2().getOwner(false) == player) {
					visibleTerritories[link.getT1().index] = true;
					visibleTerritories[link.getT2().index] = true;
				}
			}
			
			Arrays.fill(visibleContinents, true);
			Territory[] territories = map.getTerritories();
			for (Territory territory : territories) {
				if (!visibleTerritories[territory.index]) visibleContinents[territory.getContinent().getId()] = false;
			}
		}
		else {
			Arrays.fill(visibleTerritories, true);
			Arrays.fill(visibleContinents, true);
		}
	}
	
	protected boolean isTerritoryVisible(Territory territory) {
		return AIBase.visibleTerritories[territory.index];
	}
	
	protected boolean isContinentVisible(Continent continent) {
		return AIBase.visibleContinents[continent.getId()];
	}
	
	/**
	 * Collects links leading from this player's territories to territories owned by someone else;
	 * the HashSet keeps one copy of a link reached from two territories.
	 */
	protected Link[] getTargetLinks(Player player, Map map, boolean ignoreOneTroop) {
		Territory[] playerTerritories = map.getTerritories(player);
		HashSet<Link> targetLinks = new HashSet<Link>();
		for (Territory t : playerTerritories) {
			addTargetLinks(targetLinks, t, player, ignoreOneTroop);
		}
		return targetLinks.toArray(new Link[targetLinks.size()]);
	}
	
	protected void addTargetLinks(HashSet<Link> targetLinks, Territory t, Player player, boolean ignoreOneTroop) {
		// With ignoreOneTroop set, a territory holding one applied troop offers no targets.
		if (t.getTroopsApplied() == 1 && ignoreOneTroop) return;
		Link[] movingFrom = map.getLinksFrom(t);
		for (Link l : movingFrom) {
			Territory other = l.getOther(t);
			// Under one-for-one combat, a 2-troop territory never targets a 1-troop territory.
			if (SettingsManager.combatResolution() == SettingsManager.COMBAT_1FOR1 && t.getTroops(false) == 2 && other.getTroops(false) == 1) continue; //attacking with 2 vs defending with 1
			if (other.getOwner(false) != player) targetLinks.add(l);
		}
	}
	
	/**
	 * False when the source holds one applied troop; otherwise true only if the target is among
	 * the game's fortify targets under the supply-lines setting.
	 */
	protected boolean goodFortify(Territory fortifyFrom, Territory fortifyTo) {
		if (fortifyFrom.getTroopsApplied() == 1) return false;
		
		Territory[] fortifyTargets = gameLayout2.getGame().getFortifyTargets(fortifyFrom, SettingsManager.supplyLines());
		return linearSearch(fortifyTargets, fortifyTo);
	}
	
	protected boolean linearSearch(Territory[] territories, Territory search) {
		for (Territory t : territories) {
			if (t == search) return true;
		}
		return false;
	}
	
	/**
	 * Neutral neighbours are skipped; e.g. neighbours holding 3 own troops, 5 enemy troops and 2
	 * neutral troops give friendly 1 (or 3 with troop count) and unfriendly 1 (or 5).
	 */
	protected int getSurroundedBy(Territory territory, Player player, boolean friendly, boolean returnTroopCount) {
		int result = 0;
		Link[] neighboringLinks = map.getLinksFrom(territory);
		
		for (Link link : neighboringLinks) {
			Territory neighbor = link.getOther(territory);
			if (neighbor.getOwner(false).getId() == Player.PLAYER_NOPLAYER) continue; //skip neutral territories
			if (friendly && neighbor.ownedBy(player, false)) result += returnTroopCount ? neighbor.getTroopsApplied() : 1;
			if (!friendly && !neighbor.ownedBy(player, false)) result += returnTroopCount ? neighbor.getTroopsApplied() : 1;
		}
		
		return result;
	}
	
	/**
	 * Stops as soon as a second neighbour with the same owner is found.
	 */
	protected Territory getSingleFriendly(Territory territory) {
		Territory result = null;
		
		for (Link link : map.getLinksFrom(territory)) {
			if (link.getOther(territory).getOwner(false) == territory.getOwner(false)) {
				if (result != null) return null;
				result = link.getOther(territory);
			}
		}
		
		return result; //return null if > 1 friendly, return null if 0 friendlies, otherwise yay!
	}
	
	/**
	 * True only when the player holds all but one territory of t's continent and one of the links
	 * from that missing territory has t as its getOwn(player) end.
	 */
	protected boolean canAttackForContinent(Territory t) {
		Continent c = t.getContinent();
		if (c.controlCount(player) == c.getTerritoryCount() - 1) { //one away from full control
			Territory needed = t.getContinent().getNotOurTerritory(player); //find territory we need
			Link[] neighbors = map.getLinksFrom(needed); //terrritories next to it
			for (Link link : neighbors) {
				if (link.getOwn(player) == t) return true; //can we attack it with (t)
			}
			return false;
		}
		return false;
	}
	
	/**returns the continent bonus scaled by the fraction of the continent we control*/
	protected int continentControlAttack(Territory t) {
		Continent c = t.getContinent();
		
		// E.g. a bonus of 5 with 3 of 4 territories held gives 0.75 × 5 = 3.75, rounded to 4.
		float percentControl = ((float) c.controlCount(player)) / c.getTerritoryCount();
		return Math.round(c.getBonus() * percentControl);
	}
	
	/**
	 * Neutral neighbours count as neither friendly nor unfriendly, so any neutral neighbour makes
	 * both checks false.
	 */
	protected boolean isSolo(Territory t, boolean defending) {
		int numLinks = map.getLinksFrom(t).length;
		int numFriendly = getSurroundedBy(t, player, true, false);
		int numNotFriendly = getSurroundedBy(t, player, false, false);
		
		boolean soloEnemies  = defending && (numNotFriendly == numLinks); //surrounded only by enemy
		boolean soloFriendlies = !defending && (numFriendly == numLinks); //surrounded only by friendlies
		
		return soloEnemies || soloFriendlies;
	}
}

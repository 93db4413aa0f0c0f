/*
 * Runs a computer-controlled player through territory claiming, troop placement, reinforcement,
 * attacks and fortification by scoring candidates with fixed weight constants. Each phase builds a
 * weight per candidate territory or link, sorts the array, and treats element 0 as the best
 * choice. It shares the inherited application, gameLayout2, map and player fields with its base
 * class. Board changes go through gameLayout2 and map, with updateAndDelay pauses between steps;
 * whenever a pause returns false, the current phase stops where it is.
 */
package com.game.drisk.ai;

import android.util.Log;

import com.game.drisk.Game;
import com.game.drisk.Player;
import com.game.drisk.SettingsManager;
import com.game.drisk.app.GameActivity;
import com.game.drisk.maps.Link;
import com.game.drisk.maps.Territory;

import java.util.Arrays;
import java.util.Collections;

/**
 * Several overridden phase methods act once and return, while attack keeps looping until a
 * candidate falls below its threshold or the game moves on.
 */
public class AI extends AIBase {
	
    /**
     * Thresholds
     */
	private static final float THRESHOLD_ATTACK = 26.0f;
    /**
     * Used while player.hasConqueredTerritory() is false, so the first capture of a turn is easier
     * to trigger; with modifier 1.0 a link needs 17 before any capture and 26 after.
     */
    private static final float THRESHOLD_ATTACK_FIRST = 17.0f;
    private static final float THRESHOLD_FORTIFY = 4.0f;
    /**
     * A defender whose map.getPlayerRating is below this gains WEIGHT_WEAK_PLAYER in
     * getAttackWeight.
     */
    private static final float THRESHOLD_WEAK_PLAYER = 0.3f;
    
    /**
     * Reinforce
     */
    private static final float WEIGHT_V_PER_ENEMY_R = 0.30f;
    /**
     * Added per territory this player already holds in the candidate's continent when scoring
     * claims.
     */
    private static final float WEIGHT_V_PER_TERRITORY_PLACEMENT = 3.00f;
    /**
     * Upper bound on how many territories reinforce splits its troops across.
     */
    private static final int REINFORCE_TERRITORY_MAX = 2;
    
    /**
     * Attack
     */
    private static final float WEIGHT_WEAK_PLAYER = 22.00f;
    private static final float WEIGHT_WEAK_PLAYER_MULTIPLIER = 1.6f;
    /**
     * Applied when all of a territory's links count toward one of the two getSurroundedBy tallies,
     * as a bonus or a penalty depending on the method.
     */
    private static final float WEIGHT_SOLO = 18.00f;
    /**
     * Multiplies a continent's bonus wherever holding or completing that continent is rewarded.
     */
    private static final float WEIGHT_CONTROL_CONTINENT_FACTOR = 1.20f;
    private static final float WEIGHT_SAME_CONTINENT = 8.00f;
    private static final float WEIGHT_V_PER_TROOPS = 0.60f;
    private static final float WEIGHT_V_PER_ENEMY_A = 0.50f;
    /**
     * Applied to troop ratios capped at 2, so each ratio term moves the weight by at most 12.
     */
    private static final float WEIGHT_V_TROOP_RATIO = 6.00f;
    private static final float WEIGHT_ELIMINATE_PLAYER = 16.00f;
    private static final float WEIGHT_BREAK_CONTINENT = 4.00f;
    /**
     * Added only in skynet mode when the defending owner is not an AI.
     */
    private static final float SKYNET_BONUS = 4.0f;
    
    /**
     * Fortify
     */
    private static final float FORTIFY_BIG_WEIGHT_DISPARITY = 10.0f;
    
    /**
     * Low control
     */
    private static final float WEIGHT_CONTINENT_BORDERING_FACTOR = 0.60f;
    /**
     * Randomization adds nextInt(8) + 8, which is 8 to 15, to every claim score.
     */
    private static final int WEIGHT_OWN_RANDOMIZE = 8;
    private static final float WEIGHT_V_PER_TERRITORY = 1.10f;
    
    /**
     * For early capital grab
     */
    private static final float WEIGHT_CAPITAL = 12.00f;
    /**
     * In capital mode, each link of the candidate lowers the score of the player's first claim by
     * this amount.
     */
    private static final int WEIGHT_CAPITAL_FIRST_LINKS = 2;
    private static final int WEIGHT_CAPITAL_CONTINENT = 12;
    private static final int WEIGHT_CAPITAL_EMPTY = 22;
    
    /**
     * For backround operations
     */
    private static final float WEIGHT_BLOCK_CONTINENT_OWNERSHIP = 6.00f;
    /**
     * Scales the enemy-neighbour term in getReinforceWeight, but only when the player holds the
     * whole continent.
     */
    private static final int WEIGHT_BACKDOOR_SCALER = 3;
    
    /**
     * Attack threshold multipliers, indexed by AI style.
     */
    public static final float[] THRESHOLD_MODIFIERS = new float[] { 1.4f, 1f, 0.8f };
    
    /**
     * @param application The running game activity.
     * @param player The player controlled by AI.
     */
    public AI(GameActivity application, Player player) {
        // Delegates all field setup to the base class.
        super(application, player);
    }

    /**
     * If no unclaimed territory remains, this falls back to troop placement; otherwise it claims
     * the best one after a delay.
     */
    @Override
    protected void ownership() {
        Territory best = getBestOwnership();
        
        if(best == null) {
            placement();
        }else if(delay()) {
            gameLayout2.ownershipHandler(best, false);
            // Without quick setup the handler runs again after a pause, and an interrupted pause
            // returns before that second call and before the view update.
            if(SettingsManager.quickSetup() == false) {
                if(updateAndDelay() == false) {
                    return;
                }
                
                gameLayout2.ownershipHandler(best, false);
            }  
            updateView();
        }
    }

    @Override
    protected void placement() {
        // Placement reuses the reinforcement scoring and takes its top entry.
        Territory best = getBestPlacement();
        
        Log.v("drisk-a", "placement best = " + best);
        doPlacement(best);
    }

    @Override
    protected void reinforce() {
        // Cards are redeemed first so the troops they grant are already counted when
        // getAvailableTroops is read below.
        if(player.canRedeem()) {
            gameLayout2.getGame().autoRedeemCards(player, true);
        }
        
        WeightedTerritory[] sorted = buildReinforceWeights();
        int current, remainingTroops, attemptTroops, troopsOut;
        float total;
        
        // At most two territories share the troops, fewer if the player owns fewer.
        current = REINFORCE_TERRITORY_MAX;
        if(sorted.length < current) {
            current = sorted.length;
        }
        
        // A dominant first choice takes everything: with weights 30 and 9, 9 is below 10, so only
        // the top territory is reinforced.
        if(current > 1 && sorted[1].weight < sorted[0].weight / 3.0f) {
            current = 1;
        }
        
        /**
         * Weigh top
         */
        WeightedTerritory[] top = new WeightedTerritory[current];
        total = 0;
        for(int i = 0; i < top.length; i++) {
            top[i] = sorted[i];
            total += sorted[i].weight;
        }
        
        remainingTroops = gameLayout2.getGame().getAvailableTroops();
        troopsOut = 0;
        for(int i = 0; i < top.length; i++) {
            // Each share is proportional to weight; with 7 troops and weights 6 and 3 the shares
            // are round(4.67)=5 and round(2.33)=2.
            attemptTroops = Math.round(remainingTroops * Math.abs(top[i].weight / total));
            Log.v("drisk-a", "reinforce[" + i + "] (+" + attemptTroops + ") -> " + top[i].territory);
            
            // Rounding can overshoot: with 5 troops and equal weights both shares round from 2.5
            // to 3, so the second is cut to 2.
            if(troopsOut + attemptTroops > remainingTroops) {
                attemptTroops = remainingTroops - troopsOut;
            }
            
            // The target is highlighted and shown before troops are added, giving a visible pause
            // per territory.
            gameLayout2.setCurrentTerritory(top[i].territory);
            if(updateAndDelay() == false) {
                return;
            }
            // Troops go in as pending "in" troops, which is why an interrupted pause below clears
            // them from the map.
            top[i].territory.addTroopsIn(attemptTroops);
            gameLayout2.getGame().addAvailableTroops(attemptTroops * -1);
            gameLayout2.getGameActivity().getStatsTracker().onReinforce(top[i].territory, attemptTroops);
            troopsOut += attemptTroops;
            
            if(updateAndDelay() == false) {
                map.clearTroopsIn();
                return;
            }
            
            // Stops early once every available troop has been placed.
            if(troopsOut == remainingTroops) {
                break;
            }
        }
        gameLayout2.setCurrentTerritory(null);
    }

    @Override
    protected void attack() {
        WeightedLink best;
        Territory attacker, defender;
        Player defensePlayer;
        
        // The best attack is recomputed on every pass because each roll changes troop counts and
        // ownership.
        while(application.isRunning()) {
            best = getBestAttack();
            if(best != null && shouldAttack(best.weight, (player.hasConqueredTerritory() ? THRESHOLD_ATTACK : THRESHOLD_ATTACK_FIRST)) == true) {
                /*
                 * An attack is underway.
                 */
                attacker = best.link.getOwn(player);
                // The link end owned by this player attacks and the other end defends.
                defender = best.link.getOther(attacker);
                // The defending owner is captured before the roll so the elimination check below
                // refers to them even after a capture.
                defensePlayer = defender.getOwner(false);
                
                /*
                 * Select target for attack.
                 */
                gameLayout2.getGame().getMap().commitTroops(true);
                gameLayout2.clearAll();
                gameLayout2.attackHandler(attacker, false);
                if(updateAndDelay() == false) {
                    break;
                }
                // Without quick attack the defender handler runs a second time after a pause; with
                // quick attack this single call is the only one.
                gameLayout2.attackHandler(defender, false);
                
                /*
                 * Selected target for defense.
                 */
                if(SettingsManager.quickAttack() == false) {
                    if(updateAndDelay() == false) {
                        return;
                    }
                    Log.v("drisk-a", "attack: " + attacker + " -> " + defender);
                    gameLayout2.attackHandler(defender, false);
                }
                
                /*
                 * Roll dice for attack and defense.
                 */
                if(updateAndDelay() == false) {
                    break;
                }
                
                /*
                 * Wait for the dice animation to finish.
                 */
                if(gameLayout2.getEffectsLayer().isAnimating()) {
                    while(gameLayout2.getEffectsLayer().isAnimating()) {
                        if(delay(50L) == false) {
                            return;
                        }
                    }
                    if(updateAndDelay() == false) {
                        return;
                    }
                }
                
                /*
                 * Check for capture.
                 */
                if(gameLayout2.getGame().isGameOver()) {
                    break;
                }
                
                // The notification bar is cleared when the defending player has no territories
                // left or this player now holds the defender's whole continent.
                if(map.getTerritoryCount(defensePlayer) == 0 || defender.getContinent().totalControl(player, false)) {
                    gameLayout2.getNotificationBar().clearNotification();
                }
                
                // Once the game stage becomes reinforce, the attack loop ends.
                if(gameLayout2.getGame().getStage() == Game.STAGE_REINFORCE) {
                    break;
                }
                
                // After each roll, troops may be shifted between the two territories.
                attackWithold(attacker, defender);
            }else {
                break;
            }
        }
    }
    
    /**
     * Five percent of calls approve the attack regardless of weight; otherwise the threshold is
     * scaled by the AI style.
     */
    private boolean shouldAttack(float weight, float threshold) {
        /**
         * Just add some randomness to threshold....
         */
        if(Math.random() < 0.05f) {
            return true;
        }
        
        // The style must index THRESHOLD_MODIFIERS, 0 to 2; a random style per player stays fixed,
        // while random-all draws a new style on every call.
        int style = SettingsManager.aiStyle();
        
        if(style == SettingsManager.AI_STYLE_RANDOM) {
            style = player.aiStyle();
        }else if(style == SettingsManager.AI_STYLE_RANDOM_ALL) {
            style = Game.getRandom().nextInt(AI.THRESHOLD_MODIFIERS.length);
        }
        
        // Example: style 2 with threshold 26 approves weights of 20.8 or more, and style 0 needs
        // 36.4.
        return weight >= AI.THRESHOLD_MODIFIERS[style] * threshold;
    }

    @Override
    protected void attackWithold(Territory attacker, Territory defender) {
        int move, remaining;
        // The attacker and defender having the same owner means the defender was captured;
        // otherwise nothing moves.
        if(attacker.ownedBy(defender.getOwner(false), false) == false) {
            // territory was not captured, nothing to move
        }else if(defender.getTroops(false) != 1) {
            if(gameLayout2.numActiveLinks() == 1) { //only one possible target, so always advance down last attack
                // With exactly one active link, all but one troop in the captured territory are
                // moved into the attacker.
                move = defender.getTroops(false) - 1;
            }else { //the defender has at least two options
                remaining = defender.getTroops(false);
                // The defender's troops are set to 1 while the two weights are computed, then
                // restored on the next lines.
                defender.setTroops(1, 2);
                
                // This yields the ratio (attacker weight - defender weight) / 10 rather than a
                // troop count.
                float theta = calculateFortifyTroops(new WeightedTerritory(defender, getReinforceWeight(defender)),
                                                     new WeightedTerritory(attacker, getReinforceWeight(attacker)), true);
                
                defender.setTroops(remaining, 1);
                // Example: 6 troops and ratio 0.35 give round(5 × 0.35) = 2; a negative ratio
                // gives a negative count, which the check below skips.
                move = fortifyTroopsOut(remaining - 1, theta);
            }
            
            if(move > 0) {
                attacker.addTroopsIn(move);
                defender.addTroopsIn(move * -1);
                if(updateAndDelay() == false) {
                }
            }
        }
    }

    @Override
    protected void fortify() {
        WeightedTerritory[] reinforcements;
        Territory[] owned;
        int troopsOut;
        float weight;
        
        // Nothing is fortified when the player owns no territories.
        owned = map.getTerritories(player);
        
        if(owned.length == 0) {
            return;
        }
        
        /**
         * Get reinforcements.
         */
        reinforcements = new WeightedTerritory[owned.length];
        for(int i = 0; i < owned.length; i++) {
            reinforcements[i] = new WeightedTerritory(owned[i], getReinforceWeight(owned[i]));
        }
        Arrays.sort(reinforcements);
        Log.v("drisk-a", "fortify best weight = " + reinforcements[0]);
    
        /**
         * Try moving reinforcements.
         */
        for(int i = 0; i < reinforcements.length; i++) {
            for(int j = reinforcements.length - 1; j >= 0; j--) {
                if(goodFortify(reinforcements[j].territory, reinforcements[i].territory) == true) {
                    weight = calculateFortifyTroops(reinforcements[j], reinforcements[i], false);
                    
                    // The float already holds a whole number from fortifyTroopsOut, so this cast
                    // loses nothing.
                    troopsOut = (int) weight;
                    doFortify(reinforcements[j].territory, reinforcements[i].territory, troopsOut);
                    return;
                }
            }
        }      
    }
    
    /**
     * Returns either the raw ratio or a rounded troop count, depending on returnRatio.
     */
    protected float calculateFortifyTroops(WeightedTerritory source, WeightedTerritory destination, boolean returnRatio) {
        int min, max;
        float ratio, troopsOut;
        
        min = 1;
        // Keeping min troops back means the source always retains at least one applied troop.
        max = source.territory.getTroopsApplied() - min;
        // Example: destination weight 20 and source weight 5 give a ratio of 1.5.
        ratio = (destination.weight - source.weight) / FORTIFY_BIG_WEIGHT_DISPARITY;
        
        if(returnRatio == true) {
            troopsOut = ratio;
        }else {
            troopsOut = fortifyTroopsOut(max, ratio);
        }
        
        return troopsOut;
    }
    
    /**
     * The result is capped at troopsMax but not clamped below, so a negative ratio yields a
     * negative count; with 8 and 1.5, round(12) is capped to 8.
     */
    private int fortifyTroopsOut(int troopsMax, float ratio) {
        int troopsOut;
        
        troopsOut = Math.round(troopsMax * ratio);
        if(troopsOut > troopsMax) {
            troopsOut = troopsMax;
        }
        
        return troopsOut;
    }
    
    /**
     * AI-specific utility operations.
     */
    /**
     * For claiming uninhabitate.
     */
    public Territory getBestOwnership() {
        WeightedTerritory[] sorted;
        Territory[] t;
        
        t = map.getTerritories(Player.PLAYER_NOPLAYER, 0);
        
        if(t.length == 0) {
            return null;
        }
        
        // Arrays.asList writes through to t, and the stable object sort keeps this shuffled order
        // among equal weights, so ties are broken at random.
        Collections.shuffle(Arrays.asList(t), Game.getRandom());
        sorted = new WeightedTerritory[t.length];
        
        for(int i = 0; i < t.length; i++) {
            sorted[i] = new WeightedTerritory(t[i], getOwnershipWeight(t[i]));
        }
        Arrays.sort(sorted);
        
        return sorted[0].territory;
    }
    
    /**
     * Assumes the player owns at least one territory, because element 0 is read directly.
     */
    @Override
    public Territory getBestPlacement() {
        return buildReinforceWeights()[0].territory;
    }
    
    /**
     * Scores every territory the player owns with getReinforceWeight and returns them sorted.
     */
    private WeightedTerritory[] buildReinforceWeights() {
        /**
         * Initialize our necessary variables.
         */
        Territory[] mine = map.getTerritories(player);
        WeightedTerritory[] sorted = new WeightedTerritory[mine.length];
        
        for(int i = 0; i < sorted.length; i++) {
            sorted[i] = new WeightedTerritory(mine[i], getReinforceWeight(mine[i]));
        }
        Arrays.sort(sorted);
        
        return sorted;
    }
    
    /**
     * Returns null when no target link exists, which ends the attack loop.
     */
    public WeightedLink getBestAttack() {
        WeightedLink[] weights;
        
        weights = buildAttackWeights();
        
        if(weights.length == 0) {
            return null;
        }
        
        Arrays.sort(weights);
        
        return weights[0];
    }
    
    private WeightedLink[] buildAttackWeights() {
        // The third argument true is passed through to getTargetLinks.
        Link[] targets = getTargetLinks(player, map, true);
        WeightedLink[] weights = new WeightedLink[targets.length];
        
        for(int i = 0; i < weights.length; i++) {
            weights[i] = new WeightedLink(targets[i], getAttackWeight(targets[i]));
        }
        
        return weights;
    }
    
    /**
     * Weight building.
     */
    /**
     * Used to determine the best initial opening moves.
     */
    private float getOwnershipWeight(Territory target) {
        float weight = 0.0f;
        
        int connected = map.getLinksFrom(target).length;
        int surroundedLocalOwn = getSurroundedBy(target, player, true, false);
        int surroundedEnemyOwn = getSurroundedBy(target, player, false, false);
        
        /**
         * Must have some randomization to allow variety in gameplay.
         */
        weight += Game.getRandom().nextInt(WEIGHT_OWN_RANDOMIZE) + WEIGHT_OWN_RANDOMIZE;
        
        /**
         * Check if we would be grabbing towards a continent.
         */
        weight += target.getContinent().controlCount(player) * WEIGHT_V_PER_TERRITORY_PLACEMENT;
        
        /**
         * We want to grab any easy takes.
         */
        weight += (target.getContinent().controlCount(map.getNoPlayer()) == target.getContinent().getTerritoryCount()) ? (target.getContinent().getBonus() * WEIGHT_CONTROL_CONTINENT_FACTOR) : 0.0f;
        
        /**
         * We want to stay off the borders of continents.
         */
        weight -= map.getContinentBorderCount(target.getContinent()) * WEIGHT_CONTINENT_BORDERING_FACTOR;
        
        /**
         * If we can grab a territory that is on all sides by our, this is wise.
         */
        weight += surroundedLocalOwn == connected ?     WEIGHT_SOLO : 0.0f;
        weight -= surroundedEnemyOwn == connected ?     WEIGHT_SOLO : 0.0f;
        
        // Capital mode adds the first-claim penalty and bonuses for capitals and continents
        // containing them.
        if(SettingsManager.gameMode() == SettingsManager.GAME_MODE_CAPITAL) {
            boolean first = (map.getTerritoryCount(player) == 0);
            if(first) {
                weight -= connected * WEIGHT_CAPITAL_FIRST_LINKS;
                // Adds 22 unless containsCapital(null) reports true for the continent.
                weight += target.getContinent().containsCapital(null) ? 0 : WEIGHT_CAPITAL_EMPTY;
            }
            
            weight += target.getContinent().containsCapital(player) ?   WEIGHT_CAPITAL_CONTINENT : 0.0f;
            weight += target.isCapital(false) ?                         WEIGHT_CAPITAL : 0.0f;
         }
        
        /**
         * It is wise to grab a territory when it is surrounded by our uninhabited, giving us better ways to stay in an area.
         */
        weight += surroundedLocalOwn * WEIGHT_V_PER_TERRITORY;
        weight -= surroundedEnemyOwn * WEIGHT_V_PER_TERRITORY;

        /**
         * It is wise to grab into continents individually to block people.
         */
        if(target.getContinent().controlCount(player) == 0 &&
           target.getContinent().controlCount(map.getNoPlayer()) == 1) {
            weight += target.getContinent().getBonus() * WEIGHT_BLOCK_CONTINENT_OWNERSHIP;
        }
        
        return weight;
    }
    
    /**
     * Determines the best for placement.
     */
    private float getReinforceWeight(Territory own) {
        float weight = 0.0f;
        
        int connected = map.getLinksFrom(own).length;
        int surroundedLocalOwn = getSurroundedBy(own, player, true, false);
        int surroundedEnemyOwn = getSurroundedBy(own, player, false, false);
        int surroundedEnemyOwnTroops = getSurroundedBy(own, player, false, true);
        // Own share of local troops: 3 own against 9 surrounding gives 0.25.
        float troopPercentage = (float)own.getTroopsApplied() / (own.getTroopsApplied() + surroundedEnemyOwnTroops);
        
        /**
         * We will want to reinforce territories we can attack with to take into consideration.
         */
        if(own.getContinent().totalControl(player, false)) {
            weight += own.getContinent().getBonus() * WEIGHT_CONTROL_CONTINENT_FACTOR;
            
            /**
             * Because we are already controlling, guess they will attack us.
             */
            weight += (1.0f - troopPercentage) * surroundedEnemyOwnTroops * WEIGHT_V_PER_ENEMY_R;
        }else {
            weight += own.getContinent().controlCount(player) * WEIGHT_V_PER_TERRITORY; //encourage continent control
        }
        
        /**
         * We always need to be sure we can attack ensuring continentne control.
         */
        weight += canAttackForContinent(own) ? own.getContinent().getBonus() * WEIGHT_CONTROL_CONTINENT_FACTOR : 0.0f;
        
        /**
         * Place more troops into the territory that is most weaker. (less desireable)
         */
        weight -= own.getTroopsApplied() * WEIGHT_V_PER_TROOPS;
        
        /**
         * Avoid that which can only be further reinforced and not reinforce at all from (less desireable).
         */
        weight -= surroundedLocalOwn == connected ?        WEIGHT_SOLO : 0.0f;
        weight -= surroundedEnemyOwn == connected ?     WEIGHT_SOLO : 0.0f;
        
        weight += surroundedLocalOwn * WEIGHT_V_PER_TERRITORY;
        // Applies only in a held continent, where each counted enemy neighbour adds 1.1 × 3 = 3.3.
        weight += (own.getContinent().totalControl(player, false) ? WEIGHT_BACKDOOR_SCALER : 0) * (surroundedEnemyOwn * WEIGHT_V_PER_TERRITORY);
        
        /**
         * Keep our territories with bordering enemies buffered.
         */
        weight += surroundedEnemyOwnTroops * WEIGHT_V_PER_ENEMY_R;
        
        return weight;
    }
    
    /**
     * Used to determine if a territory is worth attacking.
     */
    private float getAttackWeight(Link target) {
        float weight = 0.0f;
        
        Territory attacker = target.getOwn(player);
        Territory defender = target.getOther(attacker);
        
        if(SettingsManager.skynetMode() && !defender.getOwner(false).isAI()) {
            weight += SKYNET_BONUS;
        }
        
        /**
         * If we can control a continent at all, try to grab some.
         */
        weight += continentControlAttack(attacker);
        
        /**
         * We want to break the ownership of the continents we need.
         */
        weight += defender.getContinent().totalControl(defender.getOwner(false), false) ? defender.getContinent().getBonus() * WEIGHT_BREAK_CONTINENT : 0.0f;
        
        /**
         * We want to eliminate players if possible.
         */
        weight += map.getTerritoryCount(defender.getOwner(false)) == 1 ? WEIGHT_ELIMINATE_PLAYER : 0.0f;
        
        /**
         * Weak players are good targets.
         */
        weight += (map.getPlayerRating(defender.getOwner(false)) < THRESHOLD_WEAK_PLAYER) ? WEIGHT_WEAK_PLAYER : 0.0f;
        
        /**
         * Territiory may have some strategic value.
         */
        weight += defender.getContinent() == attacker.getContinent() ? WEIGHT_SAME_CONTINENT : 0.0f;
        
        /**
         * General troop reduction can help us control a continent.
         */
        weight += WEIGHT_V_PER_TROOPS * attacker.getTroopsApplied();
        weight -= WEIGHT_V_PER_ENEMY_A * defender.getTroopsApplied();
        
        /**
         * Territory is an easy grab.
         */
        float ratio = Math.min(2.0f, (float)attacker.getTroopsApplied() / defender.getTroopsApplied());
        weight += WEIGHT_V_TROOP_RATIO * ratio;
        
        ratio = Math.min(2.0f, (float)defender.getTroopsApplied() / attacker.getTroopsApplied());
        weight -= WEIGHT_V_TROOP_RATIO * ratio;
        
        /**
         * If controlling this blocks someone's close neighbors.
         */
        weight += getSurroundedBy(defender, player, true, false) * WEIGHT_V_PER_TERRITORY;
        if(SettingsManager.gameMode() == SettingsManager.GAME_MODE_CAPITAL && defender.isCapital(false)) {
            weight += WEIGHT_CAPITAL;
        }
        
        return weight;
    }

	/**
	 * Drops the inherited references to the activity, layout, map and player, so no phase method
	 * can run afterward.
	 */
	@Override
	public void cleanUp() {
		application = null;
		gameLayout2 = null;
		map = null;
		player = null;
	}
}

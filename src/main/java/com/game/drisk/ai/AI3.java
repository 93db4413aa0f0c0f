/*
 * Plays a turn by simulation: each candidate reinforcement or attack is applied to the shared map
 * for a moment, every player is scored with a weighted linear strength function, the scores are
 * rescaled to 0..1 ratings, and the map is restored before the next candidate. Reinforce puts all
 * available troops on the single best-rated territory. Attack keeps choosing the best simulated
 * link, acts through the UI handlers, and stops once no option's rating reaches the current one.
 * After a capture, attackWithold compares leaving troops in place with moving them back.
 * Placement, ownership and fortify do nothing.
 */
package com.game.drisk.ai;

import com.game.drisk.Game;
import com.game.drisk.Player;
import com.game.drisk.app.GameActivity;
import com.game.drisk.maps.Link;
import com.game.drisk.maps.Map;
import com.game.drisk.maps.Territory;

/**
 * How does it work?
 * This AI assigns a "player rating," which represents a global assessment of the strength of each player
 * Each action:
 *  1. Reinforce -- Calculate the player rating for each position the player could reinforce
 *  2. Attack -- For each possible attack, simulate the outcome and calculate the player rating
 *  3. Attack with option -- After each capture, calculate whether the player rating is higher with the troops moved
 *  
 *  Weights are handled as follows:
 *  Variable weights are provided for all scalar factors, and the AI uses a simple linear evaluation
 *  The strengths of all players are then scaled to a player rating between 0 and 1
 */
public class AI3 extends AIBase {
    
    // Handy enumerator
    private static int W = 0;
    /**
     * W counts up from 0 as these initializers run in textual order, so the constants are 0..12 in
     * declaration order and index the weights array.
     */
    private static final int
        I_WEIGHT_PLAYER_CARD_PER = W++,
        I_WEIGHT_PLAYER_CARD_CASH = W++,
        I_WEIGHT_TERRITORIES = W++,
        I_WEIGHT_CONTINENT_BONUS = W++,
        I_WEIGHT_CONTINENT_BONUS_BORDER = W++,
        I_WEIGHT_TROOP_COUNT = W++,
        I_WEIGHT_TROOP_FOR = W++,
        I_WEIGHT_TROOP_AGAINST = W++,
        I_WEIGHT_TROOP_SOLO_FRIENDLY = W++,
        I_WEIGHT_TROOP_SOLO_ENEMY = W++,
        I_WEIGHT_SUPPLY_BONUS = W++,
        I_FACTOR_TROOP_RATIO = W++,
        I_ATTACK_LOSS_RATE = W++;
        
    /**
     * Entry i is the default for the index constant with value i; for example I_ATTACK_LOSS_RATE
     * is 12 and maps to the last value, 2.0f, so the array must keep exactly this order.
     */
    public static final float WEIGHT_DEFAULTS[] = {
        0.5f,
        1.0f,
        0.2f,
        4.0f,
        5.0f,
        1.0f,
        0.3f,
        0.5f,
        0.4f,
        1.2f,
        0.2f,
        2.0f,
        2.0f
    };
    
    /**
     * When defaults are used, this holds the static WEIGHT_DEFAULTS array itself rather than a
     * copy, so writes through getWeights reach every instance that uses the defaults.
     */
    private float[] weights;
    
    public AI3(GameActivity application, Player player) {
        super(application, player);
        readWeights();
    }
    
    public float[] getWeights(){
        return weights;
    }
    
    private void readWeights(){
        String weightString[] = GameActivity.readAI();
        
        if(weightString == null){
            weights = WEIGHT_DEFAULTS;
        } else {
            // Entry 0 of the stored strings is skipped; each player's weights sit at id + 1. Fewer
            // than 13 parsed values makes later lookups of high indexes fail.
            weights = parseWeights(weightString[player.getId() + 1]);
        }
    }
    
    public static float[] parseWeights(String weightString){
        // The pipe is escaped because split takes a regex. Trailing empty tokens are dropped, so
        // the "a|b|" form written by saveWeights parses back to two values.
        String[] weightTokens = weightString.split("\\|");
        float[] floatWeights = new float[weightTokens.length];
        for(int i = 0; i < floatWeights.length; i++){
            // A token that is not a float throws NumberFormatException, and nothing here catches
            // it.
            floatWeights[i] = Float.parseFloat(weightTokens[i]);
        }
        
        return floatWeights;
    }
    
    public static String saveWeights(float[] weights){
        StringBuffer weightString = new StringBuffer();
        
        for(int i = 0; i < weights.length; i++){
            // Every value, the last included, is followed by a pipe, giving the trailing-separator
            // format parseWeights accepts.
            weightString.append(Float.toString(weights[i]) +"|");
        }
        
        return weightString.toString();
    }
    
    @Override
    protected void ownership(){
        return;
    }
    
    @Override
    protected void placement(){
    }
    
    private void uiReinforce(Territory territory, int troops){
        // Place down all the reinforcements in one move.
        gameLayout2.reinforceHandler(territory, false);
        // The second handler call, which places the troops, only happens if the first delay
        // reports the game should continue.
        if(updateAndDelay()){
            gameLayout2.reinforceHandler(territory, true);
            if(!updateAndDelay()){ return; }
        }
    }
    
    private boolean uiAttack(Link link){
        Territory t1;
        Territory t2;
        
        // Clearing first makes the click on t1 a fresh origin selection, not a target for a
        // leftover selection.
        clearAllSelection();
        t1 = link.getOwn(player);
        t2 = link.getOther(t1);
        
        // Select t1 (us)
        gameLayout2.attackHandler(t1, false);
        // Select origin, attack, then attack again; true only if every delay step continued, so
        // false means the game stopped mid-attack.
        if(updateAndDelay()){
            // Attack t2
            gameLayout2.attackHandler(t2, false);
            if(updateAndDelay()){
                // Attack t2 again
                gameLayout2.attackHandler(t2, false);
                if(updateAndDelay()){
                    // Done!
                    return true;
                }
            }
        }
        
        return false;
    }
    
    @Override
    protected void reinforce() {
        if(player.canRedeem()){
            // Redeeming before reading available troops lets card troops count in both the
            // evaluation and the placement.
            gameLayout2.getGame().autoRedeemCards(player, true);
        }
        
        Territory territories[] = map.getTerritories(player);
        int troopCount = gameLayout2.getGame().getAvailableTroops();
        PlayerEvaluation[] evaluations = new PlayerEvaluation[territories.length];
        for(int i = 0; i < territories.length; i++){
            evaluations[i] = getReinforceEvaluation(player, territories[i], troopCount, map);
        }
        
        int index = getBestEvaluation(evaluations);
        
        uiReinforce(territories[index], troopCount);
    }
    
    private PlayerEvaluation getReinforceEvaluation(Player player, Territory territory, int troops, Map map){
        PlayerEvaluation evaluation;
        
        // Evaluate with the troops added, then undo
        territory.addTroopsIn(troops);
        evaluation = evaluatePlayer(player, map);
        territory.clearTroopsIn();
        
        return evaluation;
    }
    
    @Override
    protected void attack() {
        // Baseline rating of the current position; each candidate must at least match it, so an
        // equal rating still attacks.
        PlayerEvaluation evaluation = evaluatePlayer(player, map);
        
        while(application.isRunning()){
            Link links[] = getTargetLinks(player, map, true);
            if(links.length == 0){ return; }
            PlayerEvaluation[] evaluations = new PlayerEvaluation[links.length];
            for(int i = 0; i < links.length; i++){
                Territory t1 = links[i].getOwn(player);
                evaluations[i] = getAttackEvaluation(player, t1, links[i].getOther(t1), map);
            }
            
            int index = getBestEvaluation(evaluations);
            if(evaluations[index].rating < evaluation.rating){ return; }
            
            Territory t1 = links[index].getOwn(player);
            if(uiAttack(links[index])){
                // We did well, let's try again?
                evaluation = evaluations[index];
            } else {
                return;
            }
            
            gameLayout2.getNotificationBar().clearNotification();
            // Conquered?
            if(links[index].getT1().getOwner(false) == links[index].getT2().getOwner(false)){
                // Hmm, conquered, shall we?
                attackWithold(t1, links[index].getOther(t1));
            }
        }
    }
    
    private PlayerEvaluation getAttackEvaluation(Player player, Territory from, Territory to, Map map){
        // Card maps are saved as strings so drawn or captured cards can be undone after scoring.
        String cardRestore = player.getCardMap();
        Player owner = to.getOwner(false);
        String ownerCardRestore = owner.getCardMap();
        int ourTroops = from.getTroopsApplied() - 1;
        int theirTroops = to.getTroopsApplied();
        int captureTroops = Math.round(theirTroops * weights[I_ATTACK_LOSS_RATE]);
        PlayerEvaluation evaluation;
        
        // Subtract troops
        from.setTroops(1, 0);
        if(captureTroops >= ourTroops){
            // They won
            to.setTroops(Math.max(1, theirTroops - ourTroops), 0);
        } else {
            // We won
            to.setOwner(player, 0);
            to.setTroops(ourTroops - captureTroops, 0);
            // An owner left with no territories is treated as eliminated, and its cards move to
            // the attacker as in a real conquest.
            if(map.getTerritoryCount(owner) == 0){
                player.addCardsFrom(owner);
            }
            Game.drawCard(player);
        }
        evaluation = evaluatePlayer(player, map);
        // Troops, owner and both players' cards are restored, leaving the map as it was before
        // this simulation.
        from.setTroops(ourTroops + 1, 0);
        to.setTroops(theirTroops, 0);
        to.setOwner(owner, 0);
        player.restoreCards(cardRestore);
        owner.restoreCards(ownerCardRestore);
        
        return evaluation;
    }
    
    @Override
    protected void attackWithold(Territory t1, Territory t2){
        PlayerEvaluation evaluations[] = new PlayerEvaluation[2];
        int index;
        evaluations[0] = evaluatePlayer(player, map);
        // The alternative moves all but one troop out of the captured territory t2 back to t1; on
        // equal scores option 0, leaving troops in place, is chosen.
        int troops = t2.getTroopsApplied() - 1;
        t1.addTroopsIn(troops);
        t2.addTroopsIn(troops * -1);
        evaluations[1] = evaluatePlayer(player, map);
        
        index = getBestEvaluation(evaluations);
        if(index == 1){
            t1.commitTroops(2);
            t2.commitTroops(1);
            updateAndDelay();
        }
        else{
            t1.clearTroopsIn();
            t2.clearTroopsIn();
        }
    }
    
    /**
     * Picks the first index with the strictly highest rating. Returns -1 for an empty array.
     */
    private int getBestEvaluation(PlayerEvaluation[] evaluations){
        float maxRating = -Float.MAX_VALUE;
        float maxStrength = -Float.MAX_VALUE;
        int maxChoiceIndex = -1;
        int maxStrengthIndex = -1;
        
        for(int i = 0; i < evaluations.length; i++){
            if(evaluations[i].rating > maxRating){
                maxRating = evaluations[i].rating;
                maxChoiceIndex = i;
            }
            if(evaluations[i].strength > maxStrength){
                maxStrength = evaluations[i].strength;
                maxStrengthIndex = i;
            }
        }
        
        // Rating 1 means this player leads in that scenario, which can hold for many options at
        // once, and 0 covers an all-equal map. Either way the ratings cannot separate the options,
        // so raw strength decides. Strength here is already shifted by the weakest player's score,
        // so it measures the lead over the weakest player.
        if(maxRating == 0 || maxRating == 1){
            // Rating is at an extreme, fall back to raw strength
            maxChoiceIndex = maxStrengthIndex;
        }
        
        return maxChoiceIndex;
    }
    
    @Override
    protected void fortify() {
    }
    
    private PlayerEvaluation evaluatePlayer(Player player, Map map){
        PlayerEvaluation evaluations[] = getPlayerEvaluations(map.getPlayers(), map);
        // Every player is scored so the rating can be normalised, and only this player's entry is
        // returned.
        return evaluations[map.getPlayerIndex(player.getId())];
    }
    
    @Override
    public Territory getBestPlacement(){
        return null;
    }

    /**
     * Min-max scaling: strengths 10, 30 and 50 become 0, 20 and 40, giving ratings 0, 0.5 and 1.
     * If all strengths are equal the range is 0 and every rating is 0. The stored strength stays
     * in its shifted form.
     */
    public PlayerEvaluation[] getPlayerEvaluations(Player[] players, Map map) {
        PlayerEvaluation[] evaluation = new PlayerEvaluation[players.length];
        float max = -Float.MAX_VALUE;
        float min = Float.MAX_VALUE;
        
        // Evaluate strength
        for (int i = 0; i < players.length; i++) {
            evaluation[i] = new PlayerEvaluation();
            evaluation[i].strength = evaluateStrength(players[i], map);
            
            if (evaluation[i].strength > max) {
                max = evaluation[i].strength;
            }
            if (evaluation[i].strength < min) {
                min = evaluation[i].strength;
            }
        }

        // Scale strengths to a rating between 0 and 1
        max -= min;
        
        for (int i = 0; i < evaluation.length; i++) {
            evaluation[i].strength -= min;
            evaluation[i].rating = max == 0 ? 0 : evaluation[i].strength / max;
        }

        return evaluation;
    }
    
    /**
     * Sums continent bonus, troop count, per-border terms, per-territory supply and isolation
     * terms, and card value. Border terms are added once per link, so a territory touching several
     * enemies is counted several times.
     */
    private float evaluateStrength(Player p, Map m){
        float strength = 0;
        Link[] links;
        
        float myTroops = m.getTroopCount(p);
        
        // Player's continent controls mean more than anything, unless
        // enemies are extremely well prepared or generally everywhere
        strength += m.getContinentBonus(p) * weights[I_WEIGHT_CONTINENT_BONUS];
        
        // Player's troop count can be good or bad
        // If it's good, we're in good shape, but can be bad if a defensive player exploits
        strength += m.getTroopCount(p) * weights[I_WEIGHT_TROOP_COUNT];
        
        // Compute the borders
        links = getTargetLinks(p, m, false);
        for (int i = 0; i < links.length; i++) {
            Territory t1 = links[i].getOwn(p);
            Territory t2 = links[i].getOther(t1);
            
            // First, attacker meets defender
            strength += t1.getTroopsApplied() * weights[I_WEIGHT_TROOP_FOR];
            strength -= t2.getTroopsApplied() * weights[I_WEIGHT_TROOP_AGAINST];
            
            if (t1.getContinent().totalControl(false)) {
                strength += t1.getContinent().getBonus() * weights[I_WEIGHT_CONTINENT_BONUS_BORDER];
            }
            if (t2.getContinent().totalControl(false)) {
                strength -= t2.getContinent().getBonus() * weights[I_WEIGHT_CONTINENT_BONUS_BORDER];
            }
            
            // The ratio is capped at 1, so only weaker borders are penalised. For 2 troops against
            // 8 it is 0.25, costing 0.75 × total troops × the ratio factor. A zero count on t2
            // gives infinity, which the cap turns into no penalty.
            float t1ToT2TroopRatio = Math.min(1.0f, (float)t1.getTroopsApplied() / t2.getTroopsApplied());
            strength -= ((1.0f - t1ToT2TroopRatio) * myTroops) * weights[I_FACTOR_TROOP_RATIO];
            strength -= (isSolo(t1, true) ? t1.getTroopsApplied() * weights[I_WEIGHT_TROOP_SOLO_ENEMY] : 0);    // enemies
            
            // how many friends/enemies are we bordered by?
            strength += weights[I_WEIGHT_TERRITORIES] * (getSurroundedBy(t1, p, true, false));
            // how strong are our friends and enemies?
            strength += weights[I_WEIGHT_TROOP_FOR] * getSurroundedBy(t1, p, true, true);
            strength -= weights[I_WEIGHT_TROOP_AGAINST] * getSurroundedBy(t1, p, false, true);
        }
        
        Territory[] owned = m.getTerritories(p);
        Territory[] targets;
        for(int i = 0; i < owned.length; i++){
            if(owned[i].getContinent().totalControl(false)){
                strength += weights[I_WEIGHT_TROOP_FOR] * owned[i].getTroopsApplied();
            }
            
            float supplyBonus = 0.0f;
            // Supply counts the troops and any completed-continent bonus of every territory
            // reachable for fortification, scaled by the troops held here.
            targets = application.getGame().getFortifyTargets(owned[i], true);
            for(int j = 0; j < targets.length; j++){
                supplyBonus += weights[I_WEIGHT_TROOP_FOR] * targets[j].getTroopsApplied();
                if(targets[j].getContinent().totalControl(false)){
                    supplyBonus += weights[I_WEIGHT_CONTINENT_BONUS] * targets[j].getContinent().getBonus();
                }
            }
            
            strength += owned[i].getTroopsApplied() * supplyBonus * weights[I_WEIGHT_SUPPLY_BONUS];
            
            strength -= (isSolo(owned[i], false) ? weights[I_WEIGHT_TROOP_SOLO_FRIENDLY] * owned[i].getTroopsApplied() : 0);       // friendlies
        }

        // Value of held cards, plus a bonus if they can be redeemed
        int cardValue = gameLayout2.getGame().cardTroops();
        // Each held card is valued at the game's current card troop value, plus one extra value
        // when a set can be redeemed now.
        strength += p.numCards() * cardValue * weights[I_WEIGHT_PLAYER_CARD_PER];
        strength += p.canRedeem() ? cardValue * weights[I_WEIGHT_PLAYER_CARD_CASH] : 0;
        
        return strength;
    }
    
    /**
     * Holds one player's score in a scenario: strength after the shift by the minimum, and rating
     * on the 0..1 scale.
     */
    private class PlayerEvaluation {
        protected float strength;
        protected float rating;
        
        @Override
        public String toString() {
            return "Evaluation[strength: " + strength + ", rating: " + rating + "]";
        }
    }
}

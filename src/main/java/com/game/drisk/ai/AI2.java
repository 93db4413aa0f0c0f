package com.game.drisk.ai;

import android.util.Log;

import com.game.drisk.Game;
import com.game.drisk.Player;
import com.game.drisk.SettingsManager;
import com.game.drisk.app.GameActivity;
import com.game.drisk.maps.Link;
import com.game.drisk.maps.Territory;

import java.util.Arrays;
import java.util.HashSet;

/**
 * Scores every border link with fixed weights. The link that sorts first is the one acted on in
 * reinforce and attack, and averaged link scores decide troop moves in fortify.
 */
public class AI2 extends AIBase {
    
    // Combat thresholds
    private static final float THRESHOLD_ATTACK = 16.0f;
    /**
     * Used before the first conquest of a turn when cards are on, so a weak attack can still be
     * taken to earn a card.
     */
    private static final float THRESHOLD_ATTACK_FIRST = -3.0f;
    /**
     * Indexed by AI style, so a style value must be 0, 1 or 2. A negative threshold reverses the
     * effect: with 1.4, 16 becomes 22.4 (stricter) but -3 becomes -4.2 (more lenient).
     */
    private static final float[] THRESHOLD_MODIFIERS = {1.4f, 1.0f, 0.8f};
    
    // Weights for attacker
    private static final float WEIGHT_PLAYER_STRENGTH = 24.0f; // subtract player_rating * weight
    private static final float WEIGHT_TROOP_RATIO = 30.0f; // attack + multiplied by ratio of own army vs. defending
    private static final float WEIGHT_NO_TARGET = -20.0f; // defense weight of a territory without targets
    private static final float WEIGHT_CONTINENT_EN = 14.0f; // add when continent has total control
    private static final float WEIGHT_CONTINENT_FR = 6.0f; // subtract when continent has total control
    private static final float WEIGHT_CONTINENT_BACKDOOR = 80.0f; // maximum add if this link opens backdoor to steal continent
    private static final int WEIGHT_SOLO_FR = 30; // weight to subtract for not having friendlies adjacent
    private static final int WEIGHT_SOLO_EN = 8; // weight to subtract when adjacent to enemies only (and previous weight)
    private static final float WEIGHT_TERRITORY_SURROUNDED = 2.0f; // bonus applied to land that has many friendly lands bordering
    private static final float WEIGHT_TERRITORY_IN_CONTINENT = 8.0f; // bonus to increase attacks in nearly owned continents
    private static final float WEIGHT_SKYNET_BONUS = 6.0f; // biases the AI to attack humans
    
    // Weights for defender
    private static final float WEIGHT_CONTINENT_DEF_EN = 8.0f; // multiplied by the share of the own continent controlled
    private static final float WEIGHT_CONTINENT_DEF_FR = 20.0f; // add when own continent has total control
    private static final float WEIGHT_TROOP_RATIO_DEFENSE = 14.0f; // attack + multiplied by ratio of actual host of attacker vs. own army
    
    // Weights for fortification
    private static final float FORTIFY_BIG_WEIGHT_DISPARITY = 30.0f; // (weight difference / FORTIFY_BIG_WEIGHT_DISPARITY) * troops will be moved
    
    public AI2 (GameActivity application, Player player) {
        super(application, player);
    }
    
    protected void placement(){
        //dummy for now
    }
    
    protected void ownership(){
        //dummy for now
    }
    
    /**
     * Cards are redeemed first so their troops are included in what gets placed.
     */
    protected void reinforce(){
        if(player.canRedeem()){
            gameLayout2.getGame().autoRedeemCards(player, true);
        }
        
        // Null when the player has no border links, and then nothing is placed.
        WeightedLink weighted = getBestDefense();
        if(weighted != null){
            // Place down all the reinforcements in one move.
            Log.v("drisk-a", "reinforce weight: "+ weighted.weight);
            // All troops go on our own end of the link scored as most in need of defense.
            gameLayout2.reinforceHandler(weighted.link.getOwn(player), true);
            if(!updateAndDelay()){ return; }
        }
    }
       
    /**
     * Links are rescored on every pass, since each attack changes troops and owners.
     */
    protected void attack() {
        while(application.isRunning()){
            WeightedLink anAttack = getBestAttack();
            if(anAttack == null){
                break;
            }
            Territory o, d;
            Player defendPlayer;
            
            float attackThreshold = 0f;
            if(!player.hasConqueredTerritory() && SettingsManager.cardStyle() != SettingsManager.CARD_STYLE_OFF){
                attackThreshold = THRESHOLD_ATTACK_FIRST; // only attack for cards if it increases odds (doesn't worry about surroundedBy)
            }
            else{
                attackThreshold = THRESHOLD_ATTACK; // attack only if odds of conquering territory are decent
            }
            if(!shouldAttack(anAttack.weight, attackThreshold)){
                break;
            }
            
            Log.v("drisk-a", "attack weight: "+ anAttack.weight);
            o = anAttack.link.getOwn(player);
            d = anAttack.link.getOther(o);
            // Read before attacking, because once d is conquered its owner is us and the
            // elimination check below needs the former owner.
            defendPlayer = d.getOwner(false);
            gameLayout2.attackHandler(o, false);// o selection
            if(!updateAndDelay()){ break; }
            
            gameLayout2.attackHandler(d, false);  // attack d
            if(!updateAndDelay()){ break; }
            
            // Without quick attack the result stays on screen and needs one more tap on d to
            // clear.
            if(!SettingsManager.quickAttack()){
                gameLayout2.attackHandler(d, false); //"attack" again to clear
                if(!updateAndDelay()){ return; }
            }
            
            // Game over.
            if(gameLayout2.getGame().isGameOver()){
                break;
            }
            
            // Did we eliminate a player or take a whole continent?
            if((map.getTerritoryCount(defendPlayer) == 0) || d.getContinent().totalControl(player, false)){
                gameLayout2.getNotificationBar().clearNotification();
                if(!updateAndDelay()){ return; }
            }
            
            // Some outcomes send the game back to reinforcement, and attacking stops there.
            if(gameLayout2.getGame().getStage() == Game.STAGE_REINFORCE){
                break;
            }
            
            // Does nothing unless d was conquered.
            attackWithold(o, d);
            if(!updateAndDelay()){ break; }
            clearAllSelection();	// clear all selections before the next attack
        }
    }
    
    protected void fortify(){
        // Fortify is automated based on where others will attack next
        Territory[] fortifiers = map.getTerritories(player);
        // Stop if we have no territories.
        if(fortifiers.length == 0){
        	return;
        }
        
        WeightedTerritory[] defenses = new WeightedTerritory[fortifiers.length];
        
        for(int i = 0; i < fortifiers.length; i++){
            float defense = getAveragedDefenseWeight(fortifiers[i]);
            defenses[i] = new WeightedTerritory(fortifiers[i], defense);
        }
        
        // Index 0 is taken as the best weight, as in getBestWeight.
        Arrays.sort(defenses);
        Log.v("drisk-a", "fortify best weight = "+ defenses[0]);
        
        // for each target in sorted order, look for a source from the other end of the list
        for(int i = 0; i < defenses.length; i++){
            for(int j = defenses.length-1; j >= 0; j--){
                // is sink accessible to source?
                if(goodFortify(defenses[j].territory, defenses[i].territory)){
                    float ratio = calculateFortifyTroops(defenses[j], defenses[i], false);
                    
                    // With returnRatio false the value is already a whole troop count.
                    doFortify(defenses[j].territory, defenses[i].territory, (int)ratio);
                    // "finished" if we found a neighbor and moved troops
                    return;
                }
            }
        }
    }
    
    @Override
    public Territory getBestPlacement(){
        return null; // unused
    }
    
    @Override
    protected void attackWithold(Territory original, Territory conquered){
        if(!original.ownedBy(conquered.getOwner(false), false)){
            return; // only move troops if both territories have the same owner
        }
        
        WeightedTerritory o = new WeightedTerritory(original, getAveragedDefenseWeight(original));
        WeightedTerritory c = new WeightedTerritory(conquered, getAveragedDefenseWeight(conquered));
        
        // The conquered territory is the source here, so troops flow back to the original
        // territory when it scores higher.
        float ratio = calculateFortifyTroops(c, o, false);

        doFortify(c.territory, o.territory, (int)ratio);
    }
    
    private WeightedLink getBestAttack(){
        return getBestWeight(true);
    }
    
    private WeightedLink getBestDefense(){
        return getBestWeight(false);
    }
    
    /**
     * Returns null when there are no links, otherwise the first link after sorting.
     */
    private WeightedLink getBestWeight(boolean attack){
        Link[] links;
        WeightedLink[] weighted;
        
        links = getTargetLinks(player, map, attack);
        weighted = new WeightedLink[links.length];
        
        for(int i = 0; i < weighted.length; i++){
            weighted[i] = new WeightedLink(links[i], attack ? getAttackWeight(links[i]) : getDefenseWeight(links[i]));
        }
        
        if(weighted.length == 0){
            return null;
        } else {
            Arrays.sort(weighted);
            return weighted[0];
        }
    }
    
    /**
     * Mean defense weight over the territory's border links, e.g. links of 10 and 30 give 20. A
     * territory with no border links gets WEIGHT_NO_TARGET (-20).
     */
    private float getAveragedDefenseWeight(Territory territory){
        Link[] links;
        HashSet<Link> linkSet = new HashSet<Link>();
        float defense;
        
        addTargetLinks(linkSet, territory, player, false);
        if(linkSet.size() == 0){
            return WEIGHT_NO_TARGET;
        } else {
            links = new Link[linkSet.size()];
            linkSet.toArray(links);
            
            defense = 0f;
            for(int i = 0; i < links.length; i++){
                defense += getDefenseWeight(links[i]) / links.length;
            }
            
            return defense;
        }
    }
    
    private float getAttackWeight(Link link){
        Territory o = link.getOwn(player);
        Territory d = link.getOther(o);
        float attack;
        float control;
        float troops;
        
        // add up all weights
        attack = 0f;
        
        // Bonus for attacking non-AI if we're in SkyNet mode.
        if(SettingsManager.skynetMode() && !d.getOwner(false).isAI()){
        	attack += WEIGHT_SKYNET_BONUS;
        }
        
        // subtract weight if the attacking territory is isolated
        attack -= (isSolo(o, false) ? WEIGHT_SOLO_FR : 0);          // friendlies
        attack -= (isSolo(o, true) ? WEIGHT_SOLO_EN : 0);           // enemies
        
        attack += getSurroundedBy(d, player, true, false) * WEIGHT_TERRITORY_SURROUNDED;    // friendly sur. by * weight
        attack += (d.getContinent().totalControl(false) ? WEIGHT_CONTINENT_EN : 0);       // target continent complete
        attack -= (o.getContinent().totalControl(false) ? WEIGHT_CONTINENT_FR : 0);      // own continent complete?
        // Example: an owner rating of 0.5 adds 1 - 0.5 * 24 = -11.
        attack += 1 - map.getPlayerRating(d.getOwner(false)) * WEIGHT_PLAYER_STRENGTH; // player strength
        
        // Share of o's continent we hold, e.g. 3 of 4 territories gives 0.75.
        control = (float)o.getContinent().controlCount(player) / o.getContinent().getTerritoryCount();
        float defControl = (float)d.getContinent().controlCount(player) / d.getContinent().getTerritoryCount();
        attack -= control * WEIGHT_TERRITORY_IN_CONTINENT;     // going down the more of the own continent is controlled
        attack += defControl * WEIGHT_TERRITORY_IN_CONTINENT; // going up the more of the target's continent is controlled
        // Both troop ratios are capped at 4 and scaled by control, so with control 0 troop counts
        // have no effect. Example: control 0.5 with 6 troops against 3 adds 2 * 0.5 * 30 = 30 and
        // subtracts 0.5 * 0.5 * 30 = 7.5, for a net of +22.5.
        troops = Math.min(4f, (float)o.getTroopsApplied() / d.getTroopsApplied());
        attack += troops * control * WEIGHT_TROOP_RATIO;         // troop ratio * control of continent
        
        // if enemy has high strength, their defense is better
        
        troops = Math.min(4f, (float)d.getTroopsApplied() / o.getTroopsApplied());
        attack -= troops * control * WEIGHT_TROOP_RATIO;         // troop ratio * control of continent
        
        return attack;
    }
    
    /**
     * Starts from the attack weight, then the troop terms run the other way: the more enemy troops
     * face o, the more o needs defending.
     */
    private float getDefenseWeight(Link link){
        Territory o = link.getOwn(player);
        Territory d = link.getOther(o);
        float defense;
        float control;
        float troops;
        
        // Same base as attacker
        defense = getAttackWeight(link);
        
        // add up special weights
        control = (float)o.getContinent().controlCount(player) / o.getContinent().getTerritoryCount();
        
        defense += (o.getContinent().totalControl(false) ? WEIGHT_CONTINENT_DEF_FR : 0);      // own continent complete?
        defense += control * WEIGHT_CONTINENT_DEF_EN; // to avoid getting hosed on a placement, important
        troops = Math.min(4f, (float)o.getTroopsApplied() / d.getTroopsApplied());
        defense -= troops * control * WEIGHT_TROOP_RATIO_DEFENSE;         // troop ratio * control of continent
        troops = Math.min(4f, (float)d.getTroopsApplied() / o.getTroopsApplied());
        defense += troops * control * WEIGHT_TROOP_RATIO_DEFENSE;         // troop ratio * control of continent
        
        // Scaled by the capped enemy ratio, so it can reach 80 * 4 = 320. For example, facing
        // twice our troops adds 160.
        if(o.getContinent().totalControl(false) && !d.ownedBy(player, false)){
            defense += WEIGHT_CONTINENT_BACKDOOR * troops;                // add if this link opens backdoor to steal continent
        }
        
        return defense;
    }
    
    /**
     * At least one troop stays behind. Example: 11 troops give a max of 10. A weight gap of 15
     * gives ratio 0.5 and 5 troops, while a gap of 45 gives 1.5, which is capped to 10.
     */
    protected float calculateFortifyTroops(WeightedTerritory source, WeightedTerritory destination, boolean returnRatio){
        int maxTroops = source.territory.getTroopsApplied() - 1;
        
        // The share of movable troops grows with the weight difference between target and source.
        float ratio = 0f;
        float diff = destination.weight - source.weight;
        ratio = diff / FORTIFY_BIG_WEIGHT_DISPARITY;
        
        int troopsOut = fortifyTroopsOut(maxTroops, ratio);
        
        Log.v("drisk-a", "fortify -> tw: "+ destination.weight +", sw: "+ source.weight +", ratio: "+ ratio +", max: "+ maxTroops +", troopsOut = "+ troopsOut);
        
        // Callers passing false get the troop count instead of the ratio.
        if(!returnRatio){
            ratio = troopsOut;
        }
        
        return ratio;
    }
    
    private int fortifyTroopsOut(int maxTroops, float ratio){
        // Rounded to nearest, e.g. 10 * 0.25 = 2.5 gives 3.
        int troopsOut = Math.round(maxTroops * ratio);
        
        if(troopsOut > maxTroops){
            troopsOut = maxTroops;
        }
        
        return troopsOut;
    }
    
    /**
     * A RANDOM setting uses this player's fixed style, while RANDOM_ALL draws a new style on every
     * call.
     */
    private boolean shouldAttack(float weight, float threshold){
        Log.v("drisk-a", "should attack weight: "+ weight);
        
        int style = SettingsManager.aiStyle();
        
        if(style == SettingsManager.AI_STYLE_RANDOM){
            style = player.aiStyle();
        } else if(style == SettingsManager.AI_STYLE_RANDOM_ALL){
            style = Game.getRandom().nextInt(THRESHOLD_MODIFIERS.length);
        }
        
        // A weight equal to the threshold still counts as an attack.
        return weight >= threshold * THRESHOLD_MODIFIERS[style];
    }
    
}

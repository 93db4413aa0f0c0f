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

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Queue;

public class AI4 extends AIBase
{
	// ----------------------------------------------------
	// TERRITORY VALUATION (Boosts)
	// ----------------------------------------------------
	private static final float VALUE_BASE = 3.0f;
	private static final float VALUE_CONT_TROOPS = 6.0f;
	private static final float VALUE_CONT_TERRITORIES = 18.0f;
	private static final float VALUE_CONT_CAPITAL = 50.0f;
	private static final float VALUE_CONT_BORDER = 10.0f;
	private static final float VALUE_CONT_BORDER_DIV = 3.0f;
	private static final float VALUE_CONT_BORDER_HOSTILE = 44.0f;
	private static final float VALUE_CONT_BORDER_LOCKED = 20.0f;
	private static final float VALUE_CONT_BORDER_LOCKED_ATTACK = 380.0f;
	
	private static final float VALUE_CONT_LOCK_BONUS_MULTI = 3.0f;
	private static final float VALUE_CONT_LOCK_BONUS_LAST_MULTI = 20.0f;
	
	private static final float VALUE_BORDER_TERRITORY_1TROOP = 90.0f;
	
	private static final float VALUE_TROOPS_RATIO = 3.0f;
	private static final float VALUE_TROOPS_ATTACKING_SINGLE = 540.0f;
	private static final float VALUE_TROOPS_ATTACKING = 180.0f;
	private static final float VALUE_LINKS_FRIENDLY = 0.2f;
	private static final float VALUE_ENEMY_LINKS_DIVISOR = 18.0f;
	private static final float VALUE_TERRITORY_TROOPS_DIVISOR = 60.0f;
	
	private static final float VALUE_TROOP_TOTAL = 0.2f;		// enemy troop strength
	private static final float VALUE_REINFORCE_FRIENDLY_TROOPS = 0.2f;
	private static final float VALUE_ENEMY_REINFORCE_TROOPS = 1.0f;
	private static final float VALUE_FIRST_CONQUER = 640.0f;
	private static final float VALUE_FIRST_CONQUER_CARDS = 10.0f;
	private static final float VALUE_ELIMINATE = 136.0f;
	private static final float VALUE_ELIMINATE_CARDS = 182.0f;
	private static final float VALUE_LINKED_TROOPS = 0.05f;		// troops that can be attacked
	
	private static final float VALUE_MOD_NO_CARDS = 1.4f;
	private static final float VALUE_MOD_SKYNET_AI = 0.9f;
	private static final float VALUE_MOD_SKYNET_HUMAN = 1.1f;
	
	private static final float CAPITAL_MOD_ATTACK = 1.8f;
	private static final float CAPITAL_MOD_REINFORCE = 1.3f;
	private static final float CAPITAL_NOT_MOD_ATTACK = 0.1f;
	private static final float CAPITAL_NOT_MOD_REINFORCE = 0.5f;
	
	// ----------------------------------------------------
	// TERRITORY ACTION COST (Enemy & modifiers)
	// ----------------------------------------------------
	private static final float COST_PLAYERS_TROOPS = 0.6f;
	private static final float COST_TERRITORY_TROOPS = 5.0f;
	private static final float COST_LINKS_ENEMY = 2.0f;
	private static final float COST_CONT_TROOPS = 0.2f;
	private static final float COST_ALL_FRIENDLY = 810.0f;
	private static final float COST_ALL_FRIENDLY_TROOPS = 840.0f;
	
	// ----------------------------------------------------
	// THRESHOLDS FOR ATTACKING and FORTIFICATION
	// ----------------------------------------------------
	private static final float ATTACK_ODDS_THRESHOLD = 1.3f;
	private static final float ATTACK_VALUECOST_THRESHOLD = 32.5f;
	private static final float ATTACK_VALUECOST_THRESH_PERPLAYER = 3.8f;
	private static final float AUTOMATIC_ATTACK_TROOP_RATIO = 6.0f;
	private static final int ATTACK_TROOPS_THRESHOLD = 3;
	
	private static final float[] THRESHOLD_MODIFIERS = new float[] { 1.8f, 1.2f, 0.6f };
	
	private static final float WITHHOLD_THRESHOLD = 2.0f;	// minimum number of troops worth moving back
	
	private static final float FORTIFY_RATIO_THRESHOLD = 0.7f;
	private static final float FORTIFY_RATIO_MODIFIER = 1.0f;
	
	// ----------------------------------------------------
	// FORTIFY WITH CHAINED PATH
	// ----------------------------------------------------
	private static final float FORTIFY_CHAINED_MOD = 0.001f;
	
	// ----------------------------------------------------
	// STATIC VARIABLES
	// ----------------------------------------------------
	private static boolean ready = false;
	
	/**
	 * These arrays are static, indexed by Territory.index and shared by every AI4 instance.
	 * initArrays must run for the current map before any turn method, and each turn method
	 * rebuilds them from scratch.
	 */
	private static Territory[] ourTerritories;
	private static float[] tValue;
	private static float[] tCost;
	private static float[] tPathValue;
	private static float[] tPathCost;
	private static int[] tPathDistance;
	private static Territory[] tTarget;
	private static boolean[] tMapped;
	
	// ----------------------------------------------------
	// ATTACK PATHS
	// ----------------------------------------------------
	private static final float PATH_COST_SINGLE_LANE = 0.1f;
	private static LinkedList<Territory> searchQueue = new LinkedList<Territory>();
	
	public AI4(GameActivity application, Player player)
	{
		super(application, player);
	}
	
	public static void notReady()
	{
		// Static, so it affects every AI4 instance at once.
		ready = false;
	}
	
	public static void initArrays(Map map)
	{
		AIBase.initArrays(map);
		
		int tCount = map.getTerritories().length;
		tValue = new float[tCount];
		tCost = new float[tCount];
		tPathValue = new float[tCount];
		tPathCost = new float[tCount];
		tPathDistance = new int[tCount];
		tTarget = new Territory[tCount];
		tMapped = new boolean[tCount];
		
		resetAllTerritories();
		
		ready = true;
	}
	
	private static void resetAllTerritories()
	{
		// Sentinels: a territory left unevaluated, such as one not visible, keeps value -1000 and
		// cost 1000, so its ratio is -1 and ranks below any normally scored link. Path value and
		// cost start at 1 so every path ratio has a nonzero divisor.
		Arrays.fill(tValue, -1000.0f);
		Arrays.fill(tCost, 1000.0f);
		Arrays.fill(tTarget, null);
		Arrays.fill(tPathValue, 1.0f);
		Arrays.fill(tPathCost, 1.0f);
		Arrays.fill(tPathDistance, -1000);
		Arrays.fill(tMapped, false);
	}
	
	/**
	 * Only non-owned territories are cleared, so the path value, cost and target already computed
	 * for our territories survive while the next source is searched.
	 */
	private void resetPathTerritories()
	{
		for (Territory territory: map.getTerritories())
		{
			if (territory.getOwner(false) != player)
			{
				tPathValue[territory.index] = 1.0f;
				tPathCost[territory.index] = 1.0f;
				tPathDistance[territory.index] = -1000;
				tMapped[territory.index] = false;
			}
		}
	}
	
	private void rebuildOurTerritories()
	{
		ourTerritories = map.getTerritories(player);
		rebuildVisibleTerritories();
	}
	
	private void evaluateValue(boolean attack)
	{
		for (Territory territory: map.getTerritories())
		{
			if (isTerritoryVisible(territory))
			{
				tValue[territory.index] = evaluateValue(territory, attack);
			}
		}
	}
	
	private float evaluateValue(Territory territory, boolean attack)
	{
		float value = VALUE_BASE;
		
		Continent continent = territory.getContinent();
		float ourTroopCount = map.getTroopCount(player);
		float friendlySurrounding = getSurroundedBy(territory, player, true, false);
		float friendlyTroopSurrounding = getSurroundedBy(territory, player, true, true);
		float enemySurrounding = getSurroundedBy(territory, player, false, false);
		float enemyTroopSurrounding = getSurroundedBy(territory, player, false, true);
		
		// Clamped to 1 so the division further down never divides by zero.
		if (enemyTroopSurrounding < 1.0f)
			enemyTroopSurrounding = 1.0f;
		
		// troop strength of player & target
		if (attack)
		{
			// additional value to boosting surrounding troops strength (ignores existing troops)
			value += (friendlyTroopSurrounding / ourTroopCount) * VALUE_LINKED_TROOPS;
			
			if (territory.getOwner(false) == player)
			{
				// strengthen border
				value += ( enemySurrounding == 1 ? VALUE_TROOPS_ATTACKING_SINGLE : VALUE_TROOPS_ATTACKING)
					* (territory.getTroops(false) / ourTroopCount);
			}
			else
			{
				// find weak links (try to remove them)
				value += (ourTroopCount / territory.getTroops(false)) * VALUE_TROOPS_RATIO;
			}
		}
		else
		{
			value += (continent.troopCount(player, false) / ourTroopCount) * VALUE_CONT_TROOPS;
		}
		
		// control of continent
		value += continent.controlCount(player) * VALUE_CONT_TERRITORIES;
		if (isContinentVisible(continent) && continent.totalControl(false))
		{
			// borderLess entire continent control bonus
			if ((friendlyTroopSurrounding - enemyTroopSurrounding) < 10.0f)
			{
				value += (continent.getBonus() * VALUE_CONT_LOCK_BONUS_MULTI);
				
				if (map.isContinentBorder(territory))
				{
					value += (attack && territory.getOwner(false) != player ? VALUE_CONT_BORDER_LOCKED_ATTACK : VALUE_CONT_BORDER_LOCKED);
				}
			}
		}
		
		// if last one needed to control continent
		if (continent.controlCount(player) == (continent.getTerritoryCount() - 1))
		{
			value += (continent.getBonus() * VALUE_CONT_LOCK_BONUS_LAST_MULTI);
		}
		
		value += VALUE_LINKS_FRIENDLY * friendlySurrounding;		// all controlled territories around territory
		value += VALUE_CONT_BORDER_DIV / map.getContinentBorderCount(continent);
			
		// attempt to conquer the territory
		if (territory.getOwner(false) != player)
		{
			if (isContinentVisible(continent) && continent.totalControl(false))
			{
				// borderLess total control bonus
				if ((friendlyTroopSurrounding - enemyTroopSurrounding) < 10.0f)
				{
					// Adds a second lock bonus on top of the one above, so enemy territories
					// receive it twice.
					value += (continent.getBonus() * VALUE_CONT_LOCK_BONUS_MULTI);
				}
			}

			// find weak links (try to remove them)
			value += (friendlyTroopSurrounding / enemyTroopSurrounding) * VALUE_LINKED_TROOPS;
			
			// cards
			float cardTroops;
			
			if (gameLayout2 == null)
			{
				cardTroops = 6.0f;
			}
			else
			{
				if (SettingsManager.cardStyle() == SettingsManager.CARD_STYLE_VALUES)
					cardTroops = 6.0f;
				else
					cardTroops = gameLayout2.getGame().cardTroops(territory.getOwner(false));
			}
			
			if (!SettingsManager.fogOfWar())
			{
				// amount of enemy troops that can be killed
				float enemyTroops = map.getTroopCount(territory.getOwner(false));
				value += (enemyTroops / ourTroopCount) * VALUE_TROOP_TOTAL;
				
				// will eliminate the target
				if (enemyTroops < (ourTroopCount / 3))
				{
					value += VALUE_ELIMINATE;
					value += VALUE_ELIMINATE_CARDS * ((cardTroops * territory.getOwner(false).numCards()) / 5.0f);
				}
				
				value += VALUE_ENEMY_REINFORCE_TROOPS * map.getReinforceAmount(territory.getOwner(false));
			}
			
			// first territory to be conquered (card trade-in!)
			if (attack && !player.hasConqueredTerritory() && friendlySurrounding != 0)
			{
				if (SettingsManager.cardStyle() != SettingsManager.CARD_STYLE_OFF)
				{
					value += VALUE_FIRST_CONQUER;
					value += VALUE_FIRST_CONQUER_CARDS * cardTroops;
				}
			}
			
			// if there are no cards, attack more
			if (SettingsManager.cardStyle() == SettingsManager.CARD_STYLE_OFF)
			{
				value *= VALUE_MOD_NO_CARDS;
			}
			
			if (SettingsManager.skynetMode())
			{
				value *= territory.getOwner(false).isAI() ? VALUE_MOD_SKYNET_AI : VALUE_MOD_SKYNET_HUMAN;
			}
		}
		else
		{
			int linksToAttack = getSurroundedBy(territory, player, false, false);
			value += linksToAttack == 0 ? 0 : VALUE_ENEMY_LINKS_DIVISOR / linksToAttack;
			
			// chokepoint, weak defense, invite attack
			if (linksToAttack > 0 && territory.getTroops(false) == 1)
			{
				value += VALUE_BORDER_TERRITORY_1TROOP;
			}
			
			// continent border, worth more while it touches enemies
			if (map.isContinentBorder(territory))
			{
				value += (friendlySurrounding == map.getLinksFrom(territory).length ? VALUE_CONT_BORDER : VALUE_CONT_BORDER_HOSTILE);
			}
		}
		
		if (SettingsManager.gameMode() == SettingsManager.GAME_MODE_CAPITAL)
		{
			// capital mode: value contested territories on the continent holding our capital
			if (!attack)
			{
				if (territory.getContinent().containsCapital(player) && enemySurrounding > 0.0f)
				{
					value += VALUE_CONT_CAPITAL;
				}
			}
			
			// Applied last, the capital multiplier scales the whole value; non-capitals in attack
			// keep only a tenth.
			value *= (territory.isCapital(false) ? (attack ? CAPITAL_MOD_ATTACK : CAPITAL_MOD_REINFORCE)
											: (attack ? CAPITAL_NOT_MOD_ATTACK : CAPITAL_NOT_MOD_REINFORCE));
		}
		
		return value;
	}
	
	private void evaluateCost(boolean attack)
	{
		for (Territory territory: map.getTerritories())
		{
			if (isTerritoryVisible(territory))
			{
				tCost[territory.index] = evaluateCost(territory, attack);
			}
		}
	}
	
	private float evaluateCost(Territory territory, boolean attack)
	{
		float ourTroopCount = map.getTroopCount(player);
		float enemyTroopCount = map.getTroopCount(territory.getOwner(false));
		Continent continent = territory.getContinent();
		float cost = 1.0f;
		
		// general cost
		cost += (continent.troopCount(player, true) / ourTroopCount) * COST_CONT_TROOPS;
		cost += getSurroundedBy(territory, player, false, false) * COST_LINKS_ENEMY;
		cost += (enemyTroopCount / ourTroopCount) * COST_PLAYERS_TROOPS;
		
		// specific cost
		if (attack)
		{
			if (territory.getOwner(false) == player)
			{
				cost += (territory.getTroops(false) / ourTroopCount) * COST_TERRITORY_TROOPS;
			}
		}
		else
		{
			// Defensive cost counts troops twice. A territory with no enemy neighbours adds 810
			// plus its troop terms, so reinforcing an interior territory is rarely chosen.
			cost += (territory.getTroops(false) / ourTroopCount) * COST_TERRITORY_TROOPS;		// combat to bring down troops
			
			if (territory.getOwner(false) == player && getSurroundedBy(territory, player, false, false) == 0)
			{
				cost += (territory.getTroops(false) / ourTroopCount) * COST_ALL_FRIENDLY_TROOPS;
				cost += COST_ALL_FRIENDLY;
				cost += (territory.getTroops(false) / ourTroopCount) * COST_TERRITORY_TROOPS;	// extra to reinforce more than 1 troop
			}
			
			cost += (territory.getTroops(false) / ourTroopCount) * COST_TERRITORY_TROOPS;		// combat to bring down troops later
		}
		
		return cost;
	}
	
	private void evaluateAttackPaths()
	{
		for (Territory territory: ourTerritories)
		{
			resetPathTerritories();
			
			findAttackPaths(territory);
			
			calculateAttackPaths(territory);
			
			findBestAttackPath(territory, true);
			
			if (tTarget[territory.index] != null)
			{
				// Our territory's path is its own value and cost plus the accumulated path of the
				// neighbour it attacks.
				tPathValue[territory.index] = tValue[territory.index] + tPathValue[tTarget[territory.index].index];
				tPathCost[territory.index] = tCost[territory.index] + tPathCost[tTarget[territory.index].index];
				
				// With only one enemy neighbour the cost drops to a tenth, so the ratio of that
				// single lane is ten times higher.
				if (getSurroundedBy(territory, player, false, false) == 1)
				{
					tPathCost[territory.index] *= PATH_COST_SINGLE_LANE;
				}
			}
		}
	}
	
	/**
	 * Breadth-first walk over visible territories not owned by us, starting from the enemies next
	 * to one of our territories. A territory not yet mapped can be queued more than once, and its
	 * distance holds the level of its latest queuing.
	 */
	private void findAttackPaths(Territory territory)
	{
		searchQueue.clear();
		addAllLinked(searchQueue, territory, 1);
		
		while (!searchQueue.isEmpty())
		{
			Territory current = searchQueue.remove();
			
			if (!tMapped[current.index])
			{
				// paths, links to territories with best weights
				findBestAttackPath(current, false);
				
				addAllLinked(searchQueue, current, tPathDistance[current.index] + 1);
			}
		}
	}
	
	private void findBestAttackPath(Territory territory, boolean finalBest)
	{
		Link[] links = map.getLinksFrom(territory);
		Territory bestTarget = null;
		float bestValueCost = -100000.0f;
		
		for (Link link: links)
		{
			Territory target = link.getOther(territory);
			
			// under combat resolution 2, skip 2-troop attacks on a single defender
			if ((!tMapped[target.index] || finalBest) && target.getOwner(false) != player &&
				!(SettingsManager.combatResolution() == SettingsManager.COMBAT_1FOR1 && territory.getTroops(false) == 2 && target.getTroops(false) == 1))
			{
				float valueCost;
				
				if (finalBest)
				{
					valueCost = tPathValue[target.index] / tPathCost[target.index];
				}
				else
				{
					valueCost = tValue[target.index] / tCost[target.index];
				}
				
				// Ties go to the later link.
				if (!(valueCost < bestValueCost))
				{
					bestTarget = target;
					bestValueCost = valueCost;
				}
			}
		}
		
		tTarget[territory.index] = bestTarget;
		tMapped[territory.index] = true;
	}
	
	private void addAllLinked(Queue<Territory> queue, Territory source, int level)
	{
		for (Link link: map.getLinksFrom(source))
		{
			Territory target = link.getOther(source);
			
			if (isTerritoryVisible(target) && !tMapped[target.index] && target.getOwner(false) != player)
			{
				tPathDistance[target.index] = level;
				queue.add(target);
			}
		}
	}
	
	private void calculateAttackPaths(Territory territory)
	{
		Link[] links = map.getLinksFrom(territory);
		
		for (Link link: links)
		{
			Territory target = link.getOther(territory);
			
			if (target.getOwner(false) != player)
			{
				calculateDownPath(target, target);
			}
		}
	}
	
	/**
	 * Each step of the chain is divided by its search distance, so a territory with value 40 at
	 * distance 2 adds 20. The recursion ends because a chosen target is always mapped after the
	 * territory that chose it.
	 */
	private void calculateDownPath(Territory source, Territory territory)
	{
		tPathValue[source.index] += tValue[territory.index] / tPathDistance[territory.index];
		tPathCost[source.index] += tCost[territory.index] / tPathDistance[territory.index];
		
		if (tTarget[territory.index] != null)
		{
			calculateDownPath(source, tTarget[territory.index]);
		}
	}
	
	private Territory getBestAttack()
	{
		Territory bestSource = null;
		// Starting at 0 means an attack worth less than zero is never chosen; ties go to the later
		// territory.
		float bestAttack = 0.0f;
		// With 4 players alive the threshold is 32.5 + 4 * 3.8 = 47.7.
		float attackThresh = ATTACK_VALUECOST_THRESHOLD + (map.getAliveCount(false) * ATTACK_VALUECOST_THRESH_PERPLAYER);
		
		for (Territory territory: ourTerritories)
		{
			if (territory.getTroops(false) >= ATTACK_TROOPS_THRESHOLD && tTarget[territory.index] != null)
			{
				// attack odds, multiplier of attackers to defenders
				float attackTroops = getSurroundedBy(tTarget[territory.index], player, true, true);
				
				// One troop must stay in each adjacent territory. Neighbours holding 5 and 3 give
				// 8 - 2 = 6 attackers; against 4 defenders the odds are 1.5.
				attackTroops -= getSurroundedBy(tTarget[territory.index], player, true, false);		// remove territory attacking from
				float attackOdds = attackTroops / tTarget[territory.index].getTroops(false);
				
				
				float attackWorth;
				
				// with poor odds, only attack a small % of the time
				if (!(attackOdds < ATTACK_ODDS_THRESHOLD) || !(Math.random() > 0.01f))
				{
					attackWorth = (tPathValue[territory.index] / tPathCost[territory.index]) * (attackOdds / 2.0f);
					
					Log.v("drisk-a", "bestAttack [id: " + territory.id + "] " + (tPathValue[territory.index] / tPathCost[territory.index]) + "*" + (attackOdds / 2.0f) + 
							" = " + attackWorth + ", vs " + bestAttack);
					if (shouldAttack(territory, tTarget[territory.index], attackWorth, attackThresh))
					{
						if (!(attackWorth < bestAttack))
						{
							bestSource = territory;
							bestAttack = attackWorth;
						}
					}
				}
			}
		}
		
		return bestSource;
	}
	
	private boolean shouldAttack(Territory source, Territory target, float valueCost, float threshold)
	{
		// 5% of the time attack regardless of the threshold
        boolean attack = true;
        
        if (!(Math.random() < 0.05f))
        {
	        int style = SettingsManager.aiStyle();
	        
	        // 3: per-player style, 4: random style each time
	        if (style == SettingsManager.AI_STYLE_RANDOM)
	        	style = player.aiStyle();
	        else if (style == SettingsManager.AI_STYLE_RANDOM_ALL)
	        	style = Game.getRandom().nextInt(THRESHOLD_MODIFIERS.length);
	        
	        // style indexes THRESHOLD_MODIFIERS and must be 0 to 2. With style 1 and threshold
	        // 47.7, worth must exceed 57.24.
	        if (!(valueCost > THRESHOLD_MODIFIERS[style] * threshold))
			{
	        	attack = false;
			}
        }
        
        return attack;
	}
	
	@Override
	protected void ownership()
	{
		// not used in this algorithm
	}
	
	@Override
	protected void placement()
	{
		// initialize
		Territory best = getBestPlacement();
		
		doPlacement(best);
	}
	
	@Override
	public Territory getBestPlacement()
	{
		rebuildOurTerritories();
		resetAllTerritories();
		
		// calculate
		evaluateValue(false);
		evaluateCost(false);
		evaluateAttackPaths();
		
		float maxValue = -10000.0f;
		Territory maxTerritory = null;
		float value;
		
		for (int i = 0; i < ourTerritories.length; i++)
		{
			Territory territory = ourTerritories[i];
			
			if (tTarget[territory.index] != null)
			{
				// Dividing by troops favours thinly held territories. Returns null when no
				// territory has a target.
				value = (tPathValue[territory.index] / tPathCost[territory.index]) / territory.getTroops(false);
				
				if (value > maxValue)
				{
					maxValue = value;
					maxTerritory = territory;
				}
			}
		}
		
		Log.v("drisk-a", "best Place [" + String.format("%.2f", maxValue) + "] = " + maxTerritory);
		
		return maxTerritory;
	}
	
	@Override
	protected void reinforce()
	{
		// redeem cards before reinforcing
		if (player.canRedeem() && !player.hasConqueredTerritory())
		{
			gameLayout2.getGame().autoRedeemCards(player, true);
		}
		
		rebuildOurTerritories();
		resetAllTerritories();
		
		// calculate
		evaluateValue(false);
		evaluateCost(false);
		evaluateAttackPaths();
		
		// refresh the map view
		gameLayout2.getMapDrawable().invalidateCenters();
		updateView();

		float value;
		float maxValue = -10000.0f;
		// Requires at least one owned territory; this is also where the remainder goes if nothing
		// beats -10000.
		Territory maxTerritory = ourTerritories[0];
		float[] reinforceValues = new float[ourTerritories.length];
		
		for (int i = 0; i < ourTerritories.length; i++)
		{
			Territory territory = ourTerritories[i];
			
			if (tTarget[territory.index] == null)
			{
				reinforceValues[i] = 0.0f;
			}
			else
			{
				value = tPathValue[territory.index] / tPathCost[territory.index];
				reinforceValues[i] = value;
				
				if (value > maxValue)
				{
					maxValue = value;
					maxTerritory = territory;
				}
			}
		}
		
		float sumValue = 0.0f;
		
		for (int i = 0; i < ourTerritories.length; i++)
		{
			// Only territories worth at least half the best share the troops, and the sum covers
			// only those, so their shares add to about 100%.
			if (reinforceValues[i] < (maxValue / 2.0f))
				continue;
			
			sumValue += reinforceValues[i];
		}
		
		HashMap<Territory, Integer> placeTroops = new HashMap<Territory, Integer>();
		
		int totalTroops = gameLayout2.getGame().getAvailableTroops();
		int availTroops = totalTroops;
		int troopAmount = 0;
		
		for (int i = 0; i < ourTerritories.length; i++)
		{
			// skip territories worth less than half of the best one
			if (reinforceValues[i] < (maxValue / 2.0f))
				continue;
			
			// Shares are proportional: values 30 and 20 with 10 troops give 6 and 4. Rounding can
			// exceed what is left, hence the cap below and the remainder placement afterwards. A
			// share skipped by the check below is not reset and carries into the next territory's
			// amount.
			troopAmount += Math.round((reinforceValues[i] / sumValue) * totalTroops);
			
			// place at least 1 troop
			if (troopAmount == 0)
				troopAmount = 1;
			
			Log.v("drisk-a", "reinforce [" + troopAmount + "/" + availTroops + "] " + ourTerritories[i]);
			
			if (troopAmount > availTroops)
			{
				troopAmount = availTroops;
			}
			
			boolean stillAlive;
			
			if (tTarget[ourTerritories[i].index] == null)
			{
				stillAlive = doReinforce(ourTerritories[i], troopAmount);
			}
			else
			{
				// skip if the amount is more than twice the target's troops
				if (troopAmount > (tTarget[ourTerritories[i].index].getTroops(false) * 2))
					continue;
				
				Territory best = getBestReinforce(ourTerritories[i], reinforceValues);
				
				stillAlive = doReinforce(best, troopAmount);
			}
			
			availTroops -= troopAmount;
			troopAmount = 0;
			
			// A failed placement ends the whole phase without placing the remainder.
			if (!stillAlive)
			{
				return;
			}
			
			if (availTroops == 0)
				break;
		}
		
		// place excess troops on the best territory
		if (gameLayout2.getGame().getAvailableTroops() > 0)
		{
			Log.v("drisk-a", "reinforce remainder [" + gameLayout2.getGame().getAvailableTroops() + "] " + maxTerritory);
			
			if (!doReinforce(maxTerritory, gameLayout2.getGame().getAvailableTroops()))
			{
				return;
			}
		}
		
		updateView();
	}
	
	private Territory getBestReinforce(Territory reinforceTarget, float[] reinforceValues)
	{
		Territory bestReinforce = reinforceTarget;
		float bestReinforceValue = -10000.0f;
		
		for (int i = 0; i < ourTerritories.length; i++)
		{
			// Among our territories aiming at the same target, the highest value wins, ties to the
			// later one. The territory itself always matches, so the initial value is always
			// replaced.
			if (tTarget[ourTerritories[i].index] == tTarget[bestReinforce.index] &&
				!(reinforceValues[i] < bestReinforceValue))
			{
				bestReinforce = ourTerritories[i];
				bestReinforceValue = reinforceValues[i];
			}
		}
		
		return bestReinforce;
	}
	
	private boolean doReinforce(Territory target, int troopAmount)
	{
		boolean success = false;
		Log.v("drisk-a", "doReinforce = " + target);
		gameLayout2.setCurrentTerritory(target);
		
		if (updateAndDelay())
		{
			target.addTroopsIn(troopAmount);
			gameLayout2.getGame().addAvailableTroops(troopAmount * -1);
			gameLayout2.getGameActivity().getStatsTracker().onReinforce(target, troopAmount);
			
			// Troops are added as pending first. If the second delay step fails, the pending
			// troops are cleared and false is returned, which stops reinforce.
			if (!updateAndDelay())
			{
				map.clearTroopsIn();
			}
			else
			{
				gameLayout2.setCurrentTerritory(null);
				success = true;
			}
		}
		
		return success;
	}
	
	@Override
	protected void attack()
	{
		Log.v("drisk-a", "attack()");
		
		while (application.isRunning())
		{
			// rebuild available territories to attack from
			rebuildOurTerritories();
			resetAllTerritories();
			
			// calculate
			evaluateValue(true);
			evaluateCost(true);
			evaluateAttackPaths();
			
			Territory attackSource = getBestAttack();
			Log.v("drisk-a", "bestAttack = " + attackSource);
			
			if (attackSource == null)
			{
				break;
			}
			
			Log.v("drisk-a", "bestTarget = " + tTarget[attackSource.index]);
			boolean keepAttacking = doAttack(attackSource, tTarget[attackSource.index]);
			
			if (!keepAttacking)
			{
				break;
			}
		}
	}
	
	@Override
	protected void attackWithold(Territory attackSource, Territory conquered)
	{
		int troopsOut = getTroopsOut(attackSource, conquered);
		
		// swap troops and commit attack
		if (troopsOut > 0)
		{
			attackSource.addTroopsIn(troopsOut);
			conquered.addTroopsIn(troopsOut * -1);
			
			if (updateAndDelay())
			{
				gameLayout2.getGame().getMap().commitTroops(true);
			}
		}
	}
	
	private int getTroopsOut(Territory attackSource, Territory conquered)
	{
		int troopsOut = 0;
		
		// don't continue invading extra legs
		if (getSurroundedBy(conquered, player, false, false) == 0)
		{
			// pull all but 1 back if the attack source still borders an enemy
			if (getSurroundedBy(attackSource, player, false, false) > 0)
			{
				troopsOut = conquered.getTroops(false) - 1;
			}
		}
		else
		{
			// Recomputed in defensive mode because the conquest changed ownership.
			rebuildOurTerritories();
			resetAllTerritories();
			
			// calculate
			evaluateValue(false);
			evaluateCost(false);
			evaluateAttackPaths();
			
			// same lane of territories, don't advance if getting hit!
			if (tTarget[attackSource.index] == tTarget[conquered.index])
			{
				if (getSurroundedBy(attackSource, player, false, false) == 1)
				{
					return 0;
				}
				else if (getSurroundedBy(conquered, player, false, false) == 1)
				{
					return conquered.getTroops(false) - 1;
				}
			}
			
			// chained paths
			float sourceValue = tPathValue[attackSource.index] / tPathCost[attackSource.index];
			float targetValue = tPathValue[conquered.index] / tPathCost[conquered.index];
			float ratio = targetValue / sourceValue;
			
			Log.v("drisk-a", "withhold sourceValue: " + sourceValue);
			Log.v("drisk-a", "withhold targetValue: " + targetValue);
			Log.v("drisk-a", "withhold ratio = " + ratio);
			
			int availTroops = conquered.getTroops(false);
			// Source ratio 10 and target ratio 5 give ratio 0.5, so 4 of 8 troops move back. A
			// ratio above 1 gives a negative amount, which the threshold turns into 0.
			troopsOut =  Math.round(availTroops * (1 - ratio));
			
			if (troopsOut < WITHHOLD_THRESHOLD)
			{
				return 0;
			}
			
			Log.v("drisk-a", "withhold amount = " + troopsOut + " of " + availTroops);
			
			// At least one troop always stays in the conquered territory.
			if (troopsOut >= availTroops)
			{
				troopsOut = availTroops - 1;
			}
		}
		
		return troopsOut;
	}
	
	@Override
	protected void fortify()
	{
		// rebuild our territories
		rebuildOurTerritories();
		resetAllTerritories();
		
		// calculate
		evaluateValue(false);
		evaluateCost(false);
		
		chainFortifyValueCost();
		
		// All sums must be finished before any tValue changes; interleaving would let some sums
		// include territories already boosted.
		addChainedValueCost();
		
		Territory fortifySource;
		Territory fortifyTarget;
		float bestRatio = 10000.0f;
		Territory bestSource = null, bestTarget = null;
		float sourceValue;
		float targetValue;
		float fortifyRatio;
		int availTroops;
		int troopsOut;
		
		for (Territory territory: ourTerritories)
		{
			fortifySource = territory;
			
			// A single troop cannot move.
			if (fortifySource.getTroops(false) == 1)
			{
				continue;
			}
			
			sourceValue = tValue[fortifySource.index] / tCost[fortifySource.index];
			
			Log.v("drisk-a", "fortifyCalc: " + tValue[fortifySource.index] + " / " + tCost[fortifySource.index]);
			Log.v("drisk-a", "fortifySource [" + String.format("%.1f", sourceValue) + "]" + fortifySource);
			Territory[] targets = gameLayout2.getGame().getFortifyTargets(fortifySource, SettingsManager.supplyLines());
			
			for (int j = 0; j < targets.length; j++)
			{
				fortifyTarget = targets[j];
				
				// lowest source-to-target ratio wins
				targetValue = tValue[fortifyTarget.index] / tCost[fortifyTarget.index];
				fortifyRatio = sourceValue / targetValue;
				
				if (fortifyRatio < bestRatio)
				{
					bestRatio = fortifyRatio;
					bestSource = fortifySource;
					bestTarget = fortifyTarget;
				}
			}
		}
		
		Log.v("drisk-a", "fortify from: " + bestSource);
		Log.v("drisk-a", "fortify to: " + bestTarget);
		
		if (bestSource != null)
		{
			Log.v("drisk-a", "fortify ratio: " + tValue[bestSource.index] + " / " + tCost[bestSource.index] + " = " + bestRatio);
			
			bestRatio *= FORTIFY_RATIO_MODIFIER;
			
			// Only moves when the source is worth at most 0.7 of the target.
			if (bestRatio > FORTIFY_RATIO_THRESHOLD)
				return;
			
			// add 1-bestRatio % of territory's troops
			availTroops = bestSource.getTroops(false);
			// Ratio 0.4 with 10 troops moves round(6) = 6 and leaves 4.
			troopsOut = Math.round(availTroops * (1 - bestRatio));
			
			if (troopsOut >= availTroops)
			{
				troopsOut = availTroops - 1;
			}
			
			// keep a garrison if the source still borders an enemy
			if (getSurroundedBy(bestSource, player, false, false) > 0)
			{
				// at least eventually 2 troops need to stay behind for AI attack
				if ((availTroops - troopsOut) < 3)
				{
					troopsOut -= 2;
				}
				
				if (troopsOut < 1)
				{
					return;
				}
			}
			
			Log.v("drisk-a", "fortify troops: " + troopsOut);
			
			doFortify(bestSource, bestTarget, troopsOut);
		}
	}
	
	private void chainFortifyValueCost()
	{
		Territory[] fortifyTargets;
		
		for (Territory sourceTerritory: ourTerritories)
		{
			fortifyTargets = gameLayout2.getGame().getFortifyTargets(sourceTerritory, SettingsManager.supplyLines());
				
			summateFortifyTargets(sourceTerritory, fortifyTargets);
		}
	}
	
	/**
	 * Reuses the path arrays as sums over every fortify target instead of attack paths. fortify
	 * never calls evaluateAttackPaths, so nothing else is held there.
	 */
	private void summateFortifyTargets(Territory sourceTerritory, Territory[] fortifyTargets)
	{
		// initialize the territory
		tPathValue[sourceTerritory.index] = 0.0f;
		tPathCost[sourceTerritory.index] = 0.0f;
		
		for (Territory target: fortifyTargets)
		{
    		tPathValue[sourceTerritory.index] += tValue[target.index];
    		tPathCost[sourceTerritory.index] += tCost[target.index];
		}
	}
	
	protected void addChainedValueCost()
	{
		for (Territory sourceTerritory: ourTerritories)
		{
			tValue[sourceTerritory.index] += (tPathValue[sourceTerritory.index] * FORTIFY_CHAINED_MOD);
			tCost[sourceTerritory.index] += (tPathCost[sourceTerritory.index] * FORTIFY_CHAINED_MOD);
		}
	}
	
	public static boolean isReady()
	{
		return ready;
	}
	
	public static float getValue(int territoryIndex)
	{
		// Before initArrays, or after notReady, the getters return neutral values instead of
		// touching the arrays.
		return !ready ? 0.0f : tValue[territoryIndex];
	}
	
	public static float getCost(int territoryIndex)
	{
		return !ready ? 0.0f : tCost[territoryIndex];
	}
	
	public static float getPathValue(int territoryIndex)
	{
		return !ready ? 0.0f : tPathValue[territoryIndex];
	}
	
	public static float getPathCost(int territoryIndex)
	{
		return !ready ? 0.0f : tPathCost[territoryIndex];
	}
	
	public static int getDistance(int territoryIndex)
	{
		return !ready ? -1000 : tPathDistance[territoryIndex];
	}
	
	public static Territory getTarget(int territoryIndex)
	{
		return !ready ? null :tTarget[territoryIndex];
	}
}

/*
 * Holds a loaded game board (continents, territories, the links between them, the seated players
 * and a neutral owner) and answers the game's questions about it: counts, reinforcements, ratings
 * and borders. The board is filled through setters: setContinents flattens every continent's
 * territories into one array, and setLinks then builds a per-territory link list by territory
 * index, so continents must be set before links. Most per-player queries scan the whole territory
 * array and compare owner ids. Start-of-game methods deal territories and troops in seat order and
 * report placed troops to StatsTracker. setScale fits territory, link and path geometry to the
 * screen, at most once.
 */
package com.game.drisk.maps;

import android.app.Activity;
import android.graphics.Matrix;
import android.graphics.Path;
import android.util.Log;

import com.game.drisk.Game;
import com.game.drisk.Player;
import com.game.drisk.SettingsManager;
import com.game.drisk.StatsTracker;
import com.game.drisk.ai.AI;
import com.game.drisk.ai.AIBase;

import java.util.ArrayList;
import java.util.Arrays;

public class Map {
	private Player[] players;
	/**
	 * Owner for unclaimed or neutralised territories; it is kept out of the players array, so
	 * getPlayerFromId maps PLAYER_NOPLAYER to it directly.
	 */
	private final Player noPlayer = new Player(Player.PLAYER_NOPLAYER, Player.PLAYER_IN);
	
	private int width, height;
	private Continent[] continents;
	private Territory[] territories;
	private Link[][] territoryLinks;
	private Link[] links;
	/**
	 * Starting troops per player, indexed by active player count minus two (see
	 * getInitialTroopsPer).
	 */
	private int[] troopMap;
	private int areaCount;
	private boolean landscape = true;
	/**
	 * Set by setScale so geometry is scaled only once, since scaling is applied in place.
	 */
	private boolean scaledToScreen = false;
	
	private Path continentPath;
	
	private Line[] mountainLines;
	
	/**
	 * The name "external" loads the map file given by SettingsManager; any other name is read as
	 * an app asset, and reader failures propagate to the caller.
	 */
	public Map(Activity act, String map) throws Exception {
		Log.v("drisk","map reader start");
		if (map.equals("external")) {
			MapReader.createFromExternal(this, SettingsManager.mapFileExternal());
		} else {
			MapReader.createFromAsset(this, map, act.getAssets());
		}
		Log.v("drisk","map reader done");
	}
	
	public void setOrientation(String attr) {
		// A missing attribute defaults to landscape; any value other than "landscape" gives
		// portrait.
		if (attr == null) {
			landscape = true;
		} else {
			landscape = attr.equals("landscape");
		}
	}
	
	public boolean isLandscape() {
		return landscape;
	}
	
	public Player getNoPlayer() {
		return noPlayer;
	}
	
	/**
	 * Looks up by territory id through each continent in turn and returns null if no continent has
	 * it, unlike getTerritory, which indexes the flat array by position.
	 */
	public Territory getTerritoryFromID(int id) {
		for (int i=0;i<continents.length;i++) {
			Territory t = continents[i].getTerritory(id);
			if (t != null) {
				return t;
			}
		}
		return null;
	}
	
	public Territory getTerritory(int index) {
		// -1 is the "no territory" sentinel and yields null; any other out-of-range index throws.
		return (index == -1)? null : territories[index];
	}
	
	public Continent[] getContinents() {
		return continents;
	}
	
	public Territory[] getTerritories() {
		return territories;
	}
	
	public Territory[] getTerritories(int pid) {
		return getTerritories(pid,-1);
	}
	
	/**
	 * A troops value of -1 matches any troop count; otherwise only territories of that owner
	 * holding exactly that many troops are returned.
	 */
	public Territory[] getTerritories(int pid, int troops) {
		ArrayList<Territory> terrs = new ArrayList<Territory>();
		for (Territory t : territories) {
			if (t.getOwner(false).getId() == pid
					&& (troops==-1 || t.getTroops(false)==troops)) {
				terrs.add(t);
			}
		}
		return terrs.toArray(new Territory[terrs.size()]);
	}
	
	public Territory[] getTerritories(Player p) {
		return getTerritories(p.getId());
	}
	
	public int getTerritoryCount(Player p) {
		return getTerritoryCount(p.getId());
	}
	
	public int getTerritoryCount(int pid) {
		return getTerritoryCount(pid,-1);
	}
	
	public int getTerritoryCount(int pid, int troops) {
		int count = 0;
		for (Territory t : territories) {
			if (t.getOwner(false).getId() == pid
					&& (troops==-1 || t.getTroops(false)==troops)) {
				count++;
			}
		}
		return count;
	}
	
	public int getCapitalCount(Player p) {
		int count = 0;
		for (Territory t : territories) {
			if (t.isCapital(false))
				if (t.getOwner(false) == p || p == null) {
					count++;
				}
		}
		return count;
	}
	
	public int getTroopCount(int pid) {
		int count = 0;
		for (Territory t : territories) {
			if (t.getOwner(false).getId() == pid) {
				count += t.getTroops(false);
			}
		}
		return count;
	}
	
	public int getTroopCount(Player p) {
		return getTroopCount(p.getId());
	}
	
	public int getTroopsInCount(int pid) {
		int count = 0;
		for (Territory t : territories) {
			if (t.getOwner(false).getId() == pid) {
				// Sums getTroopsIn, not getTroops, per owned territory.
				count += t.getTroopsIn();
			}
		}
		return count;
	}
	
	public int getTroopsInCount(Player p) {
		return getTroopsInCount(p.getId());
	}
	
	public Player getPlayerAt(int index) {
		return players[index];
	}
	
	/**
	 * Returns -1 when no seat has this id, so getPlayerFromId then fails on any unknown id other
	 * than the neutral one.
	 */
	public int getPlayerIndex(int id) {
		for (int i = 0; i< players.length; i++) {
			if (players[i].getId() == id)
				return i;
		}
		return -1;
	}
	
	public Player getPlayerFromIndex(int index) {
		return players[index];
	}
	
	public Player getPlayerFromId(int id) {
		if (id == Player.PLAYER_NOPLAYER) { //neutral player isn't in players array
			return noPlayer;
		}
		return getPlayerFromIndex(getPlayerIndex(id));
	}
	
	public Player[] getPlayers() {
		return players;
	}
	
	public int getPlayerCount() {
		return players.length;
	}
	
	/**
	 * @return The human player, if they're the only one, null otherwise
	 */
	public Player getSinglePlayer() {
		Player found = null;
		for (Player p : players) {
			if (!p.isAI()) {
				// A second non-AI player ends the search with null; with no human at all found
				// stays null.
				if (found != null) {
					return null;
				} else {
					found = p;
				}
			}
		}
		return found;
	}
	
	public int getAliveCount(boolean human) {
		int count = 0;
		for (Player p : players) {
			// With human true only non-AI players count; with false every player owning at least
			// one territory counts.
			if (!p.isAI() || !human) {
				if (getTerritoryCount(p) > 0) {
					count++;
				}
			}
		}
		return count;
	}
	
	/**
	 * Checks the seats after turn, wrapping; with 4 players and turn 3 it tries seats 0, 1, 2. If
	 * none owns territory, turn itself is returned.
	 */
	public int getNextPlayer(int turn) {
		for (int i=1;i<players.length;i++) {
			int pos = (i + turn)%players.length;
			if (getTerritoryCount(players[pos]) > 0) {
				return pos;
			}
		}
		return turn;
	}
	
	/**
	 * Flattens continents in order; terrCount must equal the total territory count, or the array
	 * overflows or keeps null slots.
	 */
	private void generateTerritoryList(int terrCount) {
		territories = new Territory[terrCount];
		int pos = 0;
		for (int i=0;i<continents.length;i++) {
			Territory[] buffer = continents[i].getTerritories();
			for (int j=0;j<buffer.length;j++) {
				territories[pos++] = buffer[j];
			}
		}
	}
	
	private void generateTerritoryLinksList() {
		// Indexed by each territory's index field, so that field must match the territory's slot
		// in the flat array.
		territoryLinks = new Link[territories.length][];
		for (Territory t : territories) {
			territoryLinks[t.index] = generateLinksFrom(t);
		}
	}
	
	public void setContinents(Continent[] continents, int countTerritories) {
		this.continents = continents;
		generateTerritoryList(countTerritories);
	}
	
	public Link[] getLinks() {
		return links;
	}
	
	public Link[] getLinksFrom(Territory t) {
		return territoryLinks[t.index];
	}
	
	/**
	 * Scans every link once per territory.
	 */
	private Link[] generateLinksFrom(Territory t) {
		ArrayList<Link> tLinks = new ArrayList<Link>();
		for (int i=0;i<links.length;i++) {
			if (links[i].hasTerritory(t)) {
				tLinks.add(links[i]);
			}
		}
		return tLinks.toArray(new Link[tLinks.size()]);
	}
	
	public void setLinks(Link[] links) {
		this.links = links;
		generateTerritoryLinksList();
	}
	
	public void setAttributes(int[] troopMap, int areaCount) {
		this.troopMap = troopMap;
		this.areaCount = areaCount;
	}
	
	public int getInitialTroopsPer() {
		int count = getActivePlayers().length;
		// Example: 3 active players read troopMap[1]; a single player reads troopMap[0], the same
		// slot as two players.
		return (count==1)? troopMap[0] : troopMap[count-2];
	}
	
	public int getPlacementTroops(Player p) {
		int total;
		// In always-reinforce mode the target is this turn's reinforcement plus one per owned
		// territory, instead of the fixed starting amount.
		if (SettingsManager.alwaysReinforce()) {
			total = getReinforceAmount(p) + getTerritoryCount(p);
		} else {
			total = getInitialTroopsPer();
		}
		// Troops already on the board are subtracted, so the result is what remains to place and
		// can be zero or negative.
		total -= getTroopCount(p);
		Log.v("drisk","getPlacementTroops -> init = " + getInitialTroopsPer() + ", total = " + total);
		return total;
	}
	
	public int getReinforceAmount(Player p) {
		int troopAmt = getTerritoryCount(p);
		// Example: 11 territories give floor(11/3) = 3, raised to MINIMUM_REINFORCE if below it,
		// before continent bonuses are added.
		troopAmt = (int)Math.floor((float)troopAmt/3.0f);
		if (troopAmt < Game.MINIMUM_REINFORCE) {
			troopAmt = Game.MINIMUM_REINFORCE;
		}
		troopAmt += getContinentBonus(p);
		return troopAmt;
	}
	
	public int getCountTerritories() {
		return territories.length;
	}
	
	public int getCountAreas() {
		return areaCount;
	}
	
	public int getCountLinks() {
		return links.length;
	}
	
	public void initPlayers(int[] playerMap) {
		ArrayList<Player> found = new ArrayList<Player>();
		for (int i=0;i<playerMap.length;i++) {
			// The slot index becomes the player id and PLAYER_OUT slots are skipped, so ids and
			// seat indexes can differ; getPlayerIndex converts between them.
			if (playerMap[i] != Player.PLAYER_OUT) {
				found.add(new Player(i,playerMap[i]));
			}
		}
		players = found.toArray(new Player[found.size()]);
	}
	
	/**
	 * pMap holds owner ids by territory position; a negative troop value marks a capital and its
	 * absolute value is stored as the troop count.
	 */
	public void loadTerritories(int[] pMap, int[] tMap) {
		for (int i=0;i<pMap.length;i++) {
			territories[i].setOwner(getPlayerFromId(pMap[i]),0);
		}
		for (int i=0;i<tMap.length;i++) {
			int troops = tMap[i];
			if (troops < 0) {
				troops *= -1;
				territories[i].setCapital(true);
			}
			territories[i].setTroops(troops,0);
		}
	}
	
	public static boolean containsCapital(int[] tMap) {
		for (int i=0;i<tMap.length;i++) {
			if (tMap[i] < 0) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Same encoding as the int version, in byte and short arrays, so owner ids must fit in a byte.
	 */
	public void loadTerritories(byte[] pMap, short[] tMap) {
		for (int i=0;i<pMap.length;i++) {
			territories[i].setOwner(getPlayerFromId(pMap[i]),0);
		}
		for (int i=0;i<tMap.length;i++) {
			int troops = tMap[i];
			if (troops < 0) {
				troops *= -1;
				territories[i].setCapital(true);
			}
			territories[i].setTroops(troops,0);
		}
	}
	
	public void initEmptyTerritories() {
		for(Territory t : territories) {
			t.setOwner(noPlayer,0);
		}
	}
	
	/**
	 * Starts at the seat after turn and wraps, checking turn itself last; -1 means no player with
	 * territory has troops left to place.
	 */
	public int getNextWithPlacement(int turn) {
		for (int i=0;i<players.length;i++) {
			int pos = (turn + 1 + i)%players.length;
			Player p = players[pos];
			if (getTerritoryCount(p) != 0) {
				int places = getPlacementTroops(p);
				if (places > 0) {
					return pos;
				}
			}
		}
		return -1;
	}
	
	/**
	 * Clears all owners, then lets the decider pick a territory for each seat in rotation, one
	 * troop each; in capital mode a player's first claim becomes its capital.
	 */
	public int initTerritoriesAutoOwn(StatsTracker stats, int turn, AI decider) {
		initEmptyTerritories();
		int pos = 0;
		for (int i=0;i<territories.length;i++) {
			pos = (turn + i)%players.length;
			decider.setPlayer(players[pos]);
			Territory t = decider.getBestOwnership();
			t.setOwner(players[pos],0);
			t.setTroops(1,0);
			if (SettingsManager.gameMode() == SettingsManager.GAME_MODE_CAPITAL && getTerritoryCount(players[pos]) == 1) {
				t.setCapital(true);
			}
		}
		for (int i=0;i<players.length;i++) {
			stats.onReinforce(players[i], getTroopCount(players[i]));
		}
		// Returns the seat after the last one that claimed a territory.
		return (pos + 1)%players.length;
	}
	
	public int initTroopsAuto(StatsTracker stats, int turn, AIBase decider) {
		// Places one troop per step, then moves to the next seat that still has placement troops,
		// until none do.
		while(turn != -1) {
			decider.setPlayer(players[turn]);
			Territory t = decider.getBestPlacement();
			t.addTroopsIn(1);
			t.commitTroops(0);
			int next = getNextWithPlacement(turn);
			if (next == -1) {
				break;
			}
			turn = next;
		}
		for(int i=0;i<players.length;i++) {
			// Reports troops beyond one per owned territory, the one being the troop each
			// territory received when claimed.
			stats.onReinforce(players[i], getTroopCount(players[i]) - getTerritoryCount(players[i]));
		}
		return (turn + 1)%players.length;
	}
	
	/**
	 * Deals territories round-robin from seat turn, then swaps each with a random territory, which
	 * shuffles positions but keeps each player's count. Example: 3 players, turn 1, 7 territories
	 * go to seats 1,2,0,1,2,0,1 and 2 is returned.
	 */
	public int initTerritoriesRandomOwn(StatsTracker stats, int turn) {
		int pos = turn;
		for (int i=0;i<territories.length;i++) {
			territories[i].setOwner(players[pos],0);
			territories[i].setTroops(1,0);
			pos++;
			if (pos >= players.length) {
				pos = 0;
			}
		}
		for (int i=0;i<players.length;i++) {
			stats.onReinforce(players[i], getTroopCount(players[i]));
		}
		for (int i=0;i<territories.length;i++) {
			int other = Game.getRandom().nextInt(territories.length);
			Player playerSwap = territories[i].getOwner(false);
			int troopSwap = territories[i].getTroops(false);
			territories[i].setOwner(territories[other].getOwner(false),0);
			territories[i].setTroops(territories[other].getTroops(false),0);
			territories[other].setOwner(playerSwap,0);
			territories[other].setTroops(troopSwap,0);
		}
		// Capital mode gives each player with territory one capital chosen at random among its
		// holdings.
		if (SettingsManager.gameMode() == SettingsManager.GAME_MODE_CAPITAL) {
			for (int i=0;i<players.length;i++) {
				Territory[] owned = getTerritories(players[i].getId());
				if (owned.length != 0) {
					int select = Game.getRandom().nextInt(owned.length);
					owned[select].setCapital(true);
				}
			}
		}
		return pos;
	}
	
	public void initTroopsRandom(StatsTracker stats) {
		for (int i=0;i<players.length;i++) {
			Territory[] owned = getTerritories(players[i]);
			int troopCount = getPlacementTroops(players[i]);
			if (owned.length != 0) {
				for (int add=0;add<troopCount;add++) {
					// Troops are queued with addTroopsIn and applied together by commitTroops at
					// the end, without animation.
					owned[Game.getRandom().nextInt(owned.length)].addTroopsIn(1);
				}
				stats.onReinforce(players[i],troopCount);
			}
		}
		commitTroops(false);
	}
	
	public void initTroopsEven(StatsTracker stats) {
		// Uses the first seat's placement count for every player. Example: 20 troops, 42
		// territories and 3 players give 14 per player, ceil(20/14) = 2, so every territory is set
		// to 3.
		int troops = getPlacementTroops(players[0]);
		int countTerritories = territories.length/players.length;
		int troopsPer = (int)Math.ceil((float)troops/countTerritories);
		Log.v("drisk","even troops: " + troops + " / " + countTerritories + " = " + troopsPer);
		for (Territory t : territories) {
			t.setTroops(troopsPer+1,0);
		}
		for (int i=0;i<players.length;i++) {
			stats.onReinforce(players[i], getTroopCount(players[i]) - getTerritoryCount(players[i]));
		}
	}
	
	/**
	 * Swaps each territory with a randomly chosen one, possibly itself; with anim the swaps are
	 * recorded with mode 2 and the last replay step is marked as a pause.
	 */
	public static void randomizeTerritories(Territory[] territories, boolean anim) {
		for (Territory t : territories) {
			Territory select = territories[(int)Math.floor(Math.random()*territories.length)];
			swapOwnership(t, select, (anim)? 2 : 0);
		}
		if (anim) {
			Game.getReplay().getCurrentTurn().markPauseLast();
		}
	}
	
	/**
	 * @param p, player to disperse
	 */
	public void disperseTerritoriesRandomly(Player p) {
		Territory[] territories = getTerritories(p);
		if (territories.length == 0) {
			return;
		}
		// Integer division drops the remainder: 10 troops over 3 territories leaves 3 on each.
		int troops = getTroopCount(p);
		troops /= territories.length;
		int removeIndex = getPlayerIndex(p.getId());
		// The player being removed still owns territory during the loop, so incrementPlayerIndex
		// does not skip them and the explicit removeIndex check is needed.
		int pos = incrementPlayerIndex(0);
		for (Territory t : territories) {
			if (pos == removeIndex) {
				pos = incrementPlayerIndex(pos);
			}
			t.setOwner(getPlayerAt(pos),0);
			t.setTroops(troops,0);
			pos = incrementPlayerIndex(pos);
		}
		// Spreading in seat order and then shuffling mixes the new owners across the map.
		randomizeTerritories(territories, true);
	}
	
	private int incrementPlayerIndex(int pos) {
		int check = (pos + 1)%players.length;
		// Skips seats whose player owns no territory, wrapping past the last seat.
		return (getTerritoryCount(getPlayerAt(check)) == 0)? incrementPlayerIndex(check) : check;
	}
	
	/**
	 * @param p, player to set neutral
	 * @param troops, troops to leave behind
     * Recorded for replay
     */
	public void neutralizeTerritories(Player p, int troops) {
		Territory[] owned = getTerritories(p);
		for (Territory t : owned) {
			// Mode 2 records these changes for the replay.
			t.setOwner(noPlayer,2);
			t.setTroops(troops,2);
		}
		Game.getReplay().getCurrentTurn().markPauseLast();
	}
	
	/**
	 * Exchanges owner and troop count between two territories; capital flags stay where they were.
	 */
	public static void swapOwnership(Territory t1, Territory t2, int recMode) {
		Player pSwap = t1.getOwner(false);
		int tSwap = t1.getTroops(false);
		t1.setOwner(t2.getOwner(false),recMode);
		t1.setTroops(t2.getTroops(false),recMode);
		t2.setOwner(pSwap,recMode);
		t2.setTroops(tSwap,recMode);
	}
	
	public void setSize(int width, int height) {
		this.width = width;
		this.height = height;
	}
	
	public int getWidth() {
		return width;
	}
	
	/**
	 * Together with getTroopMap this produces the arrays loadTerritories reads back, ordered by
	 * territory position.
	 */
	public int[] getOwnershipMap() {
		int[] idMap = new int[territories.length];
		for (int i=0;i<idMap.length;i++) {
			idMap[i] = territories[i].getOwner(false).getId();
		}
		return idMap;
	}
	
	public int[] getTroopMap() {
		int[] troopsMap = new int[territories.length];
		for (int i=0;i<troopsMap.length;i++) {
			troopsMap[i] = territories[i].getTroops(false);
		}
		return troopsMap;
	}
	
	/**
	 * Negates capital entries in the array passed in and returns that same array, matching the
	 * sign rule used by loadTerritories; outside capital mode nothing changes.
	 */
	public int[] flipIfCapital(int[] troopMap) {
		if (SettingsManager.gameMode() == SettingsManager.GAME_MODE_CAPITAL) {
			for (int i=0;i<troopMap.length;i++) {
				if (territories[i].isCapital(false)) {
					troopMap[i] *= -1;
				}
			}
		}
		return troopMap;
	}
	
	public String[] getCardMap() {
		String[] cardMap = new String[players.length];
		for (int i=0;i<players.length;i++) {
			cardMap[i] = players[i].getCardMap();
		}
		return cardMap;
	}
	
	@Override
	public String toString() {
		return "Map[players:" + players.length + "]";
	}

	public void setScale(int w, int h) {
		if (scaledToScreen) {
			return;
		}
		
		// Swapping makes the longer screen side the width, so the map is fitted as if in
		// landscape.
		if (h > w) { //handles if screen is vertical
			int buf = w;
			w = h;
			h = buf;
		}
		
		float ratioW = ((float)w)/width;
		float ratioH = ((float)h)/height;
		float ratio;
		
		// The smaller ratio keeps the whole map on screen. Example: a 1280x720 screen and an
		// 800x600 map give ratioW 1.6 and ratioH 1.2, so 1.2 is used.
		if (ratioW <= ratioH) {
			ratio = ratioW;
		} else {
			ratio = ratioH;
		}
		
		// Centres the map horizontally; in the example above (1280 - 960) / 2 gives an offset of
		// 160.
		int offset = (int)(w-(ratio*width))/2;
		
		for (Territory t : territories) {
			t.scaleTo(ratio);
			t.offsetX(offset);
		}
		
		for (Link l : links) {
			if (l.hasControl()) {
				l.scaleTo(ratio);
				l.offsetX(offset);
			}
			// Distances are recomputed for every link after scaling, including links with no
			// control point of their own.
			l.calculateDistance();
		}
		
		Matrix transform = new Matrix();
        transform.setScale(ratio, ratio);
        // Scaling runs before the translation so the offset stays in screen pixels instead of
        // being scaled too.
        continentPath.transform(transform);
        
        transform.reset();
        transform.setTranslate(offset, 0);
        continentPath.transform(transform);
		
		scaledToScreen = true;
	}
	
	public void clearTroopsIn() {
		for (Territory t : territories) {
			t.clearTroopsIn();
		}
	}
	
	/**
	 * With anim the commits are recorded with mode 2 and the last replay step becomes a pause.
	 */
	public void commitTroops(boolean anim) {
		for (Territory t : territories) {
			t.commitTroops((anim)? 2 : 0);
		}
		if (anim) {
			Game.getReplay().getCurrentTurn().markPauseLast();
		}
	}
	
	public void setContinentPath(Path path) {
		continentPath = path;
	}
	
	public Path getContinentPath() {
		return continentPath;
	}
	
	public void setMountainLines(Line[] lines) {
		mountainLines = lines;
	}
	
	public Line[] getMountainLines() {
		return mountainLines;
	}
	
	/**
	 * Adds the bonus of each continent the player wholly controls.
	 */
	public int getContinentBonus(Player p) {
		int bonus = 0;
		for (int i=0;i<continents.length;i++) {
			if (continents[i].totalControl(p, false)) {
				bonus += continents[i].getBonus();
			}
		}
		return bonus;
	}
	
	/**
	 * Returns the position of the first link joining these two ids, or -1 when they are not
	 * linked.
	 */
	public int getLink(Territory t1, Territory t2) {
		for (int i=0;i<links.length;i++) {
			if (links[i].equals(t1.id, t2.id)) {
				return i;
			}
		}
		return -1;
	}
	
	public Link getLink(int index) {
		return links[index];
	}
	
	/**
	 * Card strings are matched to players by seat position, the order getCardMap produces.
	 */
	public void restoreCards(String[] cardMaps) {
		Log.v("drisk",Arrays.toString(cardMaps));
		Log.v("drisk",Arrays.toString(players));
		for (int i=0;i<cardMaps.length;i++) {
			players[i].restoreCards(cardMaps[i]);
		}
	}

	/**
	 * Releases continents, territories, links and players and nulls their arrays; the map cannot
	 * be queried afterwards.
	 */
	public void destroy() {
		for (Continent c : continents) {
			c.destroy();
		}
		continents = null;

		for (Territory t : territories) {
			t.destroy();
		}
		territories = null;

		for (Link l : links) {
			l.destroy();
		}
		links = null;

		for (Player p : players) {
			p.destroy();
		}
		players = null;
	}

	public Player[] getActivePlayers() {
		ArrayList<Player> actives = new ArrayList<Player>();
		for (Player p : players) {
			if (getTerritoryCount(p) > 0) {
				actives.add(p);
			}
		}
		return actives.toArray(new Player[actives.size()]);
	}

	/**
	 * The neutral owner has no seat and always rates 0.
	 */
	public float getPlayerRating(Player p) {
		if (p == noPlayer) {
			return 0;
		}
		return getPlayerRatings()[getPlayerIndex(p.getId())];
	}

	public int getPlayerStrength(Player p) {
		return getTerritoryCount(p) + getTroopCount(p);
	}

	/**
	 * Strength is territory count plus troop count, divided by the highest strength so the
	 * strongest player gets 1.0. Example: strengths 30 and 15 give 1.0 and 0.5.
	 */
	public float[] getPlayerRatings() {
		float[] stats = new float[players.length];
		float highest = 0;
		for (int i=0;i<players.length;i++) {
			stats[i] = getPlayerStrength(players[i]);
			if (stats[i] > highest) {
				highest = stats[i];
			}
		}
		for (int i=0;i<stats.length;i++) {
			stats[i] /= highest;
		}
		return stats;
	}

	/**
	 * True once the player owns every territory not held by the neutral owner; a player with none
	 * is never in control.
	 */
	public boolean hasTotalControl(Player p) {
		int countTerr = getTerritoryCount(p);
		return countTerr == 0
				? false
				: countTerr + getTerritoryCount(noPlayer) == getCountTerritories();
	}

	public int getContinentIndex(Continent cont) {
		for (int i=0;i<continents.length;i++) {
			if (continents[i].equals(cont)) {
				return i;
			}
		}
		return -1;
	}

	public Territory getMostTroops(Player p, Territory exclude) {
		return getMostTroops(p.getId(), exclude);
	}
	
	public Territory getMostTroops(int pid, Territory exclude) {
		return getMostTroops(getTerritories(pid), exclude);
	}
	
	/**
	 * Ties keep the earliest candidate; returns null when nothing but the excluded territory is
	 * offered.
	 */
	public Territory getMostTroops(Territory[] candidates, Territory exclude) {
		Territory best = null;
		for (Territory t : candidates) {
			if (exclude != null && t.equals(exclude)) {
				continue;
			}
			if (best == null) {
				best = t;
			} else if (t.getTroops(false) > best.getTroops(false)) {
				best = t;
			}
		}
		return best;
	}

	/**
	 * Counts links leaving the continent, so a territory with two outside neighbours counts twice.
	 */
	public float getContinentBorderCount(Continent cont) {
		int border = 0;
		Territory[] terr = cont.getTerritories();
		for (Territory t : terr) {
			Link[] links = getLinksFrom(t);
			for (Link l : links) {
				if (l.getOther(t).getContinent() != cont) {
					border++;
				}
			}
		}
		return border;
	}

	/**
	 * Scans every link rather than the territory's own list from getLinksFrom, stopping at the
	 * first one that crosses continents.
	 */
	public boolean isContinentBorder(Territory terr) {
		boolean border = false;
		for (Link l : links) {
			if (l.getT1() == terr ||
					l.getT2() == terr) {
				if (l.getT1().getContinent() != l.getT2().getContinent()) {
					border = true;
					break;
				}
			}
		}
		return border;
	}
}

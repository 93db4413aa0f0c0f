/*
 * Checks the local game rules on a real GameActivity started on the earth map under Robolectric in
 * landscape. Each test calls start, then sets owners and troops directly with own and drives Game
 * methods, reading results from the game, the map and the stored statistics. Preferences are
 * written through TestUtil.prefs; start fixes random start and AI speed before applying a test's
 * own ones, and some tests change preferences mid-game to switch a rule.
 */
package com.game.drisk;

import static com.game.drisk.TestUtil.prefs;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import android.content.Intent;

import com.game.drisk.app.GameActivity;
import com.game.drisk.maps.Continent;
import com.game.drisk.maps.Link;
import com.game.drisk.maps.Map;
import com.game.drisk.maps.Territory;

/** The rules a local game rests on, checked on a running game on earth. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class GameRulesTest {
	private GameActivity activity;
	private Game game;
	private Map map;

	/** Starts a game on earth as LocalActivity's Go does; the first slot moves first. */
	private void start(int[] players, String... prefs) throws Exception {
		// Fixed defaults first, so the test's own preferences can override them.
		prefs("random_start", "false", "ai_speed", "4");
		prefs(prefs);
		Intent go = new Intent(RuntimeEnvironment.getApplication(), GameActivity.class)
				.putExtra(GameActivity.MAP_FILE, "earth").putExtra(GameActivity.PLAYER_MAP, players);
		activity = Robolectric.buildActivity(GameActivity.class, go).setup().get();
		// The game exists only once the layout is attached, so fields are read after this wait.
		TestUtil.await(() -> activity.getGameLayout() != null && activity.getGameLayout().getParent() != null);
		game = activity.getGame();
		map = game.getMap();
	}

	/**
	 * Sets owner and troop count for each territory given, with the same second argument 0 on both
	 * calls.
	 */
	private static void own(Player player, int troops, Territory... territories) {
		for (Territory t : territories) {
			t.setOwner(player, 0);
			t.setTroops(troops, 0);
		}
	}

	private Continent continent(String name) {
		for (Continent c : map.getContinents()) {
			if (c.getName().equals(name)) return c;
		}
		// A misspelt continent name fails the test here.
		throw new AssertionError(name);
	}

	private Territory neighbour(Territory t, Territory not) {
		for (Link l : map.getLinksFrom(t)) {
			// Returns the first linked territory other than not; with null that is simply the
			// first neighbour.
			if (l.getOther(t) != not) return l.getOther(t);
		}
		throw new AssertionError(t);
	}

	@Test
	public void reinforcementIsTerritoriesOverThreeAtLeastThreePlusBonuses() throws Exception {
		start(new int[] { 0, 0, 1, 1, 1, 1 });
		Player a = map.getPlayerAt(0), b = map.getPlayerAt(1);
		Continent australia = continent("Australia"), asia = continent("Asia");
		own(b, 1, map.getTerritories());
		own(a, 1, australia.getTerritories());
		// 4 Australian territories give 4 / 3 = 1, raised to the minimum of 3, plus the bonus.
		assertEquals(3 + australia.getBonus(), map.getReinforceAmount(a));
		// 11 of Asia's 12 more: 15 territories, no Asia bonus
		own(a, 1, Arrays.copyOf(asia.getTerritories(), 11));
		// Recomputes the available troops for the current player, a.
		game.updateTroopsCards(false);
		// 4 + 11 = 15 territories give 15 / 3 = 5, plus Australia; Asia's bonus needs all 12.
		assertEquals(5 + australia.getBonus(), game.getAvailableTroops());
		// b: the other 27 territories and the other four continents
		int bonus = 0;
		for (String name : new String[] { "North America", "South America", "Europe", "Africa" }) {
			bonus += continent(name).getBonus();
		}
		// 27 territories give 27 / 3 = 9.
		assertEquals(9 + bonus, map.getReinforceAmount(b));
	}

	@Test
	public void diceRoundsFollowTheCombatSetting() throws Exception {
		start(new int[] { 0, 0, 1, 1, 1, 1 }, "quick_all", "false");
		// The attacker is the first territory and the defender its first neighbour.
		Territory att = map.getTerritories()[0], def = neighbour(att, null);
		own(map.getPlayerAt(0), 10, att);
		own(map.getPlayerAt(1), 5, def);
		int[] out = new int[2];
		int highest = 0;
		// Combat setting 0 must show 6 as the highest face over its rounds, setting 1 must show 9.
		for (String combat : new String[] { "0", "1" }) {
			prefs("combat_resolution", combat);
			// 60 attacks of 5 dice each, with troops reset before every attack so the dice counts
			// stay 3 and 2.
			for (int round = 0; round < 60; round++) {
				att.setTroops(10, 0);
				def.setTroops(5, 0);
				game.attackTerritory(att, def, out);
				int[] a = game.getAttackDi(), d = game.getDefendDi();
				assertEquals(3, a.length);
				assertEquals(2, d.length);
				// highest against highest, then the next; a tie goes to the defender
				int defLost = (a[2] > d[1] ? 1 : 0) + (a[1] > d[0] ? 1 : 0);
				// Example: one loss each gives {8, 4}; two defender losses give {9, 3}.
				assertArrayEquals(new int[] { 9 - (2 - defLost), 5 - defLost }, out);
				for (int v : a) highest = Math.max(highest, v);
				for (int v : d) highest = Math.max(highest, v);
			}
			assertEquals(combat.equals("0") ? 6 : 9, highest);
		}
		// one attacking troop rolls one die against a single defender
		att.setTroops(2, 0);
		def.setTroops(1, 0);
		game.attackTerritory(att, def, out);
		assertEquals(1, game.getAttackDi().length);
		assertEquals(1, game.getDefendDi().length);
		// attack until done
		prefs("quick_all", "true");
		att.setTroops(10, 0);
		def.setTroops(5, 0);
		game.attackTerritory(att, def, out);
		// Quick attack repeats until one side of the result is 0.
		assertTrue(out[0] == 0 || out[1] == 0);
		// one for one: both lose one a step, no attack at one against one
		prefs("combat_resolution", "2");
		att.setTroops(5, 0);
		def.setTroops(2, 0);
		game.attackTerritory(att, def, out);
		// 5 against 2 loses one each step: 4 and 1, then 3 and 0, reported as {2, 0}.
		assertArrayEquals(new int[] { 2, 0 }, out);
		att.setTroops(2, 0);
		def.setTroops(1, 0);
		game.attackTerritory(att, def, out);
		// 2 against 1 gives no attack, so {1, 1} is unchanged.
		assertArrayEquals(new int[] { 1, 1 }, out);
		prefs("quick_all", "false");
		att.setTroops(5, 0);
		def.setTroops(2, 0);
		game.attackTerritory(att, def, out);
		// Without quick attack one step runs: 4 and 1, reported as {3, 1}.
		assertArrayEquals(new int[] { 3, 1 }, out);
	}

	@Test
	public void conquestMovesTroopsInAndEliminationHandsOverCards() throws Exception {
		// Three players; c holds every territory except those set below.
		start(new int[] { 0, 0, 0, 1, 1, 1 });
		Player a = map.getPlayerAt(0), b = map.getPlayerAt(1), c = map.getPlayerAt(2);
		own(c, 1, map.getTerritories());
		Territory att = map.getTerritories()[0], def = neighbour(att, null), other = neighbour(att, def);
		own(a, 8, att, other);
		own(b, 1, def);
		// a starts with 2 cards and b with 3.
		a.addCard(new Card(0));
		a.addCard(new Card(1));
		for (int i = 0; i < 3; i++) b.addCard(new Card(2));
		// One stage on from the start of a's turn reaches the attack stage.
		game.nextStage();
		assertEquals(Game.STAGE_ATTACK, game.getStage());
		// the defence holds: survivors stay, one troop behind
		game.attackerLoses(other, neighbour(other, att), 4, 1);
		assertEquals(5, other.getTroops(false));
		// b loses its last territory: a moves in and takes b's cards, trading down to four
		game.attackerWins(att, def, 6);
		assertEquals(a, def.getOwner(false));
		assertEquals(6, def.getTroops(false));
		assertEquals(1, att.getTroops(false));
		assertTrue(a.hasConqueredTerritory());
		assertEquals(0, b.numCards());
		// 2 of a's own plus b's 3 make 5; one set of three traded leaves 2, and the stage goes
		// back to reinforce with the 4 troops checked next.
		assertEquals(2, a.numCards());
		assertEquals(Game.STAGE_REINFORCE, game.getStage());
		assertEquals(4, game.getAvailableTroops());
		// a card for the conquering turn, then the next living player
		game.setAvailableTroops(0);
		game.nextStage();
		game.nextStage();
		game.nextStage();
		// The card for conquering takes a from 2 to 3 and clears the flag.
		assertEquals(3, a.numCards());
		assertFalse(a.hasConqueredTerritory());
		// b is out, so the turn passes to c.
		assertEquals(c, game.getCurrentPlayer());
	}

	@Test
	public void fortifyOnlyAlongOwnedLinks() throws Exception {
		start(new int[] { 0, 0, 1, 1, 1, 1 });
		Player a = map.getPlayerAt(0), b = map.getPlayerAt(1);
		own(b, 1, map.getTerritories());
		Territory x = continent("Australia").getTerritories()[0], y = neighbour(x, null), z = null;
		for (Link l : map.getLinksFrom(y)) {
			Territory t = l.getOther(y);
			// z is a neighbour of y with no direct link to x, reachable from x only through y.
			if (t != x && map.getLink(x, t) == -1) z = t;
		}
		own(a, 3, x, y, z);
		// true reaches territories along chains of owned ones, false only direct owned neighbours.
		List<Territory> supplied = Arrays.asList(game.getFortifyTargets(x, true));
		assertTrue(supplied.contains(y) && supplied.contains(z));
		for (Territory t : supplied) assertEquals(a, t.getOwner(false));
		assertArrayEquals(new Territory[] { y }, game.getFortifyTargets(x, false));
		// an enemy between cuts the line
		own(b, 1, y);
		// With y enemy, z can no longer be reached from x, and x has no owned neighbour left.
		assertFalse(Arrays.asList(game.getFortifyTargets(x, true)).contains(z));
		assertEquals(0, game.getFortifyTargets(x, false).length);
	}

	@Test
	public void cardSetsAreWorthTheirStyle() throws Exception {
		start(new int[] { 0, 0, 1, 1, 1, 1 });
		Player p = game.getCurrentPlayer();
		// style, then the troops of each set traded in turn (the set count goes on across styles)
		String[][] styles = { { "1", "4", "6", "8", "10", "12", "15", "4" }, { "0", "6", "8", "10", "12", "15", "20" },
				{ "3", "11", "12" }, { "4", "22" }, { "5", "10" } };
		for (String[] style : styles) {
			prefs("card_style", style[0]);
			for (int i = 1; i < style.length; i++) {
				// Each set is three cards of kind 0.
				for (int c = 0; c < 3; c++) p.addCard(new Card(0));
				int before = game.getAvailableTroops();
				game.redeemCards(p, 0);
				// The message names the style and set number of a failing case.
				assertEquals(style[0] + " set " + i, Integer.parseInt(style[i]), game.getAvailableTroops() - before);
				assertEquals(0, p.numCards());
			}
		}
		// fixed: every card drawn is of the second kind
		Game.drawCard(p);
		assertEquals(1, p.getCardCount(Card.TYPE_2));
		// values: a set is worth its kind, one of each the most
		prefs("card_style", "2");
		int[][] hands = { { 0, 0, 0 }, { 1, 1, 1 }, { 2, 2, 2 }, { 0, 1, 2 } };
		// Paired by index with hands.
		int[] worth = { 4, 6, 8, 10 };
		for (int h = 0; h < hands.length; h++) {
			p.getCards().clear();
			for (int type : hands[h]) p.addCard(new Card(type));
			int before = game.getAvailableTroops();
			game.redeemCards(p, p.getTypeRedeemable());
			assertEquals(worth[h], game.getAvailableTroops() - before);
			assertEquals(0, p.numCards());
		}
		// off: no card for a conquering turn
		prefs("card_style", "-1");
		// With cards off, a conquering turn still gives nothing at its end.
		p.setConqueredTerritory(true);
		game.setAvailableTroops(0);
		game.nextStage();
		game.nextStage();
		game.nextStage();
		assertEquals(0, p.numCards());
	}

	@Test
	public void deploymentSettingsFillTheBoard() throws Exception {
		// Each pair of ownership and placement settings starts a new game.
		for (String[] method : new String[][] { { "2", "16" }, { "4", "32" }, { "4", "64" } }) {
			start(new int[] { 0, 0, 0, 1, 1, 1 }, "deployment_own", method[0], "deployment_place", method[1]);
			assertEquals(Game.STAGE_REINFORCE, game.getStage());
			for (Player p : map.getPlayers()) {
				// 3 players share the board at 14 territories each; with placement 64 the troop
				// totals are not checked, but every territory holds the same count as the first.
				assertEquals(14, map.getTerritoryCount(p));
				if (!method[1].equals("64")) assertEquals(35, map.getTroopCount(p));
			}
			for (Territory t : map.getTerritories()) {
				assertNotEquals(Player.PLAYER_NOPLAYER, t.getOwner(false).getId());
				if (method[1].equals("64")) assertEquals(map.getTerritories()[0].getTroops(false), t.getTroops(false));
			}
			// Closed before the next setting starts a new game.
			activity.finish();
		}
	}

	@Test
	public void holdingEveryTerritoryWinsAndIsCounted() throws Exception {
		start(new int[] { 0, 2, 1, 1, 1, 1 });
		Player human = map.getPlayerAt(0), ai = map.getPlayerAt(1);
		Territory last = map.getTerritories()[0], att = neighbour(last, null);
		// The human owns everything at 3, then the AI gets only the territory next to the
		// attacker.
		own(human, 3, map.getTerritories());
		own(ai, 1, last);
		game.nextStage();
		// Taking the AI's last territory ends the game.
		game.attackerWins(att, last, 2);
		assertTrue(game.isGameOver());
		// Each local statistic counts this one game exactly once.
		assertEquals(1, SettingsManager.getLocalStat("games_finished"));
		assertEquals(1, SettingsManager.getLocalStat("player_wins"));
		assertEquals(1, SettingsManager.getLocalStat("ai_losses"));
		assertEquals(0, SettingsManager.getLocalStat("player_losses"));
		assertEquals(1, SettingsManager.getLocalStat("player_territory_conquered"));
		assertEquals(1, SettingsManager.getLocalStat("ai_territory_lost"));
	}
}

/*
 * Exercises combat only: every stage except attack is empty, and attack repeats the same attack up
 * to 500 times. After each round it restores both territories and the defender's owner, then
 * counts captures and the troops left on the defending territory. The totals are logged when it
 * ends.
 */
package com.game.drisk.ai;

import android.util.Log;

import com.game.drisk.Player;
import com.game.drisk.app.GameActivity;
import com.game.drisk.maps.Territory;

public class AIDiceTest extends AIBase {
    public AIDiceTest(GameActivity application, Player p) {
        super(application, p);
	}
    
    @Override
    protected void ownership() {}
	@Override
	protected void placement() {}
	@Override
	protected void reinforce() {}
	
	@Override
	protected void attack() {
		int rounds = 0;
		int roundsWon = 0;
		int roundsLeft = 0;
		
		while (application.isRunning()) {
			rounds++;
			Territory t1 = map.getTerritoryFromID(5);
			Territory t2 = map.getTerritoryFromID(8);
			
			doAttack(t1, t2);
			if (t2.getTroops(false) < 4) Log.v("drisk", "LOW WIN");
			// Equal owners after the attack mean the defending territory was captured.
			if (t2.getOwner(false) == t1.getOwner(false)) roundsWon++;
			roundsLeft += t2.getTroops(false);
			
			// Resets to 10 attacking troops against 1 defender owned by the player at index 3, so
			// every round starts from the same position.
			t1.setTroops(10, 0);
			t2.setTroops(1, 0);
			t2.setOwner(map.getPlayerAt(3), 0);
			
			if (rounds == 500) break;
		}
		
		// The average uses integer division, e.g. 1234 troops over 500 rounds logs 2.
		Log.v("drisk", "**DONE ** rounds = " + rounds + ", wins = " + roundsWon + ", avg left = " + (roundsLeft / rounds));
	}

	@Override
	protected void attackWithold(Territory attacker, Territory defender) {}
	@Override
	protected void fortify() {}

	@Override
	public Territory getBestPlacement() {
		return null;
	}
}

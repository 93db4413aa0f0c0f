/*
 * Pairs a territory with a float weight, so territories can be sorted heaviest first.
 */
package com.game.drisk.ai;

import com.game.drisk.maps.Territory;

public class WeightedTerritory extends Weighted {
	public final Territory territory;
	
	public WeightedTerritory(Territory territory, float weight) {
		super(weight);
		this.territory = territory;
	}
	
	@Override
	public String toString() {
		// The text holds the territory's own string form and its weight.
		return "WeightedTerritory[t: " + territory + ", weight: " + weight + "]";
	}
}

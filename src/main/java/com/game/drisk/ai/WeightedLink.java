/*
 * Pairs a map link with a float weight, taking its heaviest-first ordering from Weighted.
 */
package com.game.drisk.ai;

import com.game.drisk.maps.Link;

public class WeightedLink extends Weighted {
	public final Link link;

	public WeightedLink(Link link, float weight) {
		super(weight);
		this.link = link;
	}
	
	@Override
	public String toString() {
		return "WeightedLink[l: " + link + ", weight: " + weight + "]";
	}
	
}

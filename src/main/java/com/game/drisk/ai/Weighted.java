/*
 * Holds a fixed float weight by which subclasses are ordered, heaviest first.
 */
package com.game.drisk.ai;

public abstract class Weighted implements Comparable<Weighted> {
	public final float weight;
	
	public Weighted(float weight) {
		this.weight = weight;
	}
	
	@Override
	public int compareTo(Weighted other) {
		// The order is reversed, so a larger weight returns -1 and sorting puts the heaviest
		// first.
		if (this.weight > other.weight) {
			return -1;
		}
		else if (this.weight < other.weight) {
			return 1;
		}
		return 0;
	}
}

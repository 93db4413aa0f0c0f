package com.game.drisk.ui;

import android.graphics.Canvas;
import android.graphics.Rect;

import com.game.drisk.ui2.GameLayout2;

public abstract class Animation {
	
	protected final int id;
	protected final GameLayout2 gameLayout2;
	
	public Animation(int id, GameLayout2 gameLayout2) {
		this.id = id;
		this.gameLayout2 = gameLayout2;
	}
	
	/**
	 * Advances the animation.
	 * @param dt elapsed time since last update
	 * @return true if animation is still active, false if it has completed
	 */
	public abstract boolean onUpdate(int dt);
	
	public abstract void onDraw(Canvas canvas);
	
	/**
	 * Used for demarcating a specific region that is invalidated so the rest
	 * of the map can be cached for performance.
	 * @return the region touched by this animation
	 */
	public abstract Rect getInvalidBounds();
	
}

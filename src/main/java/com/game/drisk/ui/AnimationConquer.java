/*
 * Tints a conquered territory on the map by blending its fill colors toward those of the attacking
 * territory over ANIMATION_TIME of accumulated update time. Each onUpdate writes the blended pair
 * through setCustomColors, so onDraw paints nothing. getInvalidBounds reports the constructor's
 * screen rectangle for the target.
 */
package com.game.drisk.ui;

import android.graphics.Canvas;
import android.graphics.Rect;

import com.game.drisk.Player;
import com.game.drisk.maps.Territory;
import com.game.drisk.ui2.GameLayout2;

public class AnimationConquer extends Animation {
	
	private static final int ANIMATION_TIME = 1750;
	
	private final Territory currentTerritory;
	private final Territory targetTerritory;
	private Rect bounds;
	private int age = 0;
	
	public AnimationConquer(int id, GameLayout2 gameLayout2,
			Territory currentTerritory, Territory targetTerritory, Player oldOwner) {
		super(id, gameLayout2);
		this.currentTerritory = currentTerritory;
		this.targetTerritory = targetTerritory;
		
		// Recenters the map bounds on the origin, scales them, then centres them on the
		// transformed territory centre. For example, 100x60 bounds at scale 2 become
		// (-100,-60,100,60), then a 200x120 box centred on the centre's screen point.
		bounds = new Rect(this.targetTerritory.getBounds());
		float scale = this.gameLayout2.getTransform().getScale();
		bounds.offsetTo(bounds.width() / -2, bounds.height() / -2);
		bounds.left = (int)(bounds.left*scale);
		bounds.top = (int)(bounds.top*scale);
		bounds.right = (int)(bounds.right*scale);
		bounds.bottom = (int)(bounds.bottom*scale);
		bounds.offsetTo((int)this.gameLayout2.getTransform().transformX(this.targetTerritory.getCenter().x),
				(int)this.gameLayout2.getTransform().transformY(this.targetTerritory.getCenter().y));
		bounds.offset(bounds.width() / -2, bounds.height() / -2);
	}
	
	public boolean isComplete() {
		return age > ANIMATION_TIME;
	}
	
	public void complete() {
		// Pins age just past the limit so isComplete stays true however much dt later arrives.
		age = ANIMATION_TIME + 1;
	}

	@Override
	public boolean onUpdate(int dt) {
		age += dt;
		boolean complete = isComplete();
		if (complete) {
			complete();
		} else {
			// Fraction of the duration elapsed, below 1 in this branch; age 875 gives 0.5.
			float ageRatio = age / (float)ANIMATION_TIME;
			int newColor1 = DrawingUtil.colorBlend(targetTerritory.getTrueColor(), currentTerritory.getTrueColor(), ageRatio);
			int newColor2 = DrawingUtil.colorBlend(targetTerritory.getTrueColor2(), currentTerritory.getTrueColor2(), ageRatio);
			targetTerritory.setCustomColors(newColor1, newColor2);
		}
		// The return value is false once finished and true while the blend is still running.
		return !complete;
	}

	@Override
	public void onDraw(Canvas canvas) {
		// do nothing here, onUpdate shifted the targetTerritory colors
	}

	@Override
	public Rect getInvalidBounds() {
		return bounds;
	}

}

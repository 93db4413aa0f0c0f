/*
 * A view group built from the game activity that holds arrays of centers and points; its layout
 * pass places no children.
 */
package com.game.drisk.ui;

import android.graphics.Point;
import android.view.ViewGroup;

import com.game.drisk.app.GameActivity;

public class CenterLayout extends ViewGroup {
	private final int centerOffset;
	private Center[] centers;
	private Point[] locations;
	private GameActivity gameActivity;

	public CenterLayout(GameActivity activity) {
		super(activity);
		gameActivity = activity;
		// Half the scaled size of a Center, fixed once at construction.
		centerOffset = GameActivity.scale(Center.TOTAL_SIZE) / 2;
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
	}
}

/*
 * Base view that draws only while the canvas is at least as wide as tall, so a square counts;
 * subclasses draw in landscapeDraw.
 */
package com.game.drisk.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

public abstract class LandscapeView extends View {

	public LandscapeView(Context context) {
		super(context);
	}

	@Override
	public void onDraw(android.graphics.Canvas canvas) {
		if(canvas.getHeight() <= canvas.getWidth())
			landscapeDraw(canvas);
	}

	protected abstract void landscapeDraw(Canvas canvas);
}

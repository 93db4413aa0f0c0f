/*
 * Turns pinch gestures into zoom on the game layout and flags scaling when a pinch starts.
 */
package com.game.drisk.ui;

import android.annotation.TargetApi;
import android.graphics.Point;
import android.view.ScaleGestureDetector;

import com.game.drisk.ui2.GameLayout2;

@TargetApi(8)
public class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
	static final float MIN_SCALE = 1.0f;
	static final float MAX_SCALE = 3.0f;

	private GameLayout2 gameLayout2;

	public ScaleListener(GameLayout2 gl) {
		gameLayout2 = gl;
	}

	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {
		gameLayout2.setScaling(true);
		return true;
	}

	@Override
	public boolean onScale(ScaleGestureDetector detector) {
		float scale = gameLayout2.getScale();
		// Clamped to 1–3: a scale of 2.5 with a factor of 1.4 gives 3.5, which is stored as 3.
		float newScale = Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale * detector.getScaleFactor()));
		// GameLayout2.setScale keeps pivot * scale fixed, so the focus is divided by the current scale
		gameLayout2.setScale(newScale, new Point((int) (detector.getFocusX() / scale), (int) (detector.getFocusY() / scale)));
		// Returning true makes the next factor relative to this event, so each call multiplies the
		// current scale.
		return true;
	}
}

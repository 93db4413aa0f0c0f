/*
 * Forwards gesture callbacks to a GameLayout2, storing each touch-down point so that a release can
 * be classified as a tap or the end of a slide.
 */
package com.game.drisk.ui;

import android.graphics.Point;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.game.drisk.app.DipActivity;
import com.game.drisk.ui2.GameLayout2;

public class InputListener extends GestureDetector.SimpleOnGestureListener {
	
	private GameLayout2 gameLayout2;
	private Point eventStart;
	
	public InputListener(GameLayout2 gl) {
		gameLayout2 = gl;
		eventStart = new Point();
	}

	@Override
	public boolean onDown(MotionEvent e) {
		 // Returning true from onDown lets the detector go on to deliver scroll, tap and
		 // long-press callbacks for this gesture.
		 eventStart.set((int) e.getX(), (int) e.getY());
		 return true;
	}
	
// a short movement between down and up counts as a tap; a longer one only ends a slide

	public boolean onUp(MotionEvent e) {
		int x2 = (int) e.getX(), y2 = (int) e.getY(), x1 = eventStart.x, y1 = eventStart.y;
		
		// Both branches report onUp first; the near branch then adds tapEvent and always claims
		// the event, while the far branch returns whatever onUp returns.
		if(DrawingUtil.distance(x1, y1, x2, y2) < DipActivity.dip(32)) {
			gameLayout2.onUp(e);
			gameLayout2.tapEvent(e);
			return true;
		} else
			return gameLayout2.onUp(e);
	}
	
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float vX, float vY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		gameLayout2.longEvent(e);
	}
	
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		gameLayout2.slideEvent(e1, e2);
		 return true;
	}
	
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		 return true;
	}
	
	@Override
	public boolean onDoubleTap(MotionEvent e) {
		gameLayout2.doubleTap(e);
		return true;
	}
	
}

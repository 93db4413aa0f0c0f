/*
 * Holds a view's zoom scale and pan offset and maps points into screen space by adding the pan
 * offset and then multiplying by the scale; panLast keeps the previous drag position and is null
 * whenever no drag is in progress.
 */
package com.game.drisk.ui;

import android.graphics.Point;
import android.graphics.PointF;

public class GameTransform {
	private float scale = 1.0f;
	private Point panView = new Point(0, 0);
	private Point panLast = null;
	
	public GameTransform() {
		reset();
	}
	
	public void reset() {
		scale = 1.0f;
		panView = new Point(0, 0);
		panLast = null;
	}

	public int getPanLastX() {
		// Requires a setPanLast call since the last stopPan or reset, because panLast is null
		// otherwise.
		return panLast.x;
	}

	public int getPanLastY() {
		return panLast.y;
	}

	public void setScale(float scale) {
		this.scale = scale;
	}
	
	public void setPanLast(int x, int y) {
		if(panLast == null)
			panLast = new Point(x, y);
		else
			panLast.set(x, y);
	}

	public void offsetView(int x, int y) {
		panView.offset(x, y);
	}

	public int getPanX() {
		return panView.x;
	}

	public int getPanY() {
		return panView.y;
	}

	public float getScale() {
		return scale;
	}
	
	/*
	 * Returns true when a user begins a scrolling motion, false when they're in continuous motion.
	 */
	public boolean startPan() {
		return (panLast == null);
	}
	
	public void stopPan() {
		panLast = null;
	}
	
	/*
	 * Converts from untransformed to transformed space
	 */
	public Point transform(Point p) {
		// With pan (10, -5) and scale 2, point (3, 4) becomes (26, -2); the int cast truncates
		// fractional results toward zero.
		return new Point((int)((p.x + getPanX()) * getScale()), 
				(int)((p.y + getPanY()) * getScale()));
	}
	
	public PointF transform(PointF p) {
		return new PointF((p.x + getPanX()) * getScale(), 
				(p.y + getPanY()) * getScale());
	}
	
	public float transformX(float x) {
		return (x + getPanX()) * getScale();
	}
	
	public float transformY(float y) {
		return (y + getPanY()) * getScale();
	}
}

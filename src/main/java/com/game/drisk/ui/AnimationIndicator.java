/*
 * A white ring that grows from a fixed screen point, fades as it grows and ends at radius 30. Each
 * update goes through setRadius, which keeps the invalidated bounds in step with the ring.
 */
package com.game.drisk.ui;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

import com.game.drisk.app.GameActivity;
import com.game.drisk.ui2.GameLayout2;

public class AnimationIndicator extends Animation {
	
	private static final float RING_SPEED = .020f;
	private static final int RING_STROKE = 2;
	
	private static final int RING_MAX_RADIUS = 30;
	
	private final Point indicatorLocation;
	private float radius;
	private Paint paint;
	private Rect indicatorBounds;

	public AnimationIndicator(int id, GameLayout2 gameLayout2, Point location) {
		super(id, gameLayout2);
		
		indicatorLocation = location;
		
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(Color.WHITE);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(GameActivity.dip(RING_STROKE));
		
		indicatorBounds = new Rect();
		// MUST BE LAST
		setRadius(0);
	}

	/**
	 * The bounds add twice the stroke width around dip(radius). The constructor calls this last
	 * because it reads paint and indicatorBounds.
	 */
	protected void setRadius(float radius) {
		this.radius = radius;
		
		indicatorBounds.set(	indicatorLocation.x - (int)GameActivity.dip(this.radius) - (int)paint.getStrokeWidth() * 2,
								indicatorLocation.y - (int)GameActivity.dip(this.radius) - (int)paint.getStrokeWidth() * 2,
								indicatorLocation.x + (int)GameActivity.dip(this.radius) + (int)paint.getStrokeWidth() * 2,
								indicatorLocation.y + (int)GameActivity.dip(this.radius) + (int)paint.getStrokeWidth() * 2);
	}

	@Override
	public boolean onUpdate(int dt) {
		// At .020 per unit of dt, the ring reaches 30 after 1500 units.
		setRadius(radius + dt * RING_SPEED);
		
		return radius < RING_MAX_RADIUS;
	}

	@Override
	public void onDraw(Canvas canvas) {
		if (radius != 0) {
			// At radius 15, 255 × 0.5 = 127.5, which rounds to 128; radius 0, before the first
			// update, draws nothing.
			paint.setAlpha(Math.round(255f * (1 - radius / RING_MAX_RADIUS)));
			canvas.drawCircle(indicatorLocation.x, indicatorLocation.y, GameActivity.dip(radius), paint);	
		}
	}
	
	@Override
	public Rect getInvalidBounds() {
		return indicatorBounds;
	}

}

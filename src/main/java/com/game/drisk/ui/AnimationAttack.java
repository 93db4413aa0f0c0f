/*
 * One burst of an attack explosion: a glowing disc that waits a random delay, sits at a random
 * point around the territory centre, and grows until it passes a random maximum radius. All the
 * random values come from Game.getRandom() in the constructor. onUpdate advances the delay and the
 * radius, and onDraw paints from them; a false result from onUpdate means the burst is finished.
 */
package com.game.drisk.ui;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;

import com.game.drisk.Game;
import com.game.drisk.app.DipActivity;
import com.game.drisk.maps.Territory;
import com.game.drisk.ui2.GameLayout2;

public class AnimationAttack extends Animation {
	
	private static final int[] BASE_COLORS =
		{
			Color.YELLOW,
			Color.WHITE,
			0xFFFFFF80,
		};
	
	private static final int EXPLODE_MIN_SPREAD = 15;
	private static final int EXPLODE_MAX_SPREAD = 25;
	private static final int EXPLODE_MIN_SIZE = 8;
	private static final int EXPLODE_MAX_SIZE = 16;
	private static final float EXPLODE_SPEED = .013f;
	
	private static final int START_DELAY_MAX = 350;
	
	private final Territory target;
	private Point location;
	private final int color;
	private final float maxRadius;
	float radius = 0.1f;
	private int startDelay;
	private final Paint paint;
	private final Rect bounds;

	public AnimationAttack(int id, GameLayout2 gameLayout2, Territory target) {
		super(id, gameLayout2);
		
		this.target = target;
		location = target.getCenter();
		location = this.gameLayout2.transform(location);
		color = BASE_COLORS[Game.getRandom().nextInt(BASE_COLORS.length)];
		
		final float ANGLE = 2f * (float)Math.PI * Game.getRandom().nextFloat();
		// The spread is 15 + nextInt(10), so 15 to 24 dip. The offset works out to (SPREAD·sin A,
		// -SPREAD·cos A), so A = 0 puts the burst straight above the centre.
		final float SPREAD = DipActivity.dip(EXPLODE_MIN_SPREAD + Game.getRandom().nextInt(
				EXPLODE_MAX_SPREAD - EXPLODE_MIN_SPREAD));
		location.offset(
				(int)(-1f * SPREAD * Math.sin(ANGLE * -1)),
				(int)(-1f * SPREAD * Math.cos(ANGLE * -1)));
		
		// nextInt(8) gives a maximum radius of 8 to 15. About half of bursts start at once; the
		// rest wait 0 to 349 units of dt.
		maxRadius = EXPLODE_MIN_SIZE
				+ Game.getRandom().nextInt(EXPLODE_MAX_SIZE - EXPLODE_MIN_SIZE);
		
		// distribute starts over the max delay
		startDelay = Game.getRandom().nextBoolean()
				? 0
				: Game.getRandom().nextInt(START_DELAY_MAX);
		
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(Color.WHITE);
		
		Point center = this.gameLayout2.transform(target.getCenter());
		
		bounds = new Rect();
		// The box is centred on the territory, not on the offset location: the farthest edge is 24
		// dip of spread plus 15 dip of radius, which is 39 dip, inside the 41-dip half-size.
		bounds.set(center.x - DipActivity.dip(41), center.y - DipActivity.dip(41), center.x + DipActivity.dip(41), center.y + DipActivity.dip(41));
	}

	@Override
	public Rect getInvalidBounds() {
		return bounds;
	}

	@Override
	public boolean onUpdate(int dt) {
		
		// pause until delay expires
		if (startDelay > 0) {
			// The update on which the delay runs out only sets it to -1, so growth starts on the
			// next call; a delay of 0 grows at once.
			startDelay -= dt;
			if (startDelay <= 0) {
				startDelay = -1;
			}
		} else {
			if (startDelay == -1) {
				startDelay = -2;				
			}
			// At .013 per unit of dt, growing from 0.1 to a radius of 8 takes about 608 units.
			radius += dt * EXPLODE_SPEED;
		}
		
		return radius <= maxRadius;
	}

	@Override
	public void onDraw(Canvas canvas) {	
		// The blend factor stays 0 until the radius reaches half of maxRadius, then rises to 1 at
		// maxRadius; with maxRadius 10 and radius 7.5 it is 15/10 - 1 = 0.5.
		if (!(radius < 1)) {
			paint.setShader(new RadialGradient(location.x, location.y, DipActivity.dip(radius),
					DrawingUtil.colorBlend(color, 0xffff00,
							(radius * 2) < maxRadius ? 0 : (radius * 2f / maxRadius) - 1), 0xff0000,
					Shader.TileMode.CLAMP));
			canvas.drawCircle(location.x, location.y, DipActivity.dip(radius), paint);
			paint.setShader(null);
		}
	}

}

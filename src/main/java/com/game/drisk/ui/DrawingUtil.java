package com.game.drisk.ui;

import android.graphics.Point;

public abstract class DrawingUtil {

	/**
	 * Linear blend per channel: percent 0 gives color1, 1 gives color2. Results truncate, e.g.
	 * black and white at 0.5 give 0xFF7F7F7F. Alpha uses >>> so its top byte stays unsigned.
	 */
	public static int colorBlend(int color1, int color2, final float percent) {
		final float value = (1.0f - percent);
		final int a1 = (color1 & 0xff000000) >>> 24;
		final int r1 = (color1 & 0x00ff0000) >> 16;
		final int g1 = (color1 & 0x0000ff00) >> 8;
		final int b1 = (color1 & 0x000000ff);
		final int a2 = (color2 & 0xff000000) >>> 24;
		final int r2 = (color2 & 0x00ff0000) >> 16;
		final int g2 = (color2 & 0x0000ff00) >> 8;
		final int b2 = (color2 & 0x000000ff);

		final int na = (int) (a1 * value + a2 * percent);
		final int nr = (int) (r1 * value + r2 * percent);
		final int ng = (int) (g1 * value + g2 * percent);
		final int nb = (int) (b1 * value + b2 * percent);
		return na << 24 | nr << 16 | ng << 8 | nb;
	}
	
	/* ----------------------------------------------------------------------------
	 * mapWrap
	 * ----------------------------------------------------------------------------
	 * Checks to see if distance indicates a wrap around the map should be done
	 * instead of drawing a direct line.
	 */
	public static boolean mapWrap(final int distance, final int mapWidth) {
		// Strictly more than half, e.g. with width 1000 a distance of 501 wraps and 500 does not.
		return distance > (mapWidth / 2); 
	}
	
	/* ----------------------------------------------------------------------------
	 * offsetAlong
	 * ----------------------------------------------------------------------------
	 * Finds a point at a distance and angle away from a point.
	 */
	public static void offsetAlong(Point v, final float angle, final float distance) {
		// Angle 0 moves by +distance in y, and each component truncates toward zero.
		v.offset((int) (distance * Math.sin(-angle)), (int) (distance * Math.cos(-angle)));
	}
	
	public static boolean circleHit(final Point p1, final Point p2, final int radius) {
		return circleHit(p1.x, p1.y, p2.x, p2.y, radius);
	}
	
	public static boolean circleHit(final int x1, final int y1,
			final int x2, final int y2, final int radius) {
		final float distanceSq = distanceSquared(x1, y1, x2, y2);
		// Strict test, so a point exactly radius away is not a hit.
		return distanceSq < (radius * radius);
	}
	
	private static float distanceSquared(final int x1, final int y1,
			final int x2, final int y2) {
		int dx = (x1 - x2);
		// The reversed order does not matter since the value is squared.
		int dy = (y2 - y1);
		return dx * dx + dy * dy;
	}

	/* ----------------------------------------------------------------------------
	 * distance
	 * ----------------------------------------------------------------------------
	 * Distance between x1, y1 and x2, y2.
	 */
	public static int distance(final int x1, final int y1, final int x2, final int y2) {
		// Truncated, e.g. (0,0) to (1,1) gives 1, while (0,0) to (3,4) gives 5.
		return (int) Math.sqrt(distanceSquared(x1, y1, x2, y2));
	}
	
	/* ----------------------------------------------------------------------------
	 * distance
	 * ----------------------------------------------------------------------------
	 * Distance between v1 and v2.
	 */
	public static int distance(final Point v1, final Point v2) {
		return distance(v1.x, v1.y, v2.x, v2.y);
	}
	
	/* ----------------------------------------------------------------------------
	 * distance
	 * ----------------------------------------------------------------------------
	 * Distance between x1 and x2.
	 */
	public static int distance(final int x1, final int x2) {
		return Math.abs(x1 - x2);
	}

	/* ----------------------------------------------------------------------------
	 * angle
	 * ----------------------------------------------------------------------------
	 * (Zero is North, going clockwise to TWO_PI)
	 * Angle in radians from v1 to v2.
	 */
	public static float angle(final Point v1, final Point v2) {
		return angle(v1.x, v1.y, v2.x, v2.y);
	}

	/* ----------------------------------------------------------------------------
	 * angle
	 * ----------------------------------------------------------------------------
	 * (Zero is North, going clockwise to TWO_PI)
	 * Angle in radians from head to tail.
	 */
	public static float angle(final float headX, final float headY,
			final float tailX, final float tailY) {
		float dx = tailX - headX;
		// Screen y grows downward, so flipping it makes a tail above the head give dy > 0 and
		// angle 0. A tail to the right gives PI/2. Identical points fall to 3*PI/2.
		float dy = headY - tailY;
		if (dy == 0) {
			if (dx > 0) {
				return (float) (Math.PI / 2);
			} else {
				return (float) (3 * Math.PI / 2);
			}
		} else {
			float ret = (float) Math.atan(dx / dy);
			// atan only covers -PI/2..PI/2. The southern half needs +PI, then negatives wrap into
			// 0..2*PI.
			if (dy < 0) {
				ret += Math.PI;
			}
			if (ret < 0) {
				ret += 2 * Math.PI;
			}
			return ret;
		}
	}
	
}

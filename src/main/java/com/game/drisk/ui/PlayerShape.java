package com.game.drisk.ui;

import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;

import com.game.drisk.app.GameActivity;

public class PlayerShape {
	private static final int INNER_MARGIN = 2;
	private static final Point ORIGIN = new Point(0, 0);

	// size: Center.SHADOW_DROP_ON set = highlighted, Center.SHADOW_DROP set = inner fill; returns a new path around (0,0)
	public static Path getShape(int shape, int size) {
		int radius = (size & Center.SHADOW_DROP_ON) != 0 ? Center.SCALE_RADIUS : Center.RADIUS;
		if ((size & Center.SHADOW_DROP) != 0)
			radius -= INNER_MARGIN;
		float r = GameActivity.scale((float) radius);
		Path path = new Path();
		// a negative radius puts the first vertex at the top; polygons are enlarged to hold the troop count
		switch (shape) {
		case 0:
			path.addCircle(0, 0, r, Path.Direction.CW);
			break;
		case 1:
			polygon(path, Center.circleVertices(ORIGIN, 3, -r * 1.3f));
			break;
		case 2:
			path.addRect(-r * 0.9f, -r * 0.9f, r * 0.9f, r * 0.9f, Path.Direction.CW);
			break;
		case 3:
			polygon(path, Center.circleVertices(ORIGIN, 4, r * 1.2f));
			break;
		case 4:
			polygon(path, Center.circleVertices(ORIGIN, 5, -r * 1.1f));
			break;
		case 5:
			polygon(path, Center.circleVertices(ORIGIN, 6, r * 1.05f));
			break;
		default:
			// star: the inner 5-gon points the other way, its vertex (i + 3) % 5 lies between tips i and i + 1
			PointF[] tips = Center.circleVertices(ORIGIN, 5, -r * 1.3f);
			PointF[] dents = Center.circleVertices(ORIGIN, 5, r * 0.75f);
			PointF[] star = new PointF[10];
			for (int i = 0; i < 5; i++) {
				star[2 * i] = tips[i];
				star[2 * i + 1] = dents[(i + 3) % 5];
			}
			polygon(path, star);
		}
		return path;
	}

	private static void polygon(Path path, PointF[] v) {
		path.moveTo(v[0].x, v[0].y);
		for (int i = 1; i < v.length; i++)
			path.lineTo(v[i].x, v[i].y);
		path.close();
	}
}

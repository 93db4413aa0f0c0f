package com.game.drisk.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.game.drisk.app.DipActivity;
import com.game.drisk.ui2.GameLayout2;

// Zoom slider for devices without pinch: along the user's right edge, up zooms in
public class ZoomBar {
	private static final int WIDTH = 24;
	private static final int COLOR_BAR = 0x88000000;
	private static final int COLOR_KNOB = 0xCCFFFFFF;

	private GameLayout2 gameLayout2;
	private Paint paint = new Paint();
	private RectF bar;
	private boolean landscape;

	public ZoomBar(GameLayout2 gl) {
		gameLayout2 = gl;
		paint.setAntiAlias(true);
	}

	public void onDraw(Canvas canvas) {
		if (bar == null) {
			// half the short side long; in simulated portrait the user's right edge is the canvas top
			landscape = gameLayout2.getGameActivity().isLandscapeMode();
			int w = canvas.getWidth(), h = canvas.getHeight(), d = DipActivity.dip(WIDTH);
			bar = landscape ? new RectF(w - d, h / 4, w, h * 3 / 4)
					: new RectF(w / 2 - h / 4, 0, w / 2 + h / 4, d);
		}
		float f = (gameLayout2.getScale() - ScaleListener.MIN_SCALE) / (ScaleListener.MAX_SCALE - ScaleListener.MIN_SCALE);
		float r = bar.width() < bar.height() ? bar.width() / 2 : bar.height() / 2;
		paint.setColor(COLOR_BAR);
		canvas.drawRoundRect(bar, r, r, paint);
		paint.setColor(COLOR_KNOB);
		if (landscape)
			canvas.drawCircle(bar.centerX(), bar.bottom - r - f * (bar.height() - 2 * r), r * 0.8f, paint);
		else
			canvas.drawCircle(bar.right - r - f * (bar.width() - 2 * r), bar.centerY(), r * 0.8f, paint);
	}

	// true when the slide started on the bar, which then sets the zoom
	public boolean slideEvent(MotionEvent e1, MotionEvent e2) {
		if (bar == null || !bar.contains(e1.getX(), e1.getY()))
			return false;
		float f = landscape ? (bar.bottom - e2.getY()) / bar.height() : (bar.right - e2.getX()) / bar.width();
		f = Math.max(0, Math.min(1, f));
		float scale = gameLayout2.getScale();
		gameLayout2.setScale(ScaleListener.MIN_SCALE + f * (ScaleListener.MAX_SCALE - ScaleListener.MIN_SCALE),
				new Point((int) (gameLayout2.getWidth() / 2 / scale), (int) (gameLayout2.getHeight() / 2 / scale)));
		return true;
	}

	public void orientationChanged() {
		bar = null;
	}
}

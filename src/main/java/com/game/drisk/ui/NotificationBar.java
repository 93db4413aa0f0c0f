/*
 * Holds a single notification of text, color and mode bits, set by showNotification and drawn over
 * the layout while MODE_VISIBLE is set. Touches are consumed while it is visible, and a closeable
 * one is cleared by any touch. The simple mode draws only shadowed text near the bottom. The full
 * mode dims the screen and draws a glowing bar with centered text. The bar rectangle is built from
 * the canvas size on the first visible draw and reused after that. In portrait, everything is
 * rotated -90 degrees around the bar's center.
 */
package com.game.drisk.ui;

import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;

import com.game.drisk.app.DipActivity;
import com.game.drisk.app.GameActivity;

public class NotificationBar {
	public static final int BAR_COLOR = 0xaa000000;

	public static final int TEXT_COLOR = 0xffffffff;

	/**
	 * BAR_HEIGHT, TEXT_SIZE and SIMPLE_OFFSET_Y are in dip and are converted with DipActivity.dip
	 * at draw time.
	 */
	public static final int BAR_HEIGHT = 32;

	public static final int TEXT_SIZE = 20;

	public static final int GLOW_AMOUNT = 8;

	/**
	 * The mode values are bit flags combined with OR; for example, MODE_VISIBLE | MODE_CLOSEABLE =
	 * 3.
	 */
	public static final int MODE_CLEAR = 0x0;

	public static final int MODE_VISIBLE = 0x1;

	public static final int MODE_CLOSEABLE = 0x2;

	public static final int MODE_SIMPLE = 0x4;

	private String text;

	/**
	 * Set only in onDraw when null, so it keeps the first canvas's size for the life of this
	 * object.
	 */
	private Rect bar;

	private int color;

	private int mode;

	private final Matrix mScratchMatrix;

	public static final int SIMPLE_SHADOW = 4;
	private static final int SIMPLE_OFFSET_Y = 70;

	private final Paint paint;

	private final GameActivity mGameActivity;

	public NotificationBar(GameActivity gameActivity)
	{
		mScratchMatrix = new Matrix();
		mGameActivity = gameActivity;
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setTextAlign(Paint.Align.CENTER);
	}

	/**
	 * Returns true to consume the touch. A closeable notification is cleared on touch. A simple
	 * one then returns false so the touch still reaches the layout, so mode 7 clears and returns
	 * false.
	 */
	public boolean onTouchEvent(MotionEvent event)
	{
		if ((mode & MODE_VISIBLE) != 0) {
			if ((mode & MODE_CLOSEABLE) != 0) {
				final boolean simple = (mode & MODE_SIMPLE) != 0;
				mode = MODE_CLEAR;
				return !simple;
			}
			return true;
		}
		return false;
	}

	public void onDraw(Canvas canvas)
	{
		if ((mode & MODE_VISIBLE) != 0) {
			// Draw the bar over the layout
			if (bar == null) {
				// Centers the bar vertically. With a 480-pixel canvas and a 48-pixel bar, it spans
				// 216 to 264.
				final int center = (canvas.getHeight() - DipActivity.dip(BAR_HEIGHT)) / 2;
				bar = new Rect(0, center, canvas.getWidth(), DipActivity.dip(BAR_HEIGHT) + center);
			}

			final boolean landscape = mGameActivity.isLandscapeMode();

			if (!landscape) {
				// Portrait: rotate the bar around its center
				canvas.save();
				canvas.rotate(-90, bar.centerX(), bar.centerY());
			}

			if ((mode & MODE_SIMPLE) > 0) {
				drawSimple(canvas, landscape);
			} else {
				drawFull(canvas, landscape);
			}

			if (!landscape) {
				canvas.restore();
			}
		}
	}

	private void drawSimple(Canvas canvas, boolean landscape)
	{
		// Draw only the text
		paint.setTextSize(DipActivity.dip(TEXT_SIZE - 6));
		paint.setColor(0xff000000);
		// The SOLID blur spreads a black halo around the glyphs, and the white text is drawn over
		// it.
		paint.setMaskFilter(new BlurMaskFilter(SIMPLE_SHADOW, BlurMaskFilter.Blur.SOLID));

		// The baseline sits dip(70) above the bottom edge in the drawing frame. In portrait the
		// frame is rotated, so width - (width - height)/2 is used; a width of 800 and height of
		// 480 give 640.
		final int y = (landscape ? canvas.getHeight() : canvas.getWidth() - (canvas.getWidth() - canvas.getHeight()) / 2) - DipActivity.dip(SIMPLE_OFFSET_Y);

		// Draw the shadow
		canvas.drawText(text, bar.width()/2, y, paint);

		// Draw text
		paint.setMaskFilter(null);
		paint.setColor(TEXT_COLOR);

		canvas.drawText(text, bar.width()/2, y, paint);
	}

	private void drawFull(Canvas canvas, boolean landscape)
	{
		paint.setTextSize(DipActivity.dip(TEXT_SIZE));

		paint.setColor(0xbb000000);
		// Dims the whole canvas with translucent black before the bar is drawn.
		canvas.drawPaint(paint);

		paint.setColor(color);
		// The OUTER blur draws only outside the rectangle, giving a glow in the notification color
		// around the bar.
		paint.setMaskFilter(new BlurMaskFilter(GLOW_AMOUNT, BlurMaskFilter.Blur.OUTER));
		canvas.drawRect(bar, paint);

		// Draw transparent background
		paint.setMaskFilter(null);
		paint.setColor(BAR_COLOR);
		canvas.drawRect(bar, paint);

		// Draw text
		paint.setColor(TEXT_COLOR);

		// Baseline at bar.top + dip(32) - dip(20)/2, which is bar.top + 22 when dip is 1:1.
		canvas.drawText(text, bar.width()/2, bar.top + DipActivity.dip(BAR_HEIGHT) - DipActivity.dip(TEXT_SIZE)/2, paint);
	}

	public void clearNotification()
	{
		mode = MODE_CLEAR;
	}

	/**
	 * Replaces any current notification at once; the existing bar rectangle is reused.
	 */
	public void showNotification(String textToShow, int colorToShow, int modeToShow)
	{
		color = colorToShow;
		text = textToShow;
		mode = modeToShow;
	}

	public void orientationChanged() {
	}
}

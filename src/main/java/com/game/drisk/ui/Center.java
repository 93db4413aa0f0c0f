/*
 * Draws one territory's marker, a player shape with its troop count, into a small off-screen
 * bitmap and then draws that bitmap onto the map canvas through a matrix. onDraw skips territories
 * the layout reports as not visible. It re-renders the bitmap only when a forced redraw is
 * pending, the territory's state string changes or the highlight flag changes. transform() places
 * the bitmap and records its screen center, so it must run before onDraw and before
 * getDrawCenterX/Y give useful values. After destroy() the bitmap is recycled and the instance
 * must not be drawn again.
 */
package com.game.drisk.ui;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.view.GestureDetector;

import com.game.drisk.SettingsManager;
import com.game.drisk.app.GameActivity;
import com.game.drisk.maps.Territory;
import com.game.drisk.ui2.GameLayout2;

public class Center {
	private String tState = "";
	private boolean lastHighlighted = false;
	private Rect textBounds = new Rect();
	private Path pathScratch = new Path();
	private float[] locationScratch = new float[2];
	private boolean forceRedraw = false;
	
	public final static int SHADOW_DROP_ON = 2;
	public final static int SHADOW_DROP = 1;
	
	public static final int RADIUS = 11;
	/**
	 * TOTAL_RADIUS is (int)(11 * 1.75) = 19, so TOTAL_SIZE is 38; the cache bitmap side is this
	 * value passed through GameActivity.scale.
	 */
	public static final int TOTAL_RADIUS = (int) (RADIUS * 1.75f);
	public static final int TOTAL_SIZE = TOTAL_RADIUS * 2;
	public final static int FONT_SIZE = 9;
	/**
	 * (int)(9 * 1.4) truncates 12.6 to 12, which makes SCALE_RADIUS 11 + (12 - 9) = 14.
	 */
	public final static int SCALE_FONT_SIZE = (int) (FONT_SIZE * 1.4f);
	public final static int SCALE_RADIUS = RADIUS + (SCALE_FONT_SIZE - FONT_SIZE);
	public final static int FONT_SIZE_SMALL = 8;
	/**
	 * Shared by all instances and filled in by the first constructor; zero means the heights have
	 * not been measured yet, and they are measured at the unscaled font sizes.
	 */
	public static int TEXT_HEIGHT;
	public static int TEXT_HEIGHT_SCALE;
	private final static int ACTIVE_GLOW = 4;
	private final static int COLOR_SHADOW = 0x88000000;
	
	/**
	 * Shared glow filters: SOLID keeps the shape opaque and adds a blurred halo outside it, while
	 * INNER blurs only inside its edge.
	 */
	private static BlurMaskFilter OUTER_GLOW = new BlurMaskFilter(ACTIVE_GLOW,
			BlurMaskFilter.Blur.SOLID);
	private static BlurMaskFilter INNER_GLOW = new BlurMaskFilter(
			ACTIVE_GLOW - 1, BlurMaskFilter.Blur.INNER);

	private Territory territory;
	private AreaPath areaPath;
	private Matrix transform;
	private Bitmap cache;
	private Canvas cacheCanvas;
	private Paint paint;
	private GameActivity gameActivity;
	private GameLayout2 gameLayout2;
	private GestureDetector gd;

	public Center(GameActivity activity, GameLayout2 parent, Territory t,
			AreaPath p) {
		gameActivity = activity;
		gameLayout2 = parent;
		territory = t;
		areaPath = p;
		transform = new Matrix();
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setTextAlign(Paint.Align.CENTER);
		if (TEXT_HEIGHT == 0)
			calculateTextHeight(paint);
		try {
			cache = Bitmap.createBitmap(GameActivity.scale(Center.TOTAL_SIZE),
					GameActivity.scale(Center.TOTAL_SIZE),
					Bitmap.Config.ARGB_8888);
			// Sets the bitmap density to the display density in dots per inch, which is the
			// density factor times 160.
			cache.setDensity((int) (GameActivity.getDensity() * 160));
			cacheCanvas = new Canvas(cache);
		}
		catch(OutOfMemoryError e) {
			// Rethrows the allocation failure as a RuntimeException whose message carries the
			// scale and the requested bitmap width.
			throw new RuntimeException("center memory exception: scale = " + GameActivity.SCALE + ", bitmap width = " + GameActivity.scale(Center.TOTAL_SIZE));
		}
	}
	
	private static void calculateTextHeight(Paint paint) {
		Rect bounds = new Rect();
		paint.setTextSize(FONT_SIZE);
		paint.getTextBounds("1", 0, 1, bounds);
		TEXT_HEIGHT = bounds.height();

		paint.setTextSize(SCALE_FONT_SIZE);
		paint.getTextBounds("1", 0, 1, bounds);
		TEXT_HEIGHT_SCALE = bounds.height();
	}
	
	public int getRadius() {
		// This is half of the scaled bitmap width, not RADIUS, so it grows with
		// GameActivity.scale.
		return cache.getWidth() / 2;
	}
	
	public Territory getTerritory() {
		return territory;
	}

	public AreaPath getAreaPath() { return areaPath; }
	
	public Point getCenter() {
		return territory.getCenter();
	}
	
	public int getDrawCenterX() {
		// Holds the bitmap center as last mapped by transform(); it stays 0 until transform() has
		// run.
		return (int) locationScratch[0];
	}
	
	public int getDrawCenterY() {
		return (int) locationScratch[1];
	}
	
	public void markRedraw() {
		forceRedraw = true;
	}
	
	/**
	 * This call has side effects: it consumes forceRedraw and stores the current state, so a
	 * second call with no change in between returns false. A forced call leaves the stored
	 * snapshot untouched, so the next call may still report a change.
	 */
	private boolean isChanged() {
		boolean changed;
		if (forceRedraw) {
			changed = true;
			forceRedraw = false;
		}
		else {
			String newTState = territory.tState();
			boolean isHighlighted = areaPath.isHighlighted();
			changed = !tState.equals(newTState) || lastHighlighted != isHighlighted;
			tState = newTState;
			lastHighlighted = isHighlighted;
		}
		return changed;
	}
	
	public void onDraw(Canvas canvas) {
		if (gameLayout2.isTerritoryVisible(territory)) {
	        if (isChanged()) {
	        	// The shape type comes from settings; a value of -1 makes drawShape use the
	        	// owner's shape index instead.
	        	redraw(SettingsManager.playerIcons());
	        }
			canvas.drawBitmap(cache, transform, paint);
		}
	}
	
	/**
	 * Layers are painted in order: shadow, background fill, inner fill, then the troop text.
	 * Highlighting passes the size argument 2 to the shadow and fill and 3 to the inner shape,
	 * instead of 0 and 1.
	 */
	public void redraw(final int shapeType) {
		// player specific appearance
		cacheCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
		paint.setStyle(Paint.Style.FILL);
		
		// shadow
		paint.setColor(COLOR_SHADOW);
		drawShape(cacheCanvas, paint, shapeType, areaPath.isHighlighted() ? SHADOW_DROP_ON : 0, true);

		// fill
		paint.setColor(gameLayout2.getMapDrawable().getCenterBackgroundColor(territory));
		if (areaPath.isHighlighted()) {
			// apply a blur for highlighted state
			paint.setMaskFilter(OUTER_GLOW);
		}
		drawShape(cacheCanvas, paint, shapeType, areaPath.isHighlighted() ? SHADOW_DROP_ON : 0, false);

		int innerColor = gameLayout2.getMapDrawable().getCenterInnerColor(territory);
		int textColor = gameLayout2.getMapDrawable().getCenterTextColor(territory);

		// fill inner
		paint.setColor(territory.isCapital(true) ? textColor : innerColor);
		if (areaPath.isHighlighted()) {
			// apply a blur for inner highlighted state
			paint.setMaskFilter(INNER_GLOW);
		}
		drawShape(cacheCanvas, paint, shapeType, areaPath.isHighlighted() ? (SHADOW_DROP_ON + 1) : SHADOW_DROP, false);
		// The mask filter is cleared so the blur does not carry over to the text or to the next
		// redraw.
		paint.setMaskFilter(null);
		
		// draw the text
		int troops = territory.getTroops(true);
		int troopsIn = territory.getTroopsIn();
		paint.setColor(territory.isCapital(true) ? innerColor : textColor);
		// The enlarged font is used only when the territory is highlighted and has no incoming
		// troops, because the two-line layout uses the normal size.
		paint.setTextSize(areaPath.isHighlighted() && troopsIn == 0 ? GameActivity.scale(SCALE_FONT_SIZE) : GameActivity.scale(FONT_SIZE));
		String troopStr = Integer.toString(troops + troopsIn);
		
		// With incoming troops, the sum is drawn with its baseline scale(1) above the middle and
		// "(n)" is drawn one small text size lower. For example, 5 troops with 3 incoming shows
		// "8" over "(3)".
		if (troopsIn != 0) {
			float base = GameActivity.scale(1);
			cacheCanvas.drawText(troopStr, cache.getWidth() / 2, cache.getHeight() / 2 - base, paint);
			// draw the troops moving in
			paint.setTextSize(GameActivity.scale(FONT_SIZE_SMALL));
			cacheCanvas.drawText("(" + Integer.toString(troopsIn) + ")", cache.getWidth() / 2, cache.getHeight() / 2 + paint.getTextSize() - base, paint);
		}
		else {
			paint.getTextBounds(troopStr, 0, troopStr.length(), textBounds);
			// Placing the baseline at (height + glyph height) / 2 centers the glyph bounds
			// vertically in the bitmap.
			cacheCanvas.drawText(troopStr, cache.getWidth() / 2, (cache.getHeight() + textBounds.height()) / 2, paint);
		}
	}
	
	private void drawShape(Canvas canvas, Paint p, int type, int size, boolean drawShadow) {
		Path path = PlayerShape.getShape(type == -1 ? territory.getOwner(true).getShapeIndex() : type, size);
		// The shape path is shifted by half the bitmap size so that it sits at the bitmap's
		// center.
		path.offset(cache.getWidth() / 2, cache.getHeight() / 2);
		if (drawShadow) {
			// The shadow sits 1 scaled pixel down and right when size is 0, and 2 scaled pixels
			// otherwise.
			int d = size == 0 ? 1 : 2; 
			path.offset(GameActivity.scale(d), GameActivity.scale(d));
		}
		canvas.drawPath(path, p);
	}
	
	public void destroy() {
		gameLayout2 = null;
		territory = null;
		gd = null;
		cache.recycle();
		cache = null;
	}

	// ------------------------------------------------------------------
	// utility
	// ------------------------------------------------------------------

	public static PointF[] circleVertices(Point center, int length, float radius) {
		// Returns length points spaced evenly on a circle, starting at angle PI/2 and stepping by
		// 2PI/length. For center (0,0), length 4 and radius 10 this gives about (0,10), (-10,0),
		// (0,-10), (10,0).
		PointF[] vertices = new PointF[length];
		double startVal = Math.PI / 2;
		double theta = 2 * Math.PI / length;
		double tval = 0;
		for (int i = 0; i < length; i++) {
			vertices[i] = new PointF(center.x + (float) (radius * Math.cos(tval + startVal)), center.y
					+ (float) (radius * Math.sin(tval + startVal)));
			tval += theta;
		}
		return vertices;
	}

	public void transform(final float scale, final int scrollX, final int scrollY) {
		// transform so that (0, 0) will be the center of the drawable
		transform.setTranslate(cache.getWidth() / -2, cache.getHeight() / -2);
		if (!gameActivity.isLandscapeMode())
			transform.postRotate(-90.0f);
		transform.postTranslate((territory.getCenter().x + scrollX) * scale, (territory.getCenter().y + scrollY) * scale);
		// Mapping the bitmap center through the finished matrix gives the marker's screen
		// position, which getDrawCenterX and getDrawCenterY read.
		locationScratch[0] = cache.getWidth() / 2;
		locationScratch[1] = cache.getHeight() / 2;
		transform.mapPoints(locationScratch);
	}
	
	@Override
	public String toString() {
		return "Center[" + "] : " + territory.toString();
	}
}

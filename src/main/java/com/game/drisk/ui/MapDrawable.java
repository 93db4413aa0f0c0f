package com.game.drisk.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;

import com.game.drisk.Player;
import com.game.drisk.R;
import com.game.drisk.SettingsManager;
import com.game.drisk.app.DipActivity;
import com.game.drisk.maps.Area;
import com.game.drisk.maps.Continent;
import com.game.drisk.maps.Line;
import com.game.drisk.maps.Link;
import com.game.drisk.maps.Map;
import com.game.drisk.maps.Territory;
import com.game.drisk.ui2.GameLayout2;

import java.util.ArrayList;

/**
 * Displays the map to the user.
 */
public abstract class MapDrawable {
	
	private static final boolean TRACE = false;
	
	private static final int CONTINENT_BONUS_SIZE = 32;
	private static final int CONTINENT_BONUS_COLOR = 0xFFFFFFFF;
	private static final int CONTINENT_BONUS_COLOR_GLOW = 0xFF000000;
	private static final int CONTINENT_BONUS_GLOW = 2;
	
	private static final int CONTINENT_NAME_SIZE = 16;
	
	private static final int LINK_WRAP_BUFFER = 100;
	
	private static final int MOUNTAIN_SPACING = 10; // Dip
	private static final int MOUNTAIN_ALPHA = 224;
	private final Bitmap[] mountains;
	
	private Map map;
	private AreaPath[] areaPaths;
	private Territory[] territories;
	private Bitmap background;
	private Matrix scratchMatrix = new Matrix();
	private Paint paint = new Paint();
	private Paint continentBonusPaint = new Paint();
	private boolean backgroundLoaded = false;
	private Matrix zoomPan = new Matrix();
	private Center[] centers;
	public ViewMode viewMode;
	/** Used to draw and keep track of territories and links */
	protected final GameLayout2 gameLayout2;
	
	public MapDrawable(GameLayout2 gameLayout2) {
		this.gameLayout2 = gameLayout2;
		continentBonusPaint.setAntiAlias(true);
		continentBonusPaint.setTextAlign(Paint.Align.CENTER);
		viewMode = gameLayout2.getViewMode();
		mountains = new Bitmap[3];
		mountains[0] = BitmapFactory.decodeResource(gameLayout2.getContext().getResources(), R.drawable.mountain_0);
		mountains[1] = BitmapFactory.decodeResource(gameLayout2.getContext().getResources(), R.drawable.mountain_1);
		mountains[2] = BitmapFactory.decodeResource(gameLayout2.getContext().getResources(), R.drawable.mountain_3);
	}
	
	/**
	 * Set the map to display
	 * @param map
	 */
	public void setMap(Map map) {
		this.map = map;
	}
	
	/**
	 * Get the map being displayed
	 * @return map being displayed
	 */
	public Map getMap() {
		return map;
	}
	
	/**
	 * Get the Bitmap that was loaded in.
	 * @return the Bitmap that was loaded in
	 */
	protected Bitmap getBackground() {
		return background;
	}
	
	/**
	 * Set the AreaPaths that will be used to draw the map
	 * @param areaPaths AreaPaths used to draw the map
	 */
	public void setShapes(AreaPath[] areaPaths) {
		this.areaPaths = areaPaths;
	}
	
	/**
	 * Get the AreaPaths that are being used to draw the map
	 * @return the AreaPaths that are being used to draw the map
	 */
	public AreaPath[] getShapes() {
		return areaPaths;
	}
	
	/**
	 * Get the AreaPaths of just one territory
	 * @param territory
	 * @return the AreaPaths belonging to territory
	 */
	public AreaPath[] getTerritoryPaths(Territory territory) {
		// Requires createShapes or setShapes first. Owners are compared with equals.
		ArrayList<AreaPath> shapes = new ArrayList<AreaPath>();
		for (AreaPath areaPath : areaPaths) {
			if (areaPath.getOwner().equals(territory))
				shapes.add(areaPath);
		}
		return shapes.toArray(new AreaPath[shapes.size()]);
	}
	
	/**
	 * Create area paths from the current map
	 */
	public void createShapes() {
    	// Assumes getCountAreas() equals the total number of areas over all territories. Otherwise
    	// the fill overruns the array or leaves null entries that the loops below dereference.
    	// Paths are stored in territory order, then area order.
    	areaPaths = new AreaPath[map.getCountAreas()];
    	territories = map.getTerritories();
    	int c = 0;
    	for (int i = 0; i < territories.length; i++) {
    		Area[] areas = territories[i].getAreas();
    		for (int j = 0; j < areas.length; j++) {
    			areaPaths[c++] = new AreaPath(areas[j], territories[i]);
    		}
    	}
	}
	
	/**
	 * Must run after createShapes. Center i uses the first area path whose territory index is i,
	 * or null if there is none.
	 */
	public void initCenters() {
		Territory[] territories = map.getTerritories();
		centers = new Center[territories.length];
		for (int i = 0; i < territories.length; i++) {
			centers[i] = new Center(gameLayout2.getGameActivity(), gameLayout2, territories[i], getAreaPath(i));
		}
	}
	
	public void invalidateCenters() {
		SettingsManager.playerIcons();
		for (int i = 0; i < centers.length; i++) {
			centers[i].markRedraw();
		}
	}
	
	public void invalidateCenter(int i) {
		centers[i].markRedraw();
	}
	
	/**
	 * Draw the map onto the canvas supplied
	 * @param canvas
	 */
	public void drawMap(Canvas canvas) {
		if (map != null) {
			// The flag is set before the attempt so that an OutOfMemoryError is not retried on
			// every frame. The background then stays null and layer 0 is skipped. The bitmap is
			// sized to the first canvas and is stretched onto later canvases.
			if (!backgroundLoaded) {
				backgroundLoaded = true;
				try {
					background = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
					initBackground(background);
				} catch (OutOfMemoryError e) {
					// Failed to load background
					background = null;
				}
			}
			
			// drawMountain changes the alpha of this shared paint, so the reset keeps that alpha
			// out of the next frame's background and layers.
			paint.reset();
			paint.setAntiAlias(true);
			
			if (viewMode.draw(0) && background != null) {
				canvas.drawBitmap(background, 
						new Rect(0, 0, background.getWidth(), background.getHeight()),
						new Rect(0, 0, canvas.getWidth(), canvas.getHeight()),
						paint);
			}
			
			// Layers are painted in this order, each over the previous ones: continent fills,
			// bottom links, territories, continent borders, top links, mountains, bonuses,
			// centers.
			if (viewMode.draw(1))
				drawContinents(canvas, paint, areaPaths);
			
			Link[] links = map.getLinks();
			if (viewMode.draw(2))
				drawBottomLinks(canvas, paint, gameLayout2, links);
			
			if (viewMode.draw(3))
				drawTerritories(canvas, paint, areaPaths);
			
			if (viewMode.draw(1))
				drawContinentBorderLines(canvas, paint, map.getContinentPath());
			
			// Top links also need layer 2, so turning off layer 2 hides both link passes.
			if (viewMode.draw(4) && viewMode.draw(2))
				drawTopLinks(canvas, paint, gameLayout2, links);
			
			if (viewMode.draw(6)) {
				Line[] mountainLines = map.getMountainLines();
				for (int i = 0; i < mountainLines.length; i++) {
					drawMountainLine(canvas, mountainLines[i]);
				}
			}
			
			// Continent bonuses are shown only in mode 1.
			if (viewMode.getMode() == 1)
				drawContinentBonuses(canvas);
			
			if (viewMode.getView(4) == 0)
				drawCenters(canvas, centers);
		}
	}
	
	private void drawCenters(Canvas canvas, Center[] centers) {
		for (Center center : centers) {
			center.onDraw(canvas);
		}
	}
	
	private void drawMountainLine(Canvas c, Line line) {
		float angle = angle(line.getStart(), line.getFinish());
		PointF finish = new PointF(line.getFinish());
		PointF draw = new PointF(line.getStart());
		float distance = distance(draw, finish);
		int count = 0;
		int moveDist = DipActivity.dip(MOUNTAIN_SPACING);
		// Stamps a mountain every moveDist pixels, then one more at the finish so the end is
		// always marked. With distance 25 and spacing 10, mountains go at 0, 10, 20 and at the
		// finish, which is only 5 away. A zero-length line draws only the finish.
		for (float i = 0.0f; i < distance; i += moveDist) {
			drawMountain(c, draw, count++);
			// Steps moveDist pixels along the heading from angle(). This reduces to (moveDist·sin
			// a, −moveDist·cos a), so a heading of 0 moves straight up the screen.
			draw.offset(moveDist * -1.0f * (float)Math.sin(angle * -1.0f),
					-1.0f * moveDist * (float)Math.cos(angle * -1.0f));
		}
		drawMountain(c, finish, count++);
	}
	
	private void drawMountain(Canvas c, PointF p, int index) {
		// Cycles through the three mountain bitmaps. The bitmap is centred on the transformed
		// point.
		index %= 3;
		paint.setAlpha(MOUNTAIN_ALPHA);
		p = gameLayout2.transform(p);
		c.drawBitmap(mountains[index], p.x - mountains[index].getWidth() / 2, p.y - mountains[index].getHeight() / 2, paint);
	}

	/**
	 * Draw the continent bonuses onto the canvas
	 * @param canvas
	 */
	private void drawContinentBonuses(Canvas canvas) {
		Continent[] continents = map.getContinents();
		Point center = new Point();
		canvas.save();
		canvas.getMatrix(scratchMatrix);
		for (int i = 0; i < continents.length; i++) {
			continents[i].loadCenter(center);
			center = gameLayout2.transform(center);
			scratchMatrix.reset();
			if (!gameLayout2.getGameActivity().isLandscapeMode()) {
				scratchMatrix.setRotate(-90);
			}
			scratchMatrix.postTranslate(center.x, center.y);
			// setMatrix replaces the canvas matrix rather than combining with it. Each label is
			// therefore placed purely by the rotation and the translate to the continent centre.
			// save/restore puts the previous matrix back afterwards.
			canvas.setMatrix(scratchMatrix);
			
			continentBonusPaint.setTextSize(DipActivity.dip(CONTINENT_BONUS_SIZE));
			// The black blurred pass is drawn first and the white text over it, giving the label a
			// dark outline.
			continentBonusPaint.setColor(CONTINENT_BONUS_COLOR_GLOW);
			continentBonusPaint.setMaskFilter(new BlurMaskFilter(DipActivity.dip(CONTINENT_BONUS_GLOW), BlurMaskFilter.Blur.SOLID));
			canvas.drawText(
					Integer.toString(continents[i].getBonus()),
					0, 0, continentBonusPaint);
			
			continentBonusPaint.setColor(CONTINENT_BONUS_COLOR);
			continentBonusPaint.setMaskFilter(null);
			canvas.drawText(
					Integer.toString(continents[i].getBonus()),
					0, 0, continentBonusPaint);
			
			// Places the name below the bonus by half of each text size. With a dip scale of 1
			// that is 16 + 8 = 24 pixels.
			int offset = DipActivity.dip(CONTINENT_BONUS_SIZE) / 2 + DipActivity.dip(CONTINENT_NAME_SIZE) / 2;
			continentBonusPaint.setTextSize(DipActivity.dip(CONTINENT_NAME_SIZE));
			continentBonusPaint.setColor(CONTINENT_BONUS_COLOR_GLOW);
			continentBonusPaint.setMaskFilter(new BlurMaskFilter(DipActivity.dip(CONTINENT_BONUS_GLOW), BlurMaskFilter.Blur.SOLID));
			canvas.drawText(continents[i].getName(), 0, offset, continentBonusPaint);
			
			continentBonusPaint.setColor(CONTINENT_BONUS_COLOR);
			continentBonusPaint.setMaskFilter(null);
			canvas.drawText(continents[i].getName(), 0, offset, continentBonusPaint);
		}
		canvas.restore();
	}
	
	/**
	 * Returns a color to fill the continent with.
	 * @param areaPath the territory to get it's color from
	 * @param viewMode the mode of the view
	 * @return a color to fill the continent with
	 */
	protected int continentColor(AreaPath areaPath, ViewMode viewMode) {
		if (viewMode.getMode() == 1)
			return getColor(areaPath.getOwner(), false, false);
		else {
			// Outside mode 1, a continent is filled in the owner's colour only when it is totally
			// controlled and visible. Otherwise it uses the subclass default.
			if (areaPath.getOwner().getContinent().totalControl(true) && gameLayout2.isContinentVisible(areaPath.getOwner().getContinent()))
				return getColor(areaPath.getOwner(), false, false);
			else
				return continentDefaultColor();
		}
	}
	
	/** 
	 * Default continent fill color
	 * @return color used when this map is not fully conquered nor in the Continent view mode 
	 * */
	protected abstract int continentDefaultColor();
	
	/** 
	 * Draw continent fills
	 * @param canvas
	 * @param paint
	 * @param areaPaths all the AreaPaths of the current map
	 * */
	protected abstract void drawContinents(Canvas canvas, Paint paint, AreaPath[] areaPaths);

	/**
	 * Draw bottom link lines
	 * @param canvas
	 * @param paint
	 * @param links the Links of the current map
	 * */
	protected abstract void drawBottomLinks(Canvas canvas, Paint paint, GameLayout2 gameLayout2, Link[] links);

	/**
	 * Draw continent border lines
	 * @param canvas
	 * @param paint
	 * @param continent
	 * */
	protected abstract void drawContinentBorderLines(Canvas canvas, Paint paint, Path continent);

	/**
	 * Draw territories
	 * @param canvas
	 * @param paint
	 * @param areaPaths all the AreaPaths of the current map
	 * */
	protected abstract void drawTerritories(Canvas canvas, Paint paint, AreaPath[] areaPaths);

	/**
	 * Draw top link lines
	 * @param canvas
	 * @param paint
	 * @param links the Links of the current map
	 * */
	protected abstract void drawTopLinks(Canvas canvas, Paint paint, GameLayout2 gameLayout2, Link[] links);

	/**
	 * Draw an AreaPath
	 * @param areaPath
	 * @param canvas
	 * */
	protected abstract void drawArea(Canvas canvas, Paint paint, AreaPath areaPath);

	protected abstract void drawLink(Canvas canvas, Paint paint, GameLayout2 gameLayout2, Point p1, Point p2, Point control, int trueColor1, int trueColor2, boolean top);

	/** 
	 * Draw background on the given Bitmap
	 * @param background Bitmap to draw the background on
	 * */
	public abstract void initBackground(Bitmap background);

	/**
	 * Get a color that's either the true color of the player's color, or that
	 * player's secondary color depending on the ViewMode
	 * @param territory the player to get the color from
	 * @param color2 whether or not a secondary color is requested
	 * @param trueColor whether or not a true color is being requested
	 * @return an appropriate color based on view mode
	 */
	protected int getColor(Territory territory, boolean color2, boolean trueColor) {
		// In mode 1 every territory takes its continent's colour. A territory that is not visible
		// takes entry 6 of the palettes.
		if (viewMode.getMode() == 1)
			return getContinentColor(territory.getContinent(), color2);
		else if (!gameLayout2.isTerritoryVisible(territory))
			return color2 ? Player.COLORS2[6] : Player.COLORS[6];
		else {
			if (trueColor)
				return color2 ? territory.getTrueColor2() : territory.getTrueColor();
			else
				return color2 ? territory.getColor2() : territory.getColor();
		}
	}

	/**
	 * Get a color that's the specified Continent's color
	 * @param continent
	 * @param color2 whether to get the primary or secondary color
	 * @return the color of the specified continent
	 */
	protected int getContinentColor(Continent continent, boolean color2) {
		// The continent index wraps around the palette. With 8 colours, continent 9 would use
		// entry 1.
		int index = map.getContinentIndex(continent) % Player.COLORS.length;
		return (color2) ? Player.COLORS2[index] : Player.COLORS[index];
	}

	/**
	 * Some checks before drawing a link
	 * @param link
	 * @param top whether this is a top or bottom line being drawn
	 */
	protected void drawLinkHandler(Link link, boolean top, Canvas canvas) {
		// Only links without a control point are split across an edge. X wrapping is checked
		// first, so a link that wraps both ways is split horizontally only.
		if (!link.hasControl()) {
			if (link.wrappedX(canvas.getWidth())) {
				wrapLinksX(link, top, canvas);
				return;
			} else if (link.wrappedY(canvas.getHeight())) {
				wrapLinksY(link, top, canvas);
				return;
			}
		}
		drawLink(canvas, paint, gameLayout2, link.getT1().getCenter(), link.getT2().getCenter(), link.getControl(), getColor(link.getT1(), false, true), getColor(link.getT2(), false, true), top);
	}

	/**
	 * If the link endpoints are on the left and right sides of the screen,
	 * draw the link split and wrapped
	 * @param link
	 * @param top
	 * @param canvas
	 */
	private void wrapLinksX(Link link, boolean top, Canvas canvas) {
		Point t1 = link.getT1().getCenter();
		Point t2 = link.getT2().getCenter();
		Point p1 = null;
		Point p2 = null;

		// Each stub leaves its own endpoint toward the nearer edge and ends LINK_WRAP_BUFFER
		// pixels beyond it, at the height of the other endpoint. This way the two halves line up
		// across the wrap. The colours are swapped for the second stub so each one starts in its
		// own territory's colour.
		if (t1.x < t2.x) {
			p1 = new Point(-LINK_WRAP_BUFFER, t2.y);
			p2 = new Point(canvas.getWidth() + LINK_WRAP_BUFFER, t1.y);
		} else {
			p1 = new Point(canvas.getWidth() + LINK_WRAP_BUFFER, t2.y);
			p2 = new Point(-LINK_WRAP_BUFFER, t1.y);
		}

		drawLink(canvas, paint, gameLayout2, t1, p1, null, getColor(link.getT1(), false, true), getColor(link.getT2(), false, true), top);
		drawLink(canvas, paint, gameLayout2, t2, p2, null, getColor(link.getT2(), false, true), getColor(link.getT1(), false, true), top);
	}

	/**
	 * If the link endpoints are on the top and bottom sides of the screen,
	 * draw the link split and wrapped
	 * @param link
	 * @param top
	 * @param canvas
	 */
	private void wrapLinksY(Link link, boolean top, Canvas canvas) {
		Point t1 = link.getT1().getCenter();
		Point t2 = link.getT2().getCenter();
		Point p1 = null;
		Point p2 = null;

		// Same as wrapLinksX with the axes exchanged: each stub ends past the top or bottom edge,
		// at the x of the other endpoint.
		if (t1.y < t2.y) {
			p1 = new Point(t2.x, -LINK_WRAP_BUFFER);
			p2 = new Point(t1.x, canvas.getHeight() + LINK_WRAP_BUFFER);
		} else {
			p1 = new Point(t2.x, canvas.getHeight() + LINK_WRAP_BUFFER);
			p2 = new Point(t1.x, -LINK_WRAP_BUFFER);
		}

		drawLink(canvas, paint, gameLayout2, t1, p1, null, getColor(link.getT1(), false, true), getColor(link.getT2(), false, true), top);
		drawLink(canvas, paint, gameLayout2, t2, p2, null, getColor(link.getT2(), false, true), getColor(link.getT1(), false, true), top);
	}

	public boolean isHighlighted(int index) {
		return getAreaPath(index).isHighlighted();
	}

	public void clearHighlighted() {
		for (int i = 0; i < areaPaths.length; i++) {
			areaPaths[i].setHighlighted(false);
			areaPaths[i].setReplayHighlighted(false);
		}
	}

	/**
	 * Returns the first path whose territory index matches, or null if none does.
	 */
	public AreaPath getAreaPath(int index) {
		AreaPath areaPath = null;
		for (int i = 0; i < areaPaths.length; i++) {
			if (areaPaths[i].getArea().getTerritory().index == index) {
				areaPath = areaPaths[i];
				break;
			}
		}
		return areaPath;
	}

	public void setAreaPathHighlighted(int index, boolean highlighted) {
		for (int i = 0; i < areaPaths.length; i++) {
			if (areaPaths[i].getArea().getTerritory().index == index) {
				areaPaths[i].setHighlighted(highlighted);
			}
		}
	}

	public void setAreaPathReplayHighlighted(int index, boolean highlighted) {
		for (int i = 0; i < areaPaths.length; i++) {
			if (areaPaths[i].getArea().getTerritory().index == index) {
				areaPaths[i].setReplayHighlighted(highlighted);
			}
		}
	}

	public void setLinkedTerritoriesHighlighted(int index, boolean highlighted) {
		setAreaPathHighlighted(map.getLink(index).getT1().index, highlighted);
		setAreaPathHighlighted(map.getLink(index).getT2().index, highlighted);
	}

	public void transform(float zoom, int panX, int panY) {
		// A point maps to (p + pan) · zoom. With zoom 2 and pan (10, 0), the point (5, 5) becomes
		// (30, 10).
		zoomPan.setTranslate(panX, panY);
		zoomPan.postScale(zoom, zoom);
		for (int i = 0; i < areaPaths.length; i++) {
			areaPaths[i].buildPath();
			areaPaths[i].transform(zoomPan);
		}
		for (Center center : centers) {
			center.transform(zoom, panX, panY);
		}
	}
	
	public Matrix getTransform() {
		return zoomPan;
	}
	
	/**
	 * Stores the caller's Matrix itself. A later transform() call overwrites its values in place.
	 */
	public void setTransform(Matrix transform) {
		zoomPan = transform;
	}

	public static float distance(int x1, int y1, int x2, int y2) {
		return (float) Math.sqrt(distanceSquared(x1, y1, x2, y2));
	}
	
	public static float distance(PointF p1, PointF p2) {
		// Coordinates are truncated to int before the distance is computed.
		return distance((int) p1.x, (int) p1.y, (int) p2.x, (int) p2.y);
	}
	
	private static int distanceSquared(int x1, int y1, int x2, int y2) {
		return (x1 - x2) * (x1 - x2) + (y2 - y1) * (y2 - y1);
	}
	
	public static float angle(Point p1, Point p2) {
		return angle(p1.x, p1.y, p2.x, p2.y);
	}
	
	/**
	 * Returns the direction from the first point to the second in radians, clockwise from straight
	 * up on screen, in [0, 2π). A point to the right gives π/2, below gives π, left gives 3π/2.
	 * Identical points fall into the y == 0 branch and give 3π/2.
	 */
	public static float angle(float touchX, float touchY, float x, float y) {
		// Offset of the second point relative to the first, with y pointing up
		x -= touchX;
		y = touchY - y;

		float angle;
		if (y == 0) {
			if (x > 0) {
				// P2 is on the right side
				angle = (float) Math.PI / 2;
			} else {
				// P2 is on the left side
				angle = 3 * (float) Math.PI / 2;
			}
		} else {
			angle = (float) Math.atan(x / y);
			if (y < 0) {
				// should be on the bottom half of the circle
				angle += Math.PI;
			}
			if (angle < 0) {
				// Shouldn't be negative
				angle += 2 * Math.PI;
			}
		}

		return angle;
	}

	public void orientationChanged() {
		// Do nothing
	}

	public void destroy() {
		map = null;
		territories = null;
		if (background != null) {
			background.recycle();
			background = null;
		}
		if (centers != null) {
			for (Center center : centers) {
				center.destroy();
			}
		}
	}

	/**
	 * Returns the first center, in territory order, whose circle contains the point, or null if
	 * none does.
	 */
	public Center getCenterAt(int x, int y) {
		for (Center center : centers) {
			if (DrawingUtil.circleHit(center.getDrawCenterX(), center.getDrawCenterY(), x, y, center.getRadius()))
				return center;
		}
		return null;
	}

	public Center getCenter(int index) {
		return centers[index];
	}

	protected boolean isHighlighted(AreaPath areaPath) {
		try {
			// A null current territory makes this throw, which is reported as not highlighted.
			return gameLayout2.getCurrentTerritory().getContinent() == areaPath.getOwner().getContinent(); 
		} catch (NullPointerException e) {
			// No current territory
			return false;
		}
	}

	protected int getCenterBackgroundColor(Territory territory) {
		return territory.getColor();
	}

	protected int getCenterInnerColor(Territory territory) {
		return 0xFF000000;
	}

	protected int getCenterTextColor(Territory territory) {
		return Color.WHITE;
	}
	
	public int getTargetColorLine() {
		return 0x66FFFFFF;
	}
	
	public int getTargetColorArrow() {
		return 0xAAFFFFFF;
	}
	
	public int getTargetColorRing() {
		return 0x88FFFFFF;
	}
}

/*
 * Renders a realistic map by overriding the drawing hooks of MapDrawable. The background is a
 * water image stretched over the whole bitmap. Each territory shows its part of a land image
 * through a shader aligned with the map transform, then gets a translucent owner tint and clipped
 * darker edges. Continents get a wide blue stroke with an inner stroke that is either the
 * continent color or a dashed dark line when contested or hidden. Links are drawn in a bottom pass
 * and a top pass. mDrawingBottomLink, set by each pass, tells drawLink which border color to use.
 */
package com.game.drisk.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Shader;

import com.game.drisk.R;
import com.game.drisk.app.DipActivity;
import com.game.drisk.maps.Link;
import com.game.drisk.maps.Territory;
import com.game.drisk.ui2.GameLayout2;

/** Draw a realistic map.
 */
public class MapDrawableReal extends MapDrawable
{
	/**
	 * Color behind the center marker of territories that are not capitals.
	 */
	private static final int CENTER_BACKGROUND_COLOR = 0x66000000;

	private static final int CENTER_TEXT_COLOR = 0xffffffff;

	/** Border around areas; ARGB. */
	private static final int AREA_HIGHLIGHT_BORDER_COLOR = 0xaaffffff;

	/** Line width for {@link #AREA_HIGHLIGHT_BORDER_COLOR}. */
	private static final float AREA_HIGHLIGHT_BORDER_WIDTH = 2.0f;

	/** Line width of the darker area edges. */
	private static final float AREA_BASIC_BORDER_WIDTH = 4.0f;

    private static final int CONTINENT_AREA_COLOR = 0xcc1a426a;

    private static final int CONTINENT_BORDER_COLOR = 0xaaffffff;

    private static final int CONTINENT_BORDER_WIDTH = 2;

    /**
     * The 8-dip base stroke is covered by a 4-dip control stroke, leaving 2 dip of
     * CONTINENT_AREA_COLOR visible on each side.
     */
    private static final int CONTINENT_AREA_STROKE = 8, CONTINENT_AREA_STROKE_CONTROL = 4;

    /**
     * Serves both as the dashed stroke for contested continents and as the highlight alpha in
     * getCenterBackgroundColor.
     */
    private static final int CONTINENT_CONTESTED_COLOR = 0x88000000;

    private static final int LINK_WIDTH = 2;

    private static final int LINK_BORDER_WIDTH = 2;

    /**
     * Border under each link: a faint dark one in the bottom pass, a light one in the top pass.
     */
    private static final int COLOR_LINK_BORDER_OFF = 0x44000000;

    private static final int COLOR_LINK_BORDER_ON = 0xaaffffff;

	/**
	 * Written at the start of drawBottomLinks and drawTopLinks; drawLink reads it, so it reflects
	 * whichever pass ran last.
	 */
	private boolean mDrawingBottomLink = true;

	private Matrix mLandMatrix = new Matrix();

    // background (land) bitmap image
    private Bitmap mLandBitmap;

    private AreaShader mLandShader;

    private DashPathEffect mContinentBorderDash;

	public MapDrawableReal(GameLayout2 gameLayout2)
	{
		super(gameLayout2);

		// Set up bitmap and shader
		mLandBitmap = BitmapFactory.decodeResource(gameLayout2.getContext().getResources(),
				gameLayout2.getGame().getMap().isLandscape() ? R.drawable.bg_land : R.drawable.bg_land_portrait);
		mLandShader = new AreaShader(mLandBitmap);

    	// Dashes are 6 dip drawn and 2 dip skipped, starting at phase 0. They are shared by
    	// contested continent strokes and continent border lines.
    	mContinentBorderDash = new DashPathEffect(new float[] {
    			DipActivity.dip(6),
    			DipActivity.dip(2)
    			}, 0);
	}

	@Override
    public void initBackground(Bitmap background)
    {
    	Canvas backc = new Canvas(background);

        // The water image is decoded on each call and stretched to the full canvas, ignoring
        // aspect ratio. It is then recycled.
        Bitmap waterbm = BitmapFactory.decodeResource(gameLayout2.getContext().getResources(), R.drawable.bg_water);
        backc.drawBitmap(waterbm,
        		new Rect(0, 0, waterbm.getWidth(), waterbm.getHeight()),
        		new Rect(0, 0, backc.getWidth(), backc.getHeight()),
        		null);
        waterbm.recycle();
	}

    @Override
    public void transform(float scale, int xd, int yd)
    {
    	super.transform(scale, xd, yd);
    	// Keeps the land texture moving with the territories when the map is scaled or scrolled.
    	mLandShader.setLocalMatrix(getTransform());
    }

	@Override
	protected void drawContinents(Canvas canvas, Paint paint, AreaPath[] continentPaths)
	{
		paint.setStyle(Paint.Style.STROKE);

		for (int ii=0; ii<continentPaths.length; ++ii) {
			paint.setStrokeWidth(DipActivity.dip(CONTINENT_AREA_STROKE));
			final int color = continentColor(continentPaths[ii], viewMode);

			paint.setColor(CONTINENT_AREA_COLOR);
			canvas.drawPath(continentPaths[ii], paint);

			paint.setStrokeWidth(DipActivity.dip(CONTINENT_AREA_STROKE_CONTROL));
			// A solid inner stroke needs a color that differs from the default and a visible
			// continent. Otherwise the dark dashed stroke marks the continent as contested or
			// hidden.
			if (color != CONTINENT_AREA_COLOR && gameLayout2.isContinentVisible(continentPaths[ii].getOwner().getContinent())) {
				paint.setColor(color);
			} else {
				paint.setColor(CONTINENT_CONTESTED_COLOR);
				paint.setPathEffect(mContinentBorderDash);
			}
			canvas.drawPath(continentPaths[ii], paint);
			// Cleared on each loop pass so that only contested strokes are dashed.
			paint.setPathEffect(null);
		}

		paint.setMaskFilter(null);
	}

	@Override
	protected void drawContinentBorderLines(Canvas canvas, Paint paint, Path borderPath) {
        paint.setPathEffect(mContinentBorderDash);
        paint.setColor(CONTINENT_BORDER_COLOR);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(DipActivity.dip(CONTINENT_BORDER_WIDTH));

        // draw border lines between normal and off-continents
        Path scaledPath = new Path();
        // Path.transform with a destination writes the screen-space copy into scaledPath and
        // leaves borderPath unchanged.
        borderPath.transform(super.getTransform(), scaledPath);
        canvas.drawPath(scaledPath, paint);

        // Removes the dash so later strokes drawn with the shared paint are solid.
        paint.setPathEffect(null);
	}

	@Override
	protected void drawTerritories(Canvas canvas, Paint paint, AreaPath[] territoryPaths)
	{
		// Draw the territories
		for (int i=0; i<territoryPaths.length; ++i) {
			drawArea(canvas, paint, territoryPaths[i]);
		}
	}

	@Override
	protected void drawBottomLinks(Canvas canvas, Paint paint, GameLayout2 gameLayout2, Link[] links)
	{
		mDrawingBottomLink = true;
    	// Draw the links below everything
		for (int i=0; i<links.length; ++i) {
			// A link goes to the bottom pass unless it is active, view mode draws flag 4, and both
			// end territories are visible. Links marked invisible are skipped except in view mode
			// 2.
			if (!(gameLayout2.isLinkActive(i)
					&& viewMode.draw(4)
					&& this.gameLayout2.isTerritoryVisible(links[i].getT1())
					&& this.gameLayout2.isTerritoryVisible(links[i].getT2())))
			{
				if (!links[i].isVisible() && viewMode.getMode() != 2) {
					continue;
				}
				drawLinkHandler(links[i], false, canvas);
			}
		}

		paint.setShader(null);
		paint.setStyle(Paint.Style.FILL);
	}

	@Override
	protected void drawTopLinks(Canvas canvas, Paint paint, GameLayout2 gameLayout2, Link[] links)
	{
		mDrawingBottomLink = false;
    	// Draw the links above everything
		for (int i=0; i<links.length; ++i) {
			if (gameLayout2.isLinkActive(i)
					&& this.gameLayout2.isTerritoryVisible(links[i].getT1())
					&& this.gameLayout2.isTerritoryVisible(links[i].getT2())) {
				drawLinkHandler(links[i], true, canvas);
			}
		}

		paint.setShader(null);
		paint.setStyle(Paint.Style.FILL);
	}

	@Override
	protected int continentDefaultColor() {
		return CONTINENT_AREA_COLOR;
	}

	@Override
	protected void drawArea(Canvas canvas, Paint paint, AreaPath areaPath)
	{
    	// Fill the area with the background, offset by the current position
		paint.setAlpha(255);
		paint.setShader(mLandShader);
		canvas.drawPath(areaPath, paint);
		paint.setShader(null);

    	// Fill the area with transparent player color
		final boolean highlighted = areaPath.isHighlighted()
				&& viewMode.draw(4)
				&& gameLayout2.isTerritoryVisible(areaPath.getOwner());
		// setAlpha after setColor overrides the color's own alpha. The tint is 192 when
		// highlighted and 64 otherwise.
		paint.setColor(getColor(areaPath.getOwner(), true,
				!highlighted));
		paint.setAlpha(highlighted ? 192 : 64);
		canvas.drawPath(areaPath, paint);

		// Draw darker edges
		paint.setColor(getColor(areaPath.getOwner(), false,
				!highlighted));
		paint.setAlpha(highlighted ? 140 : 96);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(DipActivity.dip(AREA_BASIC_BORDER_WIDTH));

		// The clip is saved so that restore removes it. Clipping to the territory hides the outer
		// half of each edge stroke, so a 4-dip stroke shows only 2 dip inside the area. If
		// clipping throws, the full stroke is drawn.
		canvas.save(Canvas.CLIP_SAVE_FLAG);
    	// Clipping to the path is not supported on every canvas
		try {
			canvas.clipPath(areaPath);
		} catch (UnsupportedOperationException ex) {}
		canvas.drawPath(areaPath, paint);
		// Highlighted territories get a thin light inner line; others repeat the owner edge color
		// at alpha 96 and the thinner width.
		if (highlighted) {
			paint.setColor(AREA_HIGHLIGHT_BORDER_COLOR);
		}
		paint.setAlpha(96);
		paint.setStrokeWidth(DipActivity.dip(AREA_HIGHLIGHT_BORDER_WIDTH));
		canvas.drawPath(areaPath, paint);

		canvas.restore();

		paint.setStyle(Paint.Style.FILL);
	}

	@Override
	protected void drawLink(Canvas c, Paint p, GameLayout2 gameLayout2, Point p1Orig, Point p2Orig, Point controlOrig, int drawBack, int drawFront, boolean highlighted)
	{
		Point p1 = gameLayout2.transform(p1Orig);
		Point p2 = gameLayout2.transform(p2Orig);
		Point control = controlOrig == null ? null : gameLayout2.transform(controlOrig);

		p.setStyle(Paint.Style.STROKE);
		// A 4-dip border stroke goes under the 2-dip gradient line, so 1 dip of border shows on
		// each side.
		p.setStrokeWidth(DipActivity.dip(LINK_WIDTH+LINK_BORDER_WIDTH));
		p.setColor(mDrawingBottomLink ? COLOR_LINK_BORDER_OFF : COLOR_LINK_BORDER_ON);
		drawLinkLine(c, p, p1, p2, control);

		// The gradient runs from drawBack at p1 to drawFront at p2; CLAMP holds the end colors
		// beyond them.
		p.setShader(new LinearGradient(p1.x, p1.y, p2.x, p2.y, drawBack, drawFront, Shader.TileMode.CLAMP));
		p.setStrokeWidth(DipActivity.dip(LINK_WIDTH));
		drawLinkLine(c, p, p1, p2, control);
		p.setShader(null);
	}

	private void drawLinkLine(Canvas c, Paint p, Point p1, Point p2, Point control) {
		if (control == null) {
			c.drawLine(p1.x, p1.y, p2.x, p2.y, p);
		} else {
			Path bzr = new Path();
			bzr.moveTo(p1.x, p1.y);
			bzr.quadTo(control.x, control.y, p2.x, p2.y);
			c.drawPath(bzr, p);
		}
	}

	@Override
	protected int getCenterBackgroundColor(Territory forTerritory)
	{
		// Keeps the territory's RGB and sets its alpha to 0x88 when highlighted, else 0x44.
		// Because & binds tighter than |, color 0xff2080c0 highlighted gives 0x882080c0.
		return 0x00ffffff & forTerritory.getColor()
			| (isHighlighted(forTerritory.index) ? CONTINENT_CONTESTED_COLOR : 0x44000000);
	}

	@Override
	protected int getCenterInnerColor(Territory forTerritory)
	{
		// Capitals get an opaque black center with slightly translucent white text; others use the
		// translucent background and opaque white text.
		return forTerritory.isCapital(true) ? 0xff000000 : CENTER_BACKGROUND_COLOR;
	}

	@Override
	protected int getCenterTextColor(Territory forTerritory)
	{
		return forTerritory.isCapital(true) ? 0xbbffffff : CENTER_TEXT_COLOR;
	}

	@Override
	public void destroy() {
		super.destroy();
		if (mLandShader != null) mLandShader.recycle();
	}
}

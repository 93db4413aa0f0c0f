/*
 * Renders the map in a pen-and-paper style by overriding the drawing hooks of MapDrawable. The
 * background bitmap is painted with a tiled paper-lines image, rotated in portrait mode. Each
 * territory is filled through a pen-texture shader that a color filter tints with the owner's
 * color, then outlined in black. Continents get a wide dark stroke with a narrower colored stroke
 * on top. Links are drawn in a bottom pass and a top pass, each as a gradient stroke that can
 * carry a light center line. transform keeps the pen texture aligned with the map, and destroy
 * releases its bitmap.
 */
package com.game.drisk.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Shader;

import com.game.drisk.R;
import com.game.drisk.app.DipActivity;
import com.game.drisk.maps.Link;
import com.game.drisk.maps.Territory;
import com.game.drisk.ui2.GameLayout2;

/** Draw a pen and paper themed map.
 */
public class MapDrawablePen extends MapDrawable
{
	private static final int AREA_BORDER_COLOR = 0xff000000;

	private static final int AREA_BORDER_WIDTH = 1;

	private static final int COLOR_LINK = 0xaaffffff;

    private static final int CONTINENT_AREA_COLOR = 0xff000000;

    private static final int CONTINENT_BORDER_COLOR = 0xddffffff;

    private static final int CONTINENT_AREA_COLOR2 = 0xff888888;
    /**
     * Widths in dip: the 8-dip dark stroke is drawn first and the 5-dip colored stroke over it, so
     * (8-5)/2 = 1.5 dip of dark rim shows on each side of the continent outline.
     */
    private static final int CONTINENT_AREA_STROKE = 8, CONTINENT_AREA_STROKE2 = 5;
    private static final int CONTINENT_BORDER_WIDTH = 2;

    private static final int LINK_BORDER_WIDTH = 3;
    /**
     * With a border, the first link pass uses LINK_WIDTH + LINK_BORDER_WIDTH = 7 dip; the top line
     * is always 4 dip.
     */
    private static final int LINK_WIDTH = 4;

    private final GameLayout2 mGameLayout2;

    /**
     * One pen texture serves every territory fill; its local matrix follows the map transform, and
     * destroy recycles it.
     */
    private final AreaShader mPenShader;

	public MapDrawablePen(GameLayout2 gameLayout2)
	{
		super(gameLayout2);
		mGameLayout2 = gameLayout2;

		mPenShader = new AreaShader(BitmapFactory.decodeResource(mGameLayout2.getContext().getResources(),
				R.drawable.pen_shader));
	}

    @Override
    public void initBackground(Bitmap background)
    {
    	// Paints directly into the caller's bitmap, so the paper is kept in that bitmap after
    	// return.
    	Canvas backc = new Canvas(background);

    	// In portrait, setRotate replaces whatever getMatrix read, so the canvas draws with a -90
    	// degree rotation about the origin.
    	if (!gameLayout2.getGameActivity().isLandscapeMode()) {
        	Matrix m = new Matrix();
        	backc.getMatrix(m);
        	m.setRotate(-90);
        	backc.setMatrix(m);
    	}

        Paint paint = new Paint();
        // This temporary shader is used for one drawPaint call and then recycled, so its bitmap is
        // not kept between calls.
        AreaShader shader = new AreaShader(BitmapFactory.decodeResource(mGameLayout2.getContext().getResources(),
        		R.drawable.paper_lines));
        paint.setShader(shader);
        backc.drawPaint(paint);
        shader.recycle();
    }

    @Override
    public void transform(float scale, int xd, int yd)
    {
    	super.transform(scale, xd, yd);
    	// Without this, the pen texture would stay fixed on screen while the territories scale and
    	// scroll beneath it.
    	mPenShader.setLocalMatrix(getTransform());
    }

	@Override
	protected void drawContinents(Canvas canvas, Paint paint, AreaPath[] continentPaths)
	{
		paint.setStyle(Paint.Style.STROKE);

		for (int ii=0; ii<continentPaths.length; ++ii) {
			// The base class picks the continent color from the path and view mode; it is applied
			// only to the second, narrower stroke.
			final int color = continentColor(continentPaths[ii], viewMode);

			paint.setStrokeWidth(DipActivity.dip(CONTINENT_AREA_STROKE));
			paint.setColor(CONTINENT_AREA_COLOR);
			canvas.drawPath(continentPaths[ii], paint);

			paint.setStrokeWidth(DipActivity.dip(CONTINENT_AREA_STROKE2));
			paint.setColor(color);
			canvas.drawPath(continentPaths[ii], paint);
		}

		// Leaves the shared paint in fill style for whatever step draws next.
		paint.setStyle(Paint.Style.FILL);
	}

	@Override
	protected void drawContinentBorderLines(Canvas canvas, Paint paint, Path borderPath) {
        paint.setColor(CONTINENT_BORDER_COLOR);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(DipActivity.dip(CONTINENT_BORDER_WIDTH));

        // draw border lines between normal and off-continents
        Path scaledPath = new Path();
        // borderPath is in map coordinates; addPath with the base transform builds a screen-space
        // copy and leaves borderPath unchanged.
        scaledPath.addPath(borderPath, super.getTransform());
        canvas.drawPath(scaledPath, paint);
	}

	@Override
	protected void drawTerritories(Canvas canvas, Paint paint, AreaPath[] areaPaths)
	{
		// Draw the territories
		for (int i=0; i<areaPaths.length; ++i) {
			drawArea(canvas, paint, areaPaths[i]);
		}
	}

	@Override
	protected void drawBottomLinks(Canvas canvas, Paint paint, GameLayout2 gameLayout2, Link[] links)
	{
		paint.setStyle(Paint.Style.STROKE);

    	// Draw the links below everything
		for (int i=0; i<links.length; ++i) {
			// A link goes to the bottom pass unless it is active, view mode draws flag 4, and both
			// end territories are visible.
			if (!(gameLayout2.isLinkActive(i)
					&& viewMode.draw(4)
					&& mGameLayout2.isTerritoryVisible(links[i].getT1())
					&& mGameLayout2.isTerritoryVisible(links[i].getT2())))
			{
				// Links marked invisible are skipped, except in view mode 2.
				if (!links[i].isVisible() && viewMode.getMode() != 2) {
					continue;
				}
				drawLinkHandler(links[i], false, canvas);
			}
		}

		paint.setStyle(Paint.Style.FILL);
	}

	@Override
	protected void drawTopLinks(Canvas canvas, Paint paint, GameLayout2 gameLayout2, Link[] links)
	{
		paint.setStyle(Paint.Style.STROKE);

    	// Draw the links above everything
		for (int i=0; i<links.length; ++i) {
			// Top pass: active links between two visible territories, drawn with border set and no
			// view-mode check.
			if (gameLayout2.isLinkActive(i)
					&& mGameLayout2.isTerritoryVisible(links[i].getT1())
					&& mGameLayout2.isTerritoryVisible(links[i].getT2())) {
				drawLinkHandler(links[i], true, canvas);
			}
		}

		paint.setStyle(Paint.Style.FILL);
	}

	@Override
	protected int continentDefaultColor() {
		return CONTINENT_AREA_COLOR2;
	}

	@Override
	protected void drawArea(Canvas canvas, Paint paint, AreaPath areaPath)
	{
		final boolean highlighted = areaPath.isHighlighted()
				&& viewMode.draw(4)
				&& gameLayout2.isTerritoryVisible(areaPath.getOwner());
		final int overlay = getColor(areaPath.getOwner(), !highlighted, false);
		paint.setShader(mPenShader);
		// LightingColorFilter computes texel RGB times 0 plus the owner RGB. Each texel therefore
		// takes the owner color and keeps its own alpha. For example, overlay 0xff3366cc turns
		// every texel 0x3366cc.
		paint.setColorFilter(new LightingColorFilter(0, overlay & 0x00ffffff));
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(overlay);
		canvas.drawPath(areaPath, paint);

		// Shader and filter are cleared so the outline below is plain black, not textured.
		paint.setColorFilter(null);
		paint.setShader(null);


		paint.setColorFilter(null);
		paint.setColor(AREA_BORDER_COLOR);
		paint.setStrokeWidth(DipActivity.dip(AREA_BORDER_WIDTH));
		paint.setStyle(Paint.Style.STROKE);
		canvas.drawPath(areaPath, paint);
	}

	@Override
	protected void drawLink(Canvas c, Paint p, GameLayout2 gameLayout2, Point p1Orig, Point p2Orig, Point controlOrig, int drawBack, int drawFront, boolean border)
	{
		Point p1 = gameLayout2.transform(p1Orig);
		Point p2 = gameLayout2.transform(p2Orig);
		Point control = controlOrig == null ? null : gameLayout2.transform(controlOrig);

		final int linewidth = DipActivity.dip(LINK_WIDTH + (border ? LINK_BORDER_WIDTH : 0));
		p.setStrokeWidth(linewidth);
		// The gradient runs from drawBack at p1 to drawFront at p2; CLAMP holds the end colors
		// past the endpoints.
		p.setShader(new LinearGradient(p1.x, p1.y, p2.x, p2.y, drawBack, drawFront, Shader.TileMode.CLAMP));
		drawLinkLine(c, p, p1, p2, control);

		// With a border, the second pass is a plain 4-dip translucent white line over the 7-dip
		// gradient. This leaves 1.5 dip of gradient on each side. Without a border, the same
		// stroke is drawn twice.
		if (border) {
			p.setShader(null);
			p.setStrokeWidth(DipActivity.dip(LINK_WIDTH));
			p.setColor(COLOR_LINK);
		}
		drawLinkLine(c, p, p1, p2, control);
	}

	private void drawLinkLine(Canvas c, Paint p, Point p1, Point p2, Point control) {
		// Without a control point the link is a straight line; otherwise it is a quadratic Bézier
		// curve through the control.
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
	protected int getCenterInnerColor(Territory forTerritory)
	{
		return 0xffffffff;
	}

	@Override
	protected int getCenterTextColor(Territory forTerritory)
	{
		return 0xff000000;
	}

	@Override
	public int getTargetColorLine()
	{
		// Target markers are all black, with alpha 0x66 for the line, 0x88 for the ring and 0xaa
		// for the arrow.
		return 0x66000000;
	}

	@Override
	public int getTargetColorArrow()
	{
		return 0xaa000000;
	}

	@Override
	public int getTargetColorRing()
	{
		return 0x88000000;
	}

	@Override
	public void orientationChanged() {
		super.orientationChanged();

		// The existing background is repainted because the portrait rotation in initBackground
		// depends on the current orientation; a null background is skipped.
		Bitmap newBackground = getBackground();
		if (newBackground != null) {
			initBackground(newBackground);
		}
	}

	@Override
	public void destroy() {
		super.destroy();
		if (mPenShader != null) mPenShader.recycle();
	}
}

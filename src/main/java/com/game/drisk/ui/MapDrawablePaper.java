/*
 * Renders the game map in a paper look on top of MapDrawable. The background is filled with a
 * texture tinted dark blue-grey, and a compass is placed in a corner. Continents are outlined with
 * an offset shadow, a black line and an optional stripe in a control colour. Territories get a
 * desaturated, darker texture fill and an inner border, and links get a dark or light halo. The
 * paper shader's local matrix follows the view transform, so the texture pans and zooms with the
 * map. The drawingBottomLink flag is set by the two link passes and read by drawLink, so drawLink
 * uses the halo of whichever pass called last.
 */
package com.game.drisk.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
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
import com.game.drisk.ui2.GameLayout2;

public class MapDrawablePaper extends MapDrawable {
    private static final float AREA_BASIC_BORDER_WIDTH = 1F;

    private static final int AREA_BORDER_WIDTH_ACTIVE = 1;
    private static final int AREA_BORDER_WIDTH = 5;
    private static final int CONTINENT_AREA_STROKE = 6;
    private static final int CONTINENT_AREA_STROKE_CONTROL = 3;
    private static final int CONTINENT_BORDER_WIDTH = 2;
    private static final int COMPASS_PADDING = 16;
    private static final int LINK_WIDTH = 2;
    private static final int LINK_BORDER_WIDTH = 3;
    private static final int CONTINENT_GLOW = 3;

    /**
     * drawContinents compares continentColor against this value to decide whether a continent gets
     * a coloured stripe.
     */
    private static final int CONTINENT_AREA_COLOR = 0xFF000000;
    private static final int CONTINENT_AREA_SHADOW_COLOR = 0x55000000;
    private static final int CONTINENT_BORDER_COLOR = 0xFF000000;

    private static final int COLOR_LINK_BORDER_OFF = 0x88000000;
    private static final int COLOR_LINK_BORDER_ON = 0xDDFFFFFF;
    private static final int COLOR_ACTIVE_BORDER = 0xFFFFFFFF;

    private static final int AREA_BASIC_BORDER_COLOR = 0x44000000;

    /**
     * The shadow is offset 4 dip right and 4 dip down from the outline.
     */
    private static final float CONTINENT_SHADOW_X = 4F;
    private static final float CONTINENT_SHADOW_Y = 4F;

    private static final int BACKGROUND_COLOR = 0xFF2B3643;

    /**
     * Scratch buffer that drawArea reuses for every area instead of allocating one each time.
     */
    private float[] hsv = new float[3];
    private final Matrix mScratchMatrix = new Matrix();
    private Bitmap compass;
    private AreaShader paperShader;

    /**
     * true selects the dark halo of the bottom pass, false the light halo of the top pass.
     */
    private boolean drawingBottomLink;

    public MapDrawablePaper(GameLayout2 gl) {
        super(gl);
        compass = BitmapFactory.decodeResource(gl.getContext().getResources(), R.drawable.compass);
        paperShader = new AreaShader(BitmapFactory.decodeResource(gl.getContext().getResources(), R.drawable.paper_shader));
        drawingBottomLink = true;
    }

    @Override
    public void initBackground(Bitmap background) {
        Canvas backgroundCanvas = new Canvas(background);
        Paint tempPaint = new Paint();
        // The paper texture, multiplied by the background colour through the lighting filter,
        // fills the whole bitmap via drawPaint.
        tempPaint.setShader(paperShader);
        tempPaint.setColor(BACKGROUND_COLOR);
        tempPaint.setColorFilter(new LightingColorFilter(BACKGROUND_COLOR, 0));
        backgroundCanvas.drawPaint(tempPaint);

        Matrix compassXform = new Matrix();
        // Centres the compass on the origin so the rotation turns it in place. Then postTranslate
        // places its centre COMPASS_PADDING pixels from the edges. Example: 800x480 landscape,
        // 64x64 compass gives centre (752, 432), bottom right. In portrait it is rotated -90
        // degrees and sits at y = 48, top right.
        compassXform.setTranslate(-compass.getWidth() / 2, -compass.getHeight() / 2);
        compassXform.postRotate(getMap().isLandscape() ? 0 : -90);
        compassXform.postTranslate(background.getWidth() - compass.getWidth() / 2 - COMPASS_PADDING, getMap().isLandscape() ? background.getHeight() - compass.getHeight()
                / 2 - COMPASS_PADDING : compass.getHeight() / 2 + COMPASS_PADDING);
        backgroundCanvas.drawBitmap(compass, compassXform, null);
    }

    @Override
    protected int continentDefaultColor() {
        return CONTINENT_AREA_COLOR;
    }

    @Override
    public void transform(float scale, int tx, int ty) {
        super.transform(scale, tx, ty);
        // Without this, the texture would stay fixed on screen while the territories move under
        // it.
        paperShader.setLocalMatrix(this.getTransform());
    }

    @Override
    protected void drawContinents(Canvas canvas, Paint paint, AreaPath[] areaPaths) {
        paint.setStyle(Paint.Style.STROKE);

        for (int i = 0; i < areaPaths.length; i++) {
            paint.setStrokeWidth(DipActivity.dip(CONTINENT_AREA_STROKE));
            paint.setColor(CONTINENT_AREA_SHADOW_COLOR);
            // offset changes the area path in place. The negative offset just below restores it
            // before the main outline and any later drawing use the path.
            areaPaths[i].offset(DipActivity.dip(CONTINENT_SHADOW_X), DipActivity.dip(CONTINENT_SHADOW_Y));
            drawContinentArea(canvas, paint, areaPaths[i]);
            areaPaths[i].offset(DipActivity.dip(-CONTINENT_SHADOW_X), DipActivity.dip(-CONTINENT_SHADOW_Y));
            int color = continentColor(areaPaths[i], viewMode);

            paint.setColor(CONTINENT_AREA_COLOR);
            drawContinentArea(canvas, paint, areaPaths[i]);
            // Adds a dip(3) stripe of the control colour down the middle of the dip(6) black
            // outline. This happens only for continents with a non-default colour that are
            // visible.
            if (color != CONTINENT_AREA_COLOR && gameLayout2.isContinentVisible(areaPaths[i].getOwner().getContinent())) {
                paint.setStrokeWidth(DipActivity.dip(CONTINENT_AREA_STROKE_CONTROL));
                paint.setColor(color);
                drawContinentArea(canvas, paint, areaPaths[i]);
            }
        }
        // Clears any mask filter, so none is left on the shared paint for later passes.
        paint.setMaskFilter(null);
    }

    @Override
    protected void drawBottomLinks(Canvas canvas, Paint paint, GameLayout2 gameLayout2, Link[] links) {
        // Set before the loop so each drawLink reached from here draws the dark bottom halo.
        drawingBottomLink = true;
        for (int i = 0; i < links.length; i++) {
            if ((!gameLayout2.isLinkActive(i) || !viewMode.draw(4) || !this.gameLayout2.isTerritoryVisible(links[i].getT1()) || !this.gameLayout2
                    .isTerritoryVisible(links[i].getT2()))
                    && (links[i].isVisible() || viewMode.getMode() == 2)) {
                drawLinkHandler(links[i], false, canvas);
            }
        }
    }

    @Override
    protected void drawContinentBorderLines(Canvas canvas, Paint paint, Path borderPath) {
        paint.setColor(CONTINENT_BORDER_COLOR);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(DipActivity.dip(CONTINENT_BORDER_WIDTH));
        Path continentPath = new Path();
        // Writes the transformed outline into a new path, leaving borderPath in map coordinates.
        borderPath.transform(super.getTransform(), continentPath);
        canvas.drawPath(continentPath, paint);
    }

    @Override
    protected void drawArea(Canvas canvas, Paint paint, AreaPath areaPath) {
        boolean active = areaPath.isHighlighted() && viewMode.draw(4) && gameLayout2.isTerritoryVisible(areaPath.getOwner());
        paint.setStyle(Paint.Style.FILL);
        paint.setShader(paperShader);
        int baseColor = getColor(areaPath.getOwner(), !active, false);
        // Halves the saturation and scales the brightness to 80 percent. Example: pure red (0, 1,
        // 1) becomes (0, 0.5, 0.8), that is RGB (204, 102, 102).
        Color.colorToHSV(baseColor, hsv);
        hsv[1] = hsv[1] * 1F / 2;
        hsv[2] = hsv[2] * 4F / 5;
        int color = Color.HSVToColor(hsv);
        // The texture is multiplied by the muted colour, so the fill shows paper grain in a softer
        // owner colour.
        paint.setColorFilter(new LightingColorFilter(color, 0));
        paint.setColor(color);
        canvas.drawPath(areaPath, paint);

        paint.setStyle(Paint.Style.STROKE);
        paint.setShader(null);
        // Clipping to the area keeps only the inner half of the dip(5) stroke, drawn in the
        // unmodified base colour. If clipPath throws, the full stroke is drawn and spills over the
        // edge.
        canvas.save(Canvas.CLIP_SAVE_FLAG);

        try {
            canvas.clipPath(areaPath);
        } catch (UnsupportedOperationException e) {
            // Clipping not supported; draw without it.
        }

        paint.setColor(baseColor);
        paint.setColorFilter(null);
        canvas.drawPath(areaPath, paint);
        paint.setShader(null);
        // Removes the clip so the next area and the thin border are not confined to this shape.
        canvas.restore();

        paint.setColorFilter(null);
        // Adds a faint dip(1) dark line on the exact outline, over both the fill and the inner
        // border.
        paint.setColor(AREA_BASIC_BORDER_COLOR);
        paint.setStrokeWidth(DipActivity.dip(AREA_BASIC_BORDER_WIDTH));
        canvas.drawPath(areaPath, paint);
        // Restores dip(5), because drawTerritories sets the width only once before its loop and
        // the next area's inner border relies on it.
        paint.setStrokeWidth(DipActivity.dip(AREA_BORDER_WIDTH));
    }

    @Override
    protected void drawTerritories(Canvas canvas, Paint paint, AreaPath[] areaPaths) {
        paint.setShader(null);
        paint.setStrokeWidth(DipActivity.dip(AREA_BORDER_WIDTH));
        for (int i = 0; i < areaPaths.length; i++) {
            drawArea(canvas, paint, areaPaths[i]);
        }

        // Draw the borders around highlighted areas.
        paint.setShader(null);
        paint.setColorFilter(null);
        // Highlighted areas get a thin white line, drawn after every fill so neighbours cannot
        // paint over it.
        paint.setStrokeWidth(DipActivity.dip(AREA_BORDER_WIDTH_ACTIVE));

        if (viewMode.draw(4)) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(COLOR_ACTIVE_BORDER);

            for (int i = 0; i < areaPaths.length; i++) {
                if (areaPaths[i].isHighlighted() && gameLayout2.isTerritoryVisible(areaPaths[i].getOwner())) {
                    canvas.drawPath(areaPaths[i], paint);
                }
            }
        }
    }

    @Override
    protected void drawTopLinks(Canvas canvas, Paint paint, GameLayout2 gameLayout2, Link[] links) {
        // Top-pass links get the light halo.
        drawingBottomLink = false;
        for (int i = 0; i < links.length; i++) {
            // If the link is active and its territories are visible, draw it.
            if (gameLayout2.isLinkActive(i) && this.gameLayout2.isTerritoryVisible(links[i].getT1()) && this.gameLayout2.isTerritoryVisible(links[i].getT2())) {
                drawLinkHandler(links[i], true, canvas);
            }
        }
    }

    @Override
    protected void drawLink(Canvas c, Paint paint, GameLayout2 gameLayout2, Point p1, Point p2, Point control, int c1, int c2, boolean border) {
        final Point start = gameLayout2.transform(p1);
        final Point end = gameLayout2.transform(p2);
        if (control != null) {
            control = gameLayout2.transform(control);
        }

        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        // The halo is dip(5) and the gradient line is dip(2), leaving about 1.5 dip of halo on
        // each side.
        paint.setStrokeWidth(DipActivity.dip(LINK_WIDTH + LINK_BORDER_WIDTH));
        paint.setColor(drawingBottomLink ? COLOR_LINK_BORDER_OFF : COLOR_LINK_BORDER_ON);
        drawLinkLine(c, paint, start, end, control);
        paint.setShader(new LinearGradient(start.x, start.y, end.x, end.y, c1, c2, Shader.TileMode.CLAMP));
        paint.setStrokeWidth(DipActivity.dip(LINK_WIDTH));

        drawLinkLine(c, paint, start, end, control);
        // Clears the gradient so later passes on the shared paint do not inherit it.
        paint.setShader(null);
    }

    private void drawLinkLine(Canvas c, Paint paint, final Point p1, final Point p2, Point control) {
        if (control == null) {
            c.drawLine(p1.x, p1.y, p2.x, p2.y, paint);
        } else {
            Path linkLine = new Path();
            linkLine.moveTo(p1.x, p1.y);
            linkLine.quadTo(control.x, control.y, p2.x, p2.y);
            c.drawPath(linkLine, paint);
        }
    }

    private void drawContinentArea(Canvas canvas, Paint paint, AreaPath areaPath) {
        // Strokes the outline with the paint as the caller set it, once for the shadow, the black
        // line and the stripe.
        canvas.drawPath(areaPath, paint);
    }

    @Override
    public void destroy() {
        super.destroy();
        // Frees the bitmaps behind the paper texture and the compass.
        if (paperShader != null) {
            paperShader.recycle();
        }
        if (compass != null) {
            compass.recycle();
        }
    }
}

/*
 * Renders the game map in its default look on top of MapDrawable: a stretched bitmap background,
 * territories filled through a tiled bitmap shader tinted by owner colour, semi-transparent
 * continent outlines, and links between territories. The base class supplies viewMode, gameLayout2
 * and the transform. It passes in one shared Paint, so each draw method sets the style, shader,
 * filter and width it depends on. Links are split into a bottom pass and a top pass. The top pass
 * draws active links between two visible territories. The area shader is decoded in the
 * constructor and recycled in destroy.
 */
package com.game.drisk.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.Log;

import com.game.drisk.R;
import com.game.drisk.app.DipActivity;
import com.game.drisk.maps.Link;
import com.game.drisk.ui2.GameLayout2;

public class MapDrawableDefault extends MapDrawable {
    private static final float LINK_WIDTH = 1F;
    /**
     * Equals 2, so a bordered link is first stroked at dip(1 + 2) = dip(3) and then overdrawn at
     * dip(1).
     */
    private static final float LINK_BORDER_WIDTH = LINK_WIDTH + 1F;
    private static final int AREA_BORDER_WIDTH = 1;
    private static final int CONTINENT_BORDER_WIDTH = 2;
    private static final int CONTINENT_AREA_STROKE = 5;
    /**
     * Its alpha byte does not reach the screen here, because drawContinents replaces the alpha
     * with setAlpha.
     */
    private static final int CONTINENT_AREA_COLOR = 0xAAFFFFFF;
    private static final int CONTINENT_BORDER_COLOR = 0xFFFFFFFF;
    private static final int COLOR_LINK = 0xFFFFFFFF;
    private static final int COLOR_ACTIVE_BORDER = 0xFFFFFFFF;

    private static final int CONTINENT_AREA_ALPHA = 128;
    /**
     * Used for the highlighted, visible continent, or for every continent when view mode flag 4 is
     * off.
     */
    private static final int CONTINENT_AREA_ALPHA_ON = 192;

    private final AreaShader areaShader;

    public MapDrawableDefault(GameLayout2 gl) {
        super(gl);
        // The decoded pattern is owned by this drawable and released in destroy.
        areaShader = new AreaShader(BitmapFactory.decodeResource(gl.getContext().getResources(), R.drawable.lines));
    }

    @Override
    public void initBackground(Bitmap background) {
        Canvas backgroundCanvas = new Canvas(background);
        Log.v("createBGC", "(" + backgroundCanvas.getWidth() + "x" + backgroundCanvas.getHeight() + ")");
        Bitmap backgroundImage = BitmapFactory.decodeResource(gameLayout2.getContext().getResources(), R.drawable.bg2);

        // Stretches the whole image over the whole target, so the aspect ratio follows the
        // background bitmap, not the image.
        backgroundCanvas.drawBitmap(backgroundImage, new Rect(0, 0, backgroundImage.getWidth(), backgroundImage.getHeight()),
                new Rect(0, 0, backgroundCanvas.getWidth(), backgroundCanvas.getHeight()), null);
        // The pixels are already copied into background, so the decoded image can be freed at
        // once.
        backgroundImage.recycle();
    }

    @Override
    protected int continentDefaultColor() {
        return CONTINENT_AREA_COLOR;
    }

    @Override
    protected void drawContinents(Canvas canvas, Paint paint, AreaPath[] areaPaths) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(DipActivity.dip(CONTINENT_AREA_STROKE));

        for (int i = 0; i < areaPaths.length; i++) {
            int color = continentColor(areaPaths[i], viewMode);

            // When viewMode.draw(4) is false, every continent counts as current and gets the
            // brighter alpha.
            boolean currentContinent = (isHighlighted(areaPaths[i]) && gameLayout2.isContinentVisible(areaPaths[i].getOwner().getContinent()))
                    || !viewMode.draw(4);
            paint.setColor(color);
            // Must follow setColor, since setColor also overwrites the alpha.
            paint.setAlpha(currentContinent ? CONTINENT_AREA_ALPHA_ON : CONTINENT_AREA_ALPHA);
            drawContinentArea(canvas, paint, areaPaths[i]);
        }
    }

    @Override
    protected void drawBottomLinks(Canvas canvas, Paint paint, GameLayout2 gameLayout2, Link[] links) {
        // Clears any shader, colour filter or width that other passes left on the shared paint.
        paint.reset();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        for (int i = 0; i < links.length; i++) {
            // Takes links that the top pass would skip, or every link when flag 4 is off. Among
            // those, it draws only links marked visible, or all of them in view mode 2. Example:
            // an active link to a hidden territory is drawn here, plain and without a border.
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
        // addPath with the matrix maps the border from map to screen coordinates into a new path,
        // leaving borderPath unchanged.
        continentPath.addPath(borderPath, super.getTransform());

        canvas.drawPath(continentPath, paint);
    }

    @Override
    protected void drawArea(Canvas canvas, Paint paint, AreaPath areaPath) {
        // The fill colour comes from the pattern. The LightingColorFilter with a zero add term
        // multiplies each pattern channel by the owner colour.
        paint.setShader(areaShader);
        paint.setStyle(Paint.Style.FILL);
        boolean active = areaPath.isHighlighted() && viewMode.draw(4) && gameLayout2.isTerritoryVisible(areaPath.getOwner());
        paint.setColor(getColor(areaPath.getOwner(), false, false));
        // The second flag is passed as !active, so highlighted and plain areas get different
        // tints.
        paint.setColorFilter(new LightingColorFilter(getColor(areaPath.getOwner(), !active, false), 0));
        canvas.drawPath(areaPath, paint);
        // Active areas skip this border here, because drawTerritories strokes them in white
        // afterwards. Plain areas get a border in the owner colour at the width set by the caller.
        if (!active) {
            paint.setShader(null);
            paint.setColorFilter(null);
            paint.setStyle(Paint.Style.STROKE);
            drawAreaBorder(canvas, paint, areaPath);
        }
    }

    @Override
    protected void drawTerritories(Canvas canvas, Paint paint, AreaPath[] areaPaths) {
        paint.setShader(null);
        // drawArea never sets a width, so its borders use dip(1) set here.
        paint.setStrokeWidth(DipActivity.dip(AREA_BORDER_WIDTH));
        for (int i = 0; i < areaPaths.length; i++) {
            drawArea(canvas, paint, areaPaths[i]);
        }

        // The white borders are drawn after all fills, so neighbouring fills cannot cover them.
        paint.setShader(null);
        paint.setColorFilter(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(COLOR_ACTIVE_BORDER);

        if (viewMode.draw(4)) {
            for (int i = 0; i < areaPaths.length; i++) {
                if (areaPaths[i].isHighlighted() && gameLayout2.isTerritoryVisible(areaPaths[i].getOwner())) {
                    drawAreaBorder(canvas, paint, areaPaths[i]);
                }
            }
        }
    }

    @Override
    protected void drawTopLinks(Canvas canvas, Paint paint, GameLayout2 gameLayout2, Link[] links) {
        paint.setStyle(Paint.Style.STROKE);
        for (int i = 0; i < links.length; i++) {
            // If the link is active and its territories are visible, draw it.
            if (gameLayout2.isLinkActive(i) && this.gameLayout2.isTerritoryVisible(links[i].getT1()) && this.gameLayout2.isTerritoryVisible(links[i].getT2())) {
                drawLinkHandler(links[i], true, canvas);
            }
        }
    }

    @Override
    protected void drawLink(Canvas c, Paint paint, GameLayout2 gameLayout2, Point p1, Point p2, Point control, int c1, int c2, boolean border) {
        // Link points are in map coordinates and must be moved to screen coordinates before
        // drawing.
        final Point start = gameLayout2.transform(p1);
        final Point end = gameLayout2.transform(p2);
        if (control != null) {
            control = gameLayout2.transform(control);
        }

        // With border, the first pass is a dip(3) gradient. Without it, both passes draw the same
        // dip(1) gradient line.
        paint.setStrokeWidth(DipActivity.dip(LINK_WIDTH + (border ? LINK_BORDER_WIDTH : 0)));
        paint.setShader(new LinearGradient(start.x, start.y, end.x, end.y, c1, c2, Shader.TileMode.CLAMP));

        drawLinkLine(c, paint, start, end, control);

        // Replaces the gradient with a solid white dip(1) line laid over the centre of the wider
        // stroke.
        if (border) {
            paint.setShader(null);
            paint.setStrokeWidth(DipActivity.dip(LINK_WIDTH));
            paint.setColor(COLOR_LINK);
        }

        drawLinkLine(c, paint, start, end, control);
    }

    /**
     * A null control point gives a straight line. Otherwise, a quadratic curve bends toward the
     * control point.
     */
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
        // Strokes the outline with whatever style, colour and width the caller set on the paint.
        drawAreaBorder(canvas, paint, areaPath);
    }

    private void drawAreaBorder(Canvas canvas, Paint paint, AreaPath areaPath) {
        canvas.drawPath(areaPath, paint);
    }

    @Override
    public void destroy() {
        super.destroy();
        // Frees the pattern bitmap held by the shader.
        if (areaShader != null) {
            areaShader.recycle();
        }
    }
}

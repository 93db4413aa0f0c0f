/*
 * Draws the game's bottom status bar and turns touches on it into stage changes and button
 * toggles. onDraw rebuilds the bar geometry when barBoundsValid is false. In portrait it then
 * rotates the canvas so the bar is drawn in a landscape-style bar coordinate space, and
 * reverseTransformPoint maps touch points back into that space for the touch handlers. The bar
 * shows one of three things: a message for replays and non-account turns, a message for stages
 * before STAGE_REINFORCE, or a four-segment progress arrow from STAGE_REINFORCE on. slideEvent
 * sets slideX, which widens the drawn arrow, and onUp clears it and decides whether to advance the
 * stage. tapEvent, slideEvent and doubleTap return false until onDraw has set barBounds.
 */
package com.game.drisk.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.PathShape;
import android.util.Log;
import android.view.MotionEvent;

import com.game.drisk.Game;
import com.game.drisk.Player;
import com.game.drisk.R;
import com.game.drisk.SettingsManager;
import com.game.drisk.SoundManager;
import com.game.drisk.app.DipActivity;
import com.game.drisk.app.GameActivity;
import com.game.drisk.replay.Replay;
import com.game.drisk.ui2.GameLayout2;

import java.util.Arrays;

public class GameBar {
	
	private static final int AVAIL_TROOPSX = 24;		// right edge of available troops text in dips
	private static final int AVAIL_TROOPSY = 34;		// bottom edge of available troops text in dips
	private static final int PLACE_TROOPSX = 34;		// right edge of placed troops text in dips
	private static final int INOUT_OFFSETX = 14;		// horizontal offset of in/out symbol from the troops text in dips
	private static final int INOUT_OFFSETY = 2;			// vertical offset of in/out symbol below the text top in dips
	private static final int TROOPS_TEXT_SIZE = 14;		// size of troops text in dips
	/**
	 * Paint alphas. OFF is used for the in/out symbol and for the dice while quick-all is on, and
	 * ON is used for the dice while quick-all is off.
	 */
	private static final int DICE_ALPHA_OFF = 128;
	private static final int DICE_ALPHA_ON = 224;
	
	/**
	 * Public and static, so it is shared by every instance. onDraw rewrites it whenever the
	 * geometry is rebuilt: drawHeight / 2.5 in landscape, drawHeight / 4 in portrait.
	 */
	public static int STAGE_TEXT_SIZE = 14;
	private static final float TEXT_STROKE = 1.5f;		// stroke width of outlined text in dips
	
	/**
	 * In dips, so onDraw converts it with DipActivity.dip before comparing it to the pixel
	 * drawHeight.
	 */
	public static final int DRAW_HEIGHT_MAX = 48;

	private GameLayout2 gameLayout2;
	/**
	 * Bar thickness in pixels. The 32 holds only until the first onDraw.
	 */
	public int drawHeight = 32;

	/**
	 * Indices used here: 0-3 are the progress segment names, 4 is ownership, 5 is other
	 * pre-reinforce stages, 6 is a non-account turn, 7 is a replay and 8 is capital mode with no
	 * territories. Entries 6 and 7 are format strings that take the player name.
	 */
	private final String[] labels;
	/**
	 * Built once at troops text size. troopsInOut() mirrors it in place, so it faces right while
	 * troopsOut is true.
	 */
	private final Path troopsInOut;
	private Paint paint;
	private Path arrow;					// an arrow shape a standard height
	/**
	 * Index 0 is the troop button and index 1 is the dice button.
	 */
	private Bitmap[] images;
	private LinearGradient linearGradient;

	private GameActivity gameActivity;
	/**
	 * Shared by onDraw and reverseTransformPoint. Each use starts with a set call, so no transform
	 * carries over between uses.
	 */
	private Matrix scratchMatrix;		// used for performing transformations
	private float[] scratchPoint;		// used with scratchMatrix for transformations

	private Rect barBounds;				// the bounds of the bar after the canvas transform (that is, in bar coordinates)
	private Rect barDrawBounds;			// the bounds of the bar's drawing before the canvas transform (that is, in canvas coordinates)
	private Rect buttonBounds;			// used to check whether tapped coordinates hit the button
	/**
	 * Cleared by orientationChanged. It is set true only in the portrait branch, so in landscape
	 * the geometry is rebuilt on every draw.
	 */
	private boolean barBoundsValid;
	/**
	 * Recorded during onDraw so that touch handlers, which run outside drawing, can undo the
	 * portrait rotation.
	 */
	private int canvasWidth;
	private int canvasHeight;
	/**
	 * Bar x of the current slide. Zero means no slide is in progress.
	 */
	private int slideX;					// current x slider position for slide events
	private boolean troopsOut;			// is the troops symbol facing right?
	
	/**
	 * Loads the labels and both bitmaps and builds the in/out symbol facing right. Bar geometry
	 * waits for the first onDraw, because it needs the canvas size.
	 */
	public GameBar(GameActivity gameActivity, GameLayout2 gameLayout2) {
		this.gameActivity = gameActivity;
		this.gameLayout2 = gameLayout2;
		scratchMatrix = new Matrix();
		scratchPoint = new float[2];
		barBoundsValid = false;
		
		labels = gameLayout2.getContext().getResources().getStringArray(R.array.stage_names);
		
		images = new Bitmap[2];
		images[0] = BitmapFactory.decodeResource(gameLayout2.getContext().getResources(), R.drawable.troop);
		images[1] = BitmapFactory.decodeResource(gameLayout2.getContext().getResources(), R.drawable.dice);			
		
		troopsInOut = troopsInOut(GameActivity.dip(TROOPS_TEXT_SIZE));
		troopsOut = true;
		buttonBounds = new Rect();
		
		paint = new Paint();
	}
	
	public void onDraw(Canvas canvas) {
		boolean landscape = gameActivity.isLandscapeMode();
		canvasWidth = canvas.getWidth();
		canvasHeight = canvas.getHeight();
		Player p = null;
		
/*
 * Scale (perhaps only temporarily during the orientation change) so that there are 11 drawHeights that fit on the screen.
 * In order to support all display densities, the maximum is capped at DRAW_HEIGHT_MAX.
 * The perpendicular swap between the width and height happens here, before the canvas transformation, so the values
 * have to be re-inverted when passing them to canvas coordinates.
 */
		if(!barBoundsValid) {
			// Fits 11 bar heights to the canvas height. For example, a 1080 px canvas gives 98,
			// unless dip(48) is smaller.
			drawHeight = canvas.getHeight() / 11;
			if(drawHeight > DipActivity.dip(DRAW_HEIGHT_MAX))
				drawHeight = DipActivity.dip(DRAW_HEIGHT_MAX);
			// With drawHeight 100 this gives 40 in landscape or 25 in portrait.
			STAGE_TEXT_SIZE = Math.round(drawHeight / (landscape ? 2.5f : 4));
		
			int barWidth = canvas.getWidth();
			// In portrait the canvas is later rotated by -90 degrees, so the bar's length runs
			// along the canvas height.
			if(!landscape)
				barWidth = canvas.getHeight();
			barBounds = new Rect(0, canvas.getHeight() - drawHeight, barWidth, canvas.getHeight());
			if(landscape)
				barDrawBounds = barBounds;
			else {
				float[] points = new float[4];
				points[0] = barBounds.left;
				points[1] = barBounds.top;
				points[2] = barBounds.right;
				points[3] = barBounds.bottom;
				// Maps bar coordinates to canvas coordinates. (0, H-d) lands at (W, 0) and (H, H)
				// lands at (W-d, H), so left and right swap when the Rect is built, giving the
				// right-edge strip (W-d, 0, W, H).
				scratchMatrix.setRotate(90, 0, 0);
				scratchMatrix.postTranslate(canvasHeight + canvasWidth - drawHeight, 0);
				scratchMatrix.mapPoints(points);
				barDrawBounds = new Rect((int)points[2], (int)points[1], (int)points[0], (int)points[3]);
				Log.v("drisk", "drawBounds = " + Arrays.toString(points));
				barBoundsValid = true;
			}

			arrow = arrow(drawHeight);
			// Vertical gradient across the bar, from 0xCC444444 at the top to 0xAA000000 at the
			// bottom.
			linearGradient = new LinearGradient(barBounds.left, barBounds.top, barBounds.left, barBounds.bottom, 0xCC444444, 0xAA000000, Shader.TileMode.CLAMP);
		}
		
		Replay r = GameActivity.getReplayLoaded();
		// During a replay the bar shows the player whose turn the replay is on. Otherwise it shows
		// the game's current player.
		if(GameActivity.isReplayActive()) {
			p = gameActivity.getGame().getMap().getPlayerFromId(r.getCurrentTurn().playerID);
		} else
			p = gameLayout2.getGame().getCurrentPlayer();
		
		int stage = gameLayout2.getGame().getStage();
		if(!landscape) {			
			// Maps bar point (x, y) to canvas (y + W - H, H - x). The bar lands on the right edge,
			// with bar x = 0 at the bottom. Every branch below restores this save in portrait.
			canvas.save();
			canvas.getMatrix(scratchMatrix);
			scratchMatrix.setRotate(-90, 0, 0);
			scratchMatrix.postTranslate(canvas.getWidth() - canvas.getHeight(), canvas.getHeight());
			canvas.setMatrix(scratchMatrix);
		}
		
		// paint is shared with the helper methods, and each of them resets it before use.
		paint.reset();

		paint.setColor(Color.BLACK);
		paint.setShader(linearGradient);
		canvas.drawRect(barBounds, paint);
		paint.setShader(null);

		// The player colour is drawn as a 192-alpha line one row above the bar, then as a 96-alpha
		// tint over the gradient.
		paint.setColor(p.getColor());
		paint.setAlpha(192);
		canvas.drawLine(barBounds.left, barBounds.top - 1, barBounds.right, barBounds.top - 1, paint);
		paint.setAlpha(96);
		canvas.drawRect(barBounds, paint);

		// replays and AI turns are the same
		if((r != null && r.isActive()) || !gameLayout2.getGame().isAccountTurn()) {
			int i;
			if(r != null && r.isActive())
				i = 7;
			else
				i = 6;
			String pName = gameLayout2.getPlayerName(p);
			String text = String.format(labels[i].toUpperCase(), pName);
			writeStageText(canvas, text, 10, 0xFFFFFFFF);	
			if(!landscape)
				canvas.restore();
							
		// human turn (or passing) stages
		} else  if(stage < Game.STAGE_REINFORCE) {
			int i;
			i = (stage == Game.STAGE_OWNERSHIP) ? 4 : 5;
			if(SettingsManager.gameMode() == SettingsManager.GAME_MODE_CAPITAL &&
					gameActivity.getGame().getMap().getTerritoryCount(gameActivity.getGame().getCurrentPlayer()) == 0)
				i = 8;
			writeStageText(canvas, labels[i].toUpperCase(), 10, 0xFFFFFFFF);
			if(stage == Game.STAGE_PLACING)
				drawReinforce(canvas);
			if(!landscape)
				canvas.restore();

		// show the progress arrow for the remaining stages
		} else {
			// The bar is split into four deltaX segments, and the arrow covers the segments up to
			// and including the current stage. Example: width 1000 and a stage one past
			// STAGE_REINFORCE give arrowWidth 500. slideX 600 gives 600, slideX 800 is clamped to
			// 750, and slideX 300 leaves 500.
			int deltaX = barBounds.width() / 4;
			int arrowWidth = deltaX * (((stage - Game.STAGE_REINFORCE) + 1));
			if(slideX != 0) {
				if(slideX > ((stage - Game.STAGE_REINFORCE + 2) * deltaX))
					arrowWidth = deltaX * (((stage - Game.STAGE_REINFORCE) + 2));
				else if(slideX > arrowWidth)
					arrowWidth = slideX;
			}
			paint.setAlpha(120);
			canvas.drawPath(progress(arrowWidth, barBounds.height(), barBounds.top), paint);
			drawProgress(canvas, stage, deltaX);
			if(stage == Game.STAGE_REINFORCE)
				drawReinforce(canvas);
			else if(stage == Game.STAGE_ATTACK)
				drawAttack(canvas);
			if(!landscape)
				canvas.restore();
		}
	}
	
	/**
	 * Puts the baseline at canvas height minus (drawHeight - textSize) / 2, centring the text in
	 * the bottom strip. For example, H 1080, drawHeight 98 and size 25 give 1043.5.
	 */
	private void writeStageText(Canvas canvas, String text, int x, int color) {
		paint.reset();
		paint.setAntiAlias(true);
		paint.setTextSize(STAGE_TEXT_SIZE);
		paint.setTextScaleX(1.1f);
		paint.setColor(color);
		canvas.drawText(text, x, canvas.getHeight() - (drawHeight - paint.getTextSize()) / 2, paint);
	}
	
	/**
	 * Writes the four segment labels, with the current stage in opaque white and the others
	 * translucent. It draws a double chevron at the left boundary of segments 1-3, brighter for
	 * the stage after the current one.
	 */
	private void drawProgress(Canvas canvas, int stage, int deltaX) {
		paint.reset();
		paint.setAntiAlias(true);

		RectF b = new RectF();
		arrow.computeBounds(b, false);
		int arrowWidth = (int) b.width();
		int arrowHeight = (int) b.height();
		
		ShapeDrawable s = new ShapeDrawable(new PathShape(arrow, arrowWidth, arrowHeight));
		
		for(int i = 0; i < 4; i++) {
			// The padding is one arrow width, about 3/4 of drawHeight. With drawHeight 32 that is
			// 24, so 12 for the first label, and 18 and 9 in portrait.
			int x = (i == 0) ?  arrowWidth / 2 : arrowWidth;	// first entry gets only half the padding
			
			if(!gameActivity.isLandscapeMode())
				x = x * 3 / 4;
			
			writeStageText(canvas, labels[i].toUpperCase(), i * deltaX + x, (i == stage - Game.STAGE_REINFORCE) ? 
					0xFFFFFFFF : 0xAAFFFFFF);
			if(i > 0) {				
				int color1 = (i == stage - Game.STAGE_REINFORCE + 1) ? 0xDDFFFFFF : 0x55FFFFFF;
				int color2 = 0x33FFFFFF;
				drawDoubleArrow(s, canvas, color1, color2, i * deltaX, canvas.getHeight() - drawHeight, arrowWidth, arrowHeight);
			}
		}
	}
	
	/**
	 * Draws the same chevron twice through the drawable's own paint. The first ends at x, and the
	 * second is shifted right by w/3 in color2 so it partly overlaps the first.
	 */
	private static void drawDoubleArrow(ShapeDrawable arrow, Canvas canvas, int color1, int color2, int x, int y, int w, int h) {
		Paint paint = arrow.getPaint();
		Rect r = new Rect(x, y, x + w, y + h);
		paint.setColor(color1);
		r.offsetTo(x - w, y);
		arrow.setBounds(r);
		arrow.draw(canvas);
		paint.setColor(color2);
		r.offsetTo(x - w * 2 / 3, y);
		arrow.setBounds(r);
		arrow.draw(canvas);
	}
	
	/**
	 * Draws the troop image, tinted with the current player's colour, just above the bar at the
	 * left edge, and records it as buttonBounds for taps. The available-troops count is drawn over
	 * it. In STAGE_REINFORCE the in/out symbol is drawn beside the count.
	 */
	private void drawReinforce(Canvas canvas) {
		paint.reset();
		paint.setAlpha(192);

		int w = images[0].getWidth();
		int h = images[0].getHeight();
		int x = 0;
		// Puts the image's bottom edge at barBounds.top - 1, on the row of the player-colour line.
		int y = canvas.getHeight() - drawHeight - 1 - h;
		paint.setColorFilter(GameLayout2.getColorFilter(gameLayout2.getGame().getCurrentPlayer().getId()));
		buttonBounds = new Rect(x, y, x + w, y + h);
		canvas.drawBitmap(images[0], new Rect(0, 0, w, h), buttonBounds, paint);
		paint.setColorFilter(null);

		paint.setAntiAlias(true);
		paint.setTextAlign(Paint.Align.RIGHT);
		paint.setTextSize(GameActivity.dip(TROOPS_TEXT_SIZE));

		if(gameLayout2.getGame().getStage() == Game.STAGE_REINFORCE) {
			drawAvailableText(canvas, GameActivity.dip(AVAIL_TROOPSX) + x, GameActivity.dip(AVAIL_TROOPSY) + y);
			
			Path path = new Path();
			// The three-argument offset writes the shifted copy into path, so troopsInOut keeps
			// its origin-based position for later draws and mirroring.
			troopsInOut.offset(GameActivity.dip((AVAIL_TROOPSX + INOUT_OFFSETX)) + x, GameActivity.dip(AVAIL_TROOPSY - TROOPS_TEXT_SIZE + INOUT_OFFSETY) + y, path);
			paint.setColor(Color.BLACK);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(GameActivity.dip(TEXT_STROKE));
			paint.setAlpha(DICE_ALPHA_OFF);
			canvas.drawPath(path, paint);
			
			paint.setColor(Color.WHITE);
			paint.setStyle(Paint.Style.FILL);
			paint.setAlpha(DICE_ALPHA_OFF);
			canvas.drawPath(path, paint);

		} else {
			drawAvailableText(canvas, GameActivity.dip(PLACE_TROOPSX) + x, GameActivity.dip(AVAIL_TROOPSY) + y);
		}
	}
	
	/**
	 * Draws the count as a black stroke and then a white fill at the same spot for an outlined
	 * look. The caller sets text size and right alignment.
	 */
	private void drawAvailableText(Canvas canvas, int x, int y) {
		paint.setColor(Color.BLACK);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(GameActivity.dip(TEXT_STROKE));
		canvas.drawText("" + gameLayout2.getGame().getAvailableTroops(), x, y, paint);
		paint.setColor(Color.WHITE);
		paint.setStyle(Paint.Style.FILL);
		canvas.drawText("" + gameLayout2.getGame().getAvailableTroops(), x, y, paint);

	}
	
	/**
	 * The dice button appears only when combat resolution is not 1-for-1. Its alpha shows whether
	 * quick-all is on.
	 */
	private void drawAttack(Canvas canvas) {
		if(SettingsManager.combatResolution() != SettingsManager.COMBAT_1FOR1) {
			paint.reset();
			paint.setAlpha(SettingsManager.quickAll() ? DICE_ALPHA_OFF : DICE_ALPHA_ON);
			int w = images[1].getWidth();
			int h = images[1].getHeight();
			int x = 0;
			int y = canvas.getHeight() - drawHeight - 1 - h;
			buttonBounds = new Rect(x, y, x + w, y + h);
			canvas.drawBitmap(images[1], new Rect(0, 0, w, h), buttonBounds, paint);		
		}
	}
	
	/**
	 * Pentagonal arrow along the bar, with its tip at the right middle. Example: width 500, height
	 * 98 and offsetY 982 give shoulders at x 451 and the tip at (500, 1031).
	 */
	public static Path progress(int width, int height, int offsetY) {
		Path progress = new Path();
		progress.lineTo(0, height + offsetY);
		progress.lineTo(width - height / 2, height + offsetY);
		progress.lineTo(width, height / 2 + offsetY);
		progress.lineTo(width - height / 2, offsetY);
		progress.lineTo(0, offsetY);
		return progress;
	}
	
	/**
	 * A chevron designed on a 32-unit grid and scaled to height, 24 units wide with its point at
	 * the right middle. For example, height 64 gives width 48.
	 */
	public static Path arrow(int height) {
		Path arrow = new Path();
		float scale = (float)height / 32;
		arrow.lineTo(16 * scale, 16 * scale);
		arrow.lineTo(0, 32 * scale);
		arrow.lineTo(8 * scale, 32 * scale);
		arrow.lineTo(24 * scale, 16 * scale);
		arrow.lineTo(8 * scale, 0);
		arrow.lineTo(0, 0);
		return arrow;
	}
	
	/**
	 * A block arrow 18 by 14 units wide and tall, pointing right, scaled to the text size. The -7
	 * shift spans x from -7 to 11, so mirroring about x = 0 keeps it near the same anchor (-11 to
	 * 7).
	 */
	private static Path troopsInOut(int troopsTextSize) {
		Path troopInOut = new Path();
		float scale = (float)troopsTextSize / 14;
		
		troopInOut.moveTo(0, 4 * scale);
		troopInOut.lineTo(0, 10 * scale);
		troopInOut.lineTo(9 * scale, 10 * scale);
		troopInOut.lineTo(9 * scale, 14 * scale);
		troopInOut.lineTo(18 * scale, 7 * scale);
		troopInOut.lineTo(9 * scale, 0 * scale);
		troopInOut.lineTo(9 * scale, 4 * scale);
		troopInOut.close();
		troopInOut.offset(-7 * scale, 0);
		return troopInOut;
	}
	
	/**
	 * Flips the flag and mirrors the path about x = 0 with an x-scale of -1.
	 */
	private void troopsInOut() {
		troopsOut = !troopsOut;
		Matrix matrix = new Matrix();
		matrix.setValues(new float[]{-1, 0, 0, 0, 1, 0, 0, 0, 1});
		troopsInOut.transform(matrix); 
	}
	
	public boolean isTroopsOut() {
		return troopsOut;
	}
	
	/**
	 * The gesture must start at or below the bar top and no further right than the current stage's
	 * end. slideX then follows the end point's bar x, and the redraw is skipped in tutorials.
	 */
	public boolean slideEvent(MotionEvent e1, MotionEvent e2) {
		if(!(e1 == null || e2 == null || barBounds == null)) {
			float pt[] = reverseTransformPoint((int) e1.getX(), (int) e1.getY());
			if((pt[1] < barBounds.top) || (pt[0] > getStageEnd(false)))
				return false;				
			slideX = (int) reverseTransformPoint((int) e2.getX(), (int) e2.getY())[0];
			if(!gameLayout2.getGame().isTutorial())
				invalidateBar();
			return true;
		}
		return false;
	}
	
	/**
	 * The button takes priority over the bar. Taps elsewhere on the bar are consumed without any
	 * action.
	 */
	public boolean tapEvent(MotionEvent e) {
		if(barBounds == null)
			return false;
		if(hitsButton((int) e.getX(), (int) e.getY())) {
			buttonHit(e);
			return true;
		} else if(hitsBar((int) e.getX(), (int) e.getY())) {
			return true;
		}
		return false;
	}
	
	private boolean hitsButton(int x, int y) {
		float[] pt = reverseTransformPoint(x, y);
		return buttonBounds.contains((int) pt[0], (int) pt[1]);
	}
	
	private boolean hitsBar(int x, int y) {
		float[] pt = reverseTransformPoint(x, y);
		return barBounds.contains((int) pt[0], (int) pt[1]);
	}
	
/*
 * In portrait the bar is drawn after a rotation and translation of the canvas, so touch coordinates from MotionEvents
 * are mapped back into bar coordinates before they are tested against the bar's bounds.
 */
	private float[] reverseTransformPoint(int x, int y) {
		scratchPoint[0] = x;
		scratchPoint[1] = y;
		if(!gameActivity.isLandscapeMode()) {
			scratchMatrix.setTranslate(-(canvasWidth - canvasHeight), -canvasHeight);
			scratchMatrix.postRotate(90, 0, 0);
			scratchMatrix.mapPoints(scratchPoint);
		}
		return scratchPoint;
	}
	
	private void invalidateBar() {
		// barDrawBounds is in canvas coordinates, which is what the view invalidates.
		gameLayout2.invalidate(barDrawBounds);
	}
	
	public void buttonHit(MotionEvent e) {
		// In reinforce the button flips the troop direction symbol. In attack it toggles the
		// quick-all setting, and handleShaker runs after the change.
		if(gameLayout2.getGame().getStage() == Game.STAGE_REINFORCE) {
			gameActivity.playGeneralSound(SoundManager.FX_EVENT_TAP);
			troopsInOut();
		} else if(gameLayout2.getGame().getStage() == Game.STAGE_ATTACK) {
			gameActivity.playGeneralSound(SoundManager.FX_EVENT_TAP);
			SettingsManager.putQuickAll(!SettingsManager.quickAll());
			gameActivity.handleShaker();
		}
		if(!gameLayout2.getGame().isTutorial())
			gameLayout2.invalidate();
	}
	
	public boolean onUp(MotionEvent e) {
		if(slideX != 0) {
			slideX = 0;

			// Bar x of the release point: raw x in landscape, canvasHeight - y in portrait,
			// matching reverseTransformPoint.
			int comparator = gameActivity.isLandscapeMode() ? (int) e.getX() : canvasHeight - (int) e.getY();
		
			// Example: deltaX 250 in STAGE_REINFORCE gives an end of 500, so a release at 520
			// advances. In STAGE_FORTIFY the threshold is half a segment earlier.
			if(comparator > getStageEnd(true)) {
				gameLayout2.nextStage();
				gameLayout2.invalidate();
			} else
				invalidateBar();
			return true;
		} else
			return false;
	}
	
/*
 * Double-tapping inside the current stage's segment of the bar advances to the next stage.
 */
	public boolean doubleTap(MotionEvent e) {
		if(e == null || barBounds == null)
			return false;
		float pt[] = reverseTransformPoint((int) e.getX(), (int) e.getY());
		// Only counts strictly inside the span from getStageStart to getStageEnd. With width 1000
		// that is 0-500 in STAGE_REINFORCE and 500-750 one stage later.
		if((pt[1] < barBounds.top) || (pt[0] <= getStageStart()) || (pt[0] >= getStageEnd(false)))
			return false;
		gameLayout2.nextStage();
		
		return true;
	}

	private int getStageStart() {
		// STAGE_REINFORCE starts at 0. Every other stage starts at the arrow tip, (k + 1) segments
		// from the left.
		if(gameLayout2.getGame().getStage() == Game.STAGE_REINFORCE)
			return 0;
		int deltaX = barBounds.width() / 4;
		return deltaX * ((gameLayout2.getGame().getStage() - Game.STAGE_REINFORCE + 1));
	}
	
	private int getStageEnd(boolean halfDone) {
		int deltaX = barBounds.width() / 4;
		int end = deltaX * ((gameLayout2.getGame().getStage() - Game.STAGE_REINFORCE + 2));
		if(gameLayout2.getGame().getStage() == Game.STAGE_FORTIFY && halfDone)
			end -= deltaX / 2;
		return end;
	}
	
	public int getSlideMin() {
		// Same span as the progress arrow can grow over during a slide, from the arrow tip to the
		// end of the next segment.
		int deltaX = barBounds.width() / 4;
		return deltaX * ((gameLayout2.getGame().getStage() - Game.STAGE_REINFORCE + 1));
	}
	
	public int getSlideMax() {
		int deltaX = barBounds.width() / 4;
		return deltaX * ((gameLayout2.getGame().getStage() - Game.STAGE_REINFORCE + 2));
	}
		
	public int getSlideY() {
		// Vertical middle of the bar, in bar coordinates.
		return barBounds.top + drawHeight / 2;
	}
	
	public Rect getBarBounds() {
		return barBounds;
	}
	
	public Point getButtonCenter() {
		// In bar coordinates, for whichever button image was drawn last.
		return new Point(buttonBounds.centerX(), buttonBounds.centerY());
	}
	
	public void orientationChanged() {
		// The next onDraw rebuilds drawHeight, bounds, arrow and gradient.
		barBoundsValid = false;
	}
	
}

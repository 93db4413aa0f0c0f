/*
 * Draws the layer above the map: a crosshair on the target territory, two rows of dice between the
 * fighting territories, and three on-screen controls whose drawing, taps and orientation changes
 * it passes on. Every frame, state such as the view mode, the target and dice territories, the
 * game and the map-to-screen transform is read from the GameLayout2, so this class keeps no battle
 * state of its own. The arrow path and the dice bitmaps are built once in the constructor and
 * reused on every frame.
 */
package com.game.drisk.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.game.drisk.Game;
import com.game.drisk.R;
import com.game.drisk.SettingsManager;
import com.game.drisk.app.DipActivity;
import com.game.drisk.app.GameActivity;
import com.game.drisk.maps.Territory;
import com.game.drisk.ui2.CardsIcon2;
import com.game.drisk.ui2.GameLayout2;
import com.game.drisk.ui2.TroopCycle;
import com.game.drisk.ui2.ViewCycle;

public class AboveBoard {
	
	/**
	 * Gap between one die's centre and the next, converted with DipActivity.dip, while the first
	 * die's pad, DI_INITIAL_PAD, goes through GameActivity.scale.
	 */
	private final static int DI_OFFSET = 38;
	
	/**
	 * Crosshair geometry in unscaled units: the arrowheads sit on the sides of a TOTAL_SIZE square
	 * centred on the target, so their tips lie 46/2 - 4 = 19 from the centre, which is
	 * CENTER_BUFFER, the ring radius.
	 */
	private final static int TOTAL_SIZE = 46;
	private final static int CENTER_BUFFER = 19;
	private final static int DI_INITIAL_PAD = 36;
	private final static int PAD = 0;
	private final static int ARROW_SIZE = 4;
	
	private static final float RING_WIDTH = 1;
	
	private final Path arrow;
	
	private static final int []DICE_RES = {
		R.drawable.dice_1,
		R.drawable.dice_2,
		R.drawable.dice_3,
		R.drawable.dice_4,
		R.drawable.dice_5,
		R.drawable.dice_6,
		R.drawable.dice_7,
		R.drawable.dice_8,
		R.drawable.dice_9 };
	
	
	private Bitmap []dice = new Bitmap [DICE_RES.length];
	/**
	 * Half the width of the first die; used on both axes, so every die is placed as a square of
	 * dice[0]'s size.
	 */
	private int diceCenter;
	
	private Paint diceTransparentPaint;
	private Paint diceCrossPaint;
	private static final int DI_CROSS_COLOR = 0xAAAA0000;
	private static final int DI_CROSS_WIDTH = 2;
	
	private final GameLayout2 gameLayout2;

	private TroopCycle troopCycle;

	private ViewCycle viewCycle;

	private CardsIcon2 cardsIcon;
	
	public AboveBoard(GameLayout2 gameLayout2) {
		this.gameLayout2 = gameLayout2;

		arrow = new Path();	
		quadrupleArrow();
		
		loadDice();
		troopCycle = new TroopCycle(gameLayout2);
		viewCycle = new ViewCycle(gameLayout2);
		cardsIcon = new CardsIcon2(gameLayout2);
	
		diceTransparentPaint = new Paint();
		// DST_IN keeps each bitmap pixel but scales its alpha by the filter colour's alpha of
		// 0xAA, about two thirds, so unpaired dice are drawn faded.
		diceTransparentPaint.setColorFilter(new PorterDuffColorFilter(0xAA000000, PorterDuff.Mode.DST_IN));
		
		diceCrossPaint = new Paint();
		diceCrossPaint.setAntiAlias(true);
		diceCrossPaint.setColor(DI_CROSS_COLOR);
		diceCrossPaint.setStrokeWidth(DipActivity.dip(DI_CROSS_WIDTH));
	}
	
	private void loadDice() {
		for (int i = 0; i < dice.length; i++) {
			dice[i] = BitmapFactory.decodeResource(gameLayout2.getContext().getResources(), DICE_RES[i]);
		}
		
		diceCenter = dice[0].getWidth() / 2;
		
	}

	public boolean tapEvent(MotionEvent e) {
		// The || stops at the first control that consumes the tap, so later controls never see it.
		return troopCycle.tapEvent(e) || viewCycle.tapEvent(e) || cardsIcon.tapEvent(e);
	}
	
	public TroopCycle getTroopCycle() {
		return troopCycle;
	}
	
	public ViewCycle getViewCycle() {
		return viewCycle;
	}
	
	public CardsIcon2 getCardsIcon() {
		return cardsIcon;
	}
	
	
	
	// builds four inward-pointing arrowheads on the sides of a TOTAL_SIZE box
	private void quadrupleArrow() {
		// TOP
		arrow.moveTo(	GameActivity.scale(TOTAL_SIZE - ARROW_SIZE)	/ 2,	0);
		// At scale 1 the top arrowhead has its base from x 21 to 25 on the top edge and its tip at
		// (23, 4); the other three repeat this on their own edges.
		arrow.lineTo(	GameActivity.scale(TOTAL_SIZE) 				/ 2,	GameActivity.scale(ARROW_SIZE));
		arrow.lineTo(	GameActivity.scale(TOTAL_SIZE + ARROW_SIZE)	/ 2,	0);
		
		// LEFT
		arrow.moveTo(	0,	GameActivity.scale(TOTAL_SIZE - ARROW_SIZE)	/ 2);
		arrow.lineTo(	GameActivity.scale(ARROW_SIZE),	GameActivity.scale(TOTAL_SIZE) 				/ 2);
		arrow.lineTo(	0,	GameActivity.scale(TOTAL_SIZE + ARROW_SIZE)	/ 2);
		
		// BOTTOM
		arrow.moveTo(	GameActivity.scale(TOTAL_SIZE - ARROW_SIZE)	/ 2,	GameActivity.scale(TOTAL_SIZE));
		arrow.lineTo(	GameActivity.scale(TOTAL_SIZE) 				/ 2,	GameActivity.scale(TOTAL_SIZE - ARROW_SIZE));
		arrow.lineTo(	GameActivity.scale(TOTAL_SIZE + ARROW_SIZE)	/ 2,	GameActivity.scale(TOTAL_SIZE));
		
		// RIGHT
		arrow.moveTo(	GameActivity.scale(TOTAL_SIZE),	GameActivity.scale(TOTAL_SIZE - ARROW_SIZE)	/ 2);
		arrow.lineTo(	GameActivity.scale(TOTAL_SIZE - ARROW_SIZE),	GameActivity.scale(TOTAL_SIZE) 				/ 2);
		arrow.lineTo(	GameActivity.scale(TOTAL_SIZE),	GameActivity.scale(TOTAL_SIZE + ARROW_SIZE)	/ 2);
		
	}
	
	/**
	 * Layers are drawn in order, so later ones paint over earlier ones: crosshair, dice, the two
	 * cycles, then the cards icon; the crosshair and dice are skipped when their territory is off
	 * screen.
	 */
	public void onDraw(Canvas canvas) {
		
		Territory t = gameLayout2.getTargetTerritory();
		if (gameLayout2.getViewMode().draw(7) && t != null && gameLayout2.isTerritoryVisible(t)) {
			drawCrossHair(canvas, t);
		}
		
		if (gameLayout2.getViewMode().draw(5) && gameLayout2.drawDice() && gameLayout2.isTerritoryVisible(gameLayout2.getDiceTarget())) {
			drawDice(canvas);
		}
	
		if (gameLayout2.getViewMode().getView(3) == 0) {

			troopCycle.onDraw(canvas);
			viewCycle.onDraw(canvas);
		
		}
		

		// The cards icon appears only once the stage is past STAGE_PLACING.
		if (gameLayout2.getViewMode().getView(1) == 0 && gameLayout2.getGame().getStage() > Game.STAGE_PLACING) {
			
			cardsIcon.onDraw(canvas);
			
		} 
	}
	
	/**
	 * Draws nothing unless combat uses one of the two dice modes and the game holds both an attack
	 * roll and a defence roll.
	 */
	private void drawDice(Canvas canvas) {		
		// if required ruleset
		if (SettingsManager.combatResolution() == SettingsManager.COMBAT_DICE_6
				|| SettingsManager.combatResolution() == SettingsManager.COMBAT_DICE_9) {
			
			int [] attackDi = gameLayout2.getGame().getAttackDi();
			int [] defendDi = gameLayout2.getGame().getDefendDi();		
			
			if (attackDi != null && defendDi != null) {
				
				Point attacker = gameLayout2.getDiceCurrent().getCenter();
				Point defender = gameLayout2.getDiceTarget().getCenter();
				
				float angle = DrawingUtil.angle(attacker, defender);
				
				int mapWidth = canvas.getWidth();
				// When DrawingUtil.mapWrap judges the distance as wrapping against the canvas
				// width, both rows turn by pi.
				if (DrawingUtil.mapWrap(DrawingUtil.distance(attacker, defender), mapWidth)) {
					angle += (float)Math.PI;
				}
				
				// Attacker dice run toward the defender and defender dice run the other way, back
				// toward the attacker. Each start is a new copy of the centre, so the Point
				// returned by getCenter is never the one that drawDiceAlong moves. Only the
				// attacker passes true, so a tie crosses out the attacker's die.
				drawDiceAlong( canvas, new Point(gameLayout2.getDiceCurrent().getCenter()), attackDi, defendDi, angle, true);
				
				drawDiceAlong( canvas, new Point(gameLayout2.getDiceTarget().getCenter()), defendDi, attackDi, angle + (float)Math.PI, false);
	
				
			}
		}
		
	}
	
	private void drawCrossHair(Canvas canvas, Territory t) {
				
		Point center = t.getCenter();
		// Territory centres are in map coordinates; every shape below is drawn around this screen
		// point.
		center = gameLayout2.transform(center);
		
		Paint paint = new Paint();
		paint.setColor(gameLayout2.getMapDrawable().getTargetColorLine());
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(GameActivity.scale(RING_WIDTH));
		
		// X
		canvas.drawLine(	0,
							center.y,
							center.x - GameActivity.scale(CENTER_BUFFER + ARROW_SIZE),
							center.y,						
							paint);
		
		canvas.drawLine(	center.x + GameActivity.scale(CENTER_BUFFER + ARROW_SIZE),
							center.y,
							canvas.getWidth(),
							center.y,						
							paint);		
		
		// Y
		canvas.drawLine(	center.x,
							0,
							center.x,
							center.y - GameActivity.scale(CENTER_BUFFER + ARROW_SIZE),							
							paint);
		
		canvas.drawLine(	center.x,
							center.y + GameActivity.scale(CENTER_BUFFER + ARROW_SIZE),
							center.x,
							canvas.getHeight(),								
							paint);		
		
		paint.setAntiAlias(true);
		
		// ARROW HEAD
		paint.setColor(gameLayout2.getMapDrawable().getTargetColorArrow());
		paint.setStyle(Paint.Style.FILL);
		
		Path dst = new Path();
		// offset writes the shifted path into dst and leaves arrow where it was, so the template
		// can be reused next frame; the shift of half the box centres it on the target.
		arrow.offset(	center.x - GameActivity.scale(TOTAL_SIZE) / 2,
						center.y - GameActivity.scale(TOTAL_SIZE) / 2,
						dst);
		canvas.drawPath(dst, paint);
		
		
		// RING
		RectF outline = new RectF(	center.x - GameActivity.scale(CENTER_BUFFER),
									center.y - GameActivity.scale(CENTER_BUFFER),
									center.x + GameActivity.scale(CENTER_BUFFER),
									center.y + GameActivity.scale(CENTER_BUFFER)													
								);

		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(GameActivity.scale(RING_WIDTH));
		
		paint.setColor(gameLayout2.getMapDrawable().getTargetColorRing());
		
		canvas.drawOval(outline, paint);
		
	}
	
	/**
	 * The first centre lies scale(DI_INITIAL_PAD) out from start and the rest follow at
	 * dip(DI_OFFSET) steps. Both arrays are read from their ends: with dice {6,4,1} against {5,3},
	 * 1 meets 3 and 4 meets 5, so both are active and crossed out; 6 has no partner, so it is
	 * faded and not crossed.
	 */
	private void drawDiceAlong(Canvas canvas, Point start, int [] dice, int [] opposingDice, float angle, boolean rotateActive) {

		start = gameLayout2.transform(start);
		
		Point diCenter = start;
		
		DrawingUtil.offsetAlong(diCenter, angle, GameActivity.scale(DI_INITIAL_PAD));
		
		for (int i = 0; i < dice.length; i++) {		
			
			// flipping alignment makes output look backwards
			drawDi(canvas,
					diCenter,
					dice[dice.length - 1 - i],

					i < opposingDice.length,
					
					i < opposingDice.length
					
					? crossOut( dice[dice.length - 1 - i], 
							opposingDice[opposingDice.length - 1 - i],
							rotateActive)
					
					: false					
				);
			
			// diCenter is start itself, so each step moves it in place to the next centre.
			DrawingUtil.offsetAlong(diCenter, angle, DipActivity.dip(DI_OFFSET));
		}
	}
	
	private void drawDi(Canvas canvas, Point position, int di, boolean active, boolean crossOut) {
		// Die values start at 1, hence di - 1; a null paint draws the bitmap fully opaque.
		canvas.drawBitmap(dice[di - 1], position.x - diceCenter, position.y - diceCenter, active ? null : diceTransparentPaint);
		
		if (crossOut) {
			drawCrossOut(canvas, position);
		}
	}
	
	private void drawCrossOut(Canvas canvas, Point position) {			
		canvas.drawLine(position.x - diceCenter, position.y - diceCenter, position.x + diceCenter, position.y + diceCenter, diceCrossPaint);
		canvas.drawLine(position.x + diceCenter, position.y - diceCenter, position.x - diceCenter, position.y + diceCenter, diceCrossPaint);
	}
	
	
	// the lower di is crossed out; on a tie the active side loses
	private boolean crossOut(int myDi, int opposingDi, boolean activeRotate) {
		// With 5 against 5, the attacker (true) is crossed out and the defender (false) is not.
		if (myDi != opposingDi) {
			return myDi < opposingDi;
		} else {
			return activeRotate;
		}
	}

	public void orientationChanged() {		
		
		troopCycle.orientationChanged();
		viewCycle.orientationChanged();
		cardsIcon.orientationChanged();
	}
	
}

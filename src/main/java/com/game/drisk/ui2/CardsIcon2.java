/*
 * Draws the current player's cards button: the card bitmap, with the player colour filter enabled
 * and faded unless that player can redeem now, plus the card count as white text over a black
 * outline. In portrait the count is rotated by -90 degrees and the icon is anchored at the bottom
 * instead of the left. A tap opens the card layout through the game layout, but only outside
 * tutorials and once the stage reaches reinforce.
 */
package com.game.drisk.ui2;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Point;
import android.graphics.RectF;

import com.game.drisk.Game;
import com.game.drisk.Player;
import com.game.drisk.R;
import com.game.drisk.SettingsManager;
import com.game.drisk.SoundManager;
import com.game.drisk.app.GameActivity;

public class CardsIcon2 extends GamePlayerButton {	
	/**
	 * Alpha for an icon with nothing to redeem; a highlighted icon draws fully opaque at 0xFF.
	 */
	private static final int ALPHA_FADE = 144;
	private static final int CARDS_ICON_SIDE = 8; // Padding on the left for landscape, on the bottom for portrait
	
	public static final float TEXT_LEFT = 3.5f, TEXT_STROKE = 2.0f, TEXT_STROKE_SMALL = 1.5f;
	public static final int TEXT_SIZE = 18;
	public static final int TEXT_TOP = 8;
	
	private final Bitmap mBitmap;
	private final Matrix mScratchMatrix = new Matrix();

	public CardsIcon2(GameLayout2 gameLayout) {
		super(gameLayout);
		
		Resources res = gameLayout.getResources();
		mBitmap = BitmapFactory.decodeResource(res, R.drawable.cards);
		
		Paint paint = getPaint();
		
		paint.setTextAlign(Align.CENTER);
		paint.setTextSize(GameActivity.dip(TEXT_SIZE));
		paint.setStrokeWidth(GameActivity.dip(TEXT_STROKE));
	}
	
	@Override
	public Bitmap getBitmap() {
		return mBitmap;
	}
	
	@Override
	public boolean useColorFilterPlayer() {
		return true;
	}
	
	@Override
	protected void setPostTranslate(Matrix mat, Canvas canvas, boolean isLandscape) {
		if(isLandscape) {
			mat.postTranslate(CARDS_ICON_SIDE,
					(canvas.getHeight() - mBitmap.getHeight()) / 2);
		} else {
			// Portrait swaps the bitmap's sides: for a 400x80 canvas and a 40x30 bitmap, x = 200 -
			// 30 = 170 and y = 80 - 40 - 8 = 32.
			mat.postTranslate(canvas.getWidth() / 2 - mBitmap.getHeight(),
					canvas.getHeight() - mBitmap.getWidth() - CARDS_ICON_SIDE);
		}		
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		Paint paint = getPaint();
		
		Player player = getGameLayout().getGame().getCurrentPlayer();
				
		if(player != null) {
			final int cards = player.numCards();
					      
			final int alpha = (isHighlighted(player) ? 0xFF : ALPHA_FADE);
			
			paint.setAlpha(alpha);
			
			super.onDraw(canvas);
			
			// Card style -1 means cards are disabled
			if(SettingsManager.cardStyle() != SettingsManager.CARD_STYLE_OFF) {
				// Cleared so the count text is not tinted by the player colour used for the
				// bitmap.
				paint.setColorFilter(null);
				drawText(canvas, alpha, cards);
			}
		}
	}
	
	private void drawText(Canvas canvas, int alpha, int cards) {
		final boolean isLandscape = getGameLayout().getGameActivity().isLandscapeMode();
		
		RectF area = getBounds();
   
		canvas.save();		
		// In portrait, setRotate overwrites this copied matrix, so the text rotates about the
		// origin before moving to the icon centre; landscape keeps the canvas matrix and only
		// translates it.
		canvas.getMatrix(mScratchMatrix);
		
		if(!isLandscape) {
			mScratchMatrix.setRotate(-90.0f);
		}
		
		mScratchMatrix.postTranslate(area.centerX(), area.centerY());
   
		canvas.setMatrix(mScratchMatrix); 
   
		Paint paint = getPaint();
   
		// Draw the black part of the text and number
		paint.setColor(Color.BLACK);
		// setColor also resets alpha to the colour's own opaque value, so the fade must be applied
		// again after it.
		paint.setAlpha(alpha);
		// The stroke pass draws first and the fill pass covers its inside, leaving a black outline
		// around white digits.
		paint.setStyle(Style.STROKE);
		
		canvas.drawText(Integer.toString(cards), GameActivity.dip(TEXT_LEFT), GameActivity.dip(TEXT_TOP), paint);
   
		// Draw the white part of the text and number
		paint.setColor(Color.WHITE);
		paint.setAlpha(alpha);
		paint.setStyle(Style.FILL);
		canvas.drawText(Integer.toString(cards), GameActivity.dip(TEXT_LEFT), GameActivity.dip(TEXT_TOP), paint);
   
		canvas.restore();
	}
	
	private boolean isHighlighted(Player player) {
		boolean highlight = false;
		// If we conquered this turn, we already have a card
		if(!player.hasConqueredTerritory()) {
			// Flash if we have enough cards
			if(!getGameLayout().getGame().isMultiplayer()) {
				highlight = player.canRedeem();
			} else {
				// In multiplayer only the local player's own icon flashes; other players' turns
				// stay faded.
				if(getGameLayout().getGame().getLocalPlayer().getId() == player.getId()) {
					highlight =  player.canRedeem();
				}
			}
		}
		
		return highlight;
	}
	
	@Override
	public boolean buttonHit() {
		boolean hit = false;
		
		// No clicking cards during a tutorial
		if (!getGameLayout().getGame().isTutorial()) {
			// Make sure we're in a game state where we can exchange cards
			if(getGameLayout().getGame().getStage() >= Game.STAGE_REINFORCE) {
				// Returns true only when the layout was opened; otherwise no sound plays and
				// nothing is shown.
				showCardLayout();
				hit = true;
			}
		}
		
		return hit;
	}
		
	public void showCardLayout() {
		getGameLayout().getGameActivity().playGeneralSound(SoundManager.FX_EVENT_TAP);
		getGameLayout().showCards();
	}
	
	public Point getCenter() {
		// The float bounds centre is truncated to whole pixels.
		return new Point((int)getBounds().centerX(), (int)getBounds().centerY());
	}
}

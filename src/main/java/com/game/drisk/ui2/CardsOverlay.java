package com.game.drisk.ui2;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.Shader.TileMode;
import android.view.MotionEvent;
import android.view.View;

import com.game.drisk.Game;
import com.game.drisk.Player;
import com.game.drisk.R;
import com.game.drisk.SettingsManager;
import com.game.drisk.app.DipActivity;
import com.game.drisk.app.GameActivity;
import com.game.drisk.ui.LandscapeView;

/*
 * The overlay when "cards" icon is pressed in the game
 * displays a picture of three cards and stats about each player
 * cards are unavailable when it's not your turn, or when you're not onthe reinforce phase
 */
public class CardsOverlay extends LandscapeView {
	/**
	 * Alpha 0xBB darkens the game underneath while leaving it visible.
	 */
	public static final int MASK_COLOR = 0xBB000000; // Mask for the overlay
	public static final int MESSAGE_COLOR = 0xFFFFFFFF; // White overlay message
	public static final int MESSAGE_SIZE = 14;
	public static final int MESSAGE_OFFSET_Y = 40; // Offset downward for the message
	
	private static final int MESSAGE_LINE_HEIGHT = 22;
	
	private static final int CARDS_OFFSET_Y = -48; // Upward offset for the cards from center
	private static final int CARDS_PADDING_X = 16; // Padding between each card
		
	private static final float CARD_STACK_SCALE = 0.9f; // Amount to scale the cards of a stack
	private static final int CARD_STACK_OFFSET_X = 6; // Amount to offset an inner card to the left
	
	private static final int NEXT_SET_OFFSET_Y = -72; // Offset upward for the "next card set bonus" message
	
	private static final int STAT_BAR_WIDTH = 256; // Width of a single stat bar
	private static final int STAT_BAR_PADDING = 2; // Transparent padding between the background and bar and a CMYK icon
	
	private static final int STAT_PAD_X = 4; // Text padding from the left of the stat bar
	private static final int STAT_OFFSET_Y = 6; // Vertical text alignment
	
	private static final int STAT_BAR_SPACING = 4; // Amount of spacing between each player's statistics
	
	private final GameActivity mGameActivity; // The activity that creates this
	private final Paint mPaint; // Paint for text and images
	
	private Bitmap mCardIcon; // The icon on the left side
	
	private final Bitmap[] mCardBitmaps; // The bitmaps of each card type
	private final RectF[] mCardBounds; // The dimensions of each card in screen coordinates
	
	private int mCardHighlight = -1; // The card icon to hightlight when displaying cards
	
	private final RectF mScratchRect = new RectF(); // Scratch RectF
	private final Matrix mScratchMatrix = new Matrix(); // Scratch matrix
	
	public CardsOverlay(GameActivity activity) {
		super(activity);
		
		mGameActivity = activity;
		
		mCardIcon = BitmapFactory.decodeResource(mGameActivity.getResources(), R.drawable.cards);
		// Replaces the decoded icon with a copy at three quarters of its size. For example, 64x48
		// becomes 48x36.
		mCardIcon = Bitmap.createScaledBitmap(mCardIcon, 3*mCardIcon.getWidth()/4, 3*mCardIcon.getHeight()/4, true);
				
		// Setup the card bitmap and its bounds
		mCardBitmaps = new Bitmap[] {
				BitmapFactory.decodeResource(mGameActivity.getResources(), R.drawable.card_type1),
				BitmapFactory.decodeResource(mGameActivity.getResources(), R.drawable.card_type2),
				BitmapFactory.decodeResource(mGameActivity.getResources(), R.drawable.card_type3)
		};
		
		// Bounds start at the origin. A left edge of 0 tells drawCardsBlock the cards still need
		// placing, and orientationChanged restores this state.
		mCardBounds = new RectF[] {
			new RectF(0, 0, mCardBitmaps[0].getWidth(), mCardBitmaps[0].getHeight()),
			new RectF(0, 0, mCardBitmaps[1].getWidth(), mCardBitmaps[1].getHeight()),
			new RectF(0, 0, mCardBitmaps[2].getWidth(), mCardBitmaps[2].getHeight())
		};
		
		// Setup the paint
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setTextAlign(Align.CENTER);
		mPaint.setTextSize(DipActivity.dip(MESSAGE_SIZE));
		mPaint.setStrokeWidth(GameActivity.dip(CardsIcon2.TEXT_STROKE_SMALL));
		
		// Starts hidden. A touch anywhere while visible hides it again, except on a card during a
		// redeemable turn.
		setVisibility(View.INVISIBLE);
	}
	
	/*
	 * Draws a mask over the canvas and the card stats
	 */
	@Override
	protected void landscapeDraw(Canvas canvas) {
		canvas.drawColor(MASK_COLOR);
		
		// Draw the cards and the stat bars at the correct locations
		// Cards are on top, at the center of the second "pane" of two pane layout
		// (on the right side of the screen in landscape). On portrait they are below
		// the center
		if(mGameActivity.isLandscapeMode()) {
			drawLandscape(canvas);
		} else {
			drawPortrait(canvas);
		}
	}
	
	/*
	 * Draw the stats and cards overlay for landscape (two pane)
	 */
	private void drawLandscape(Canvas canvas) {
		// Draw the cards
		drawCardsBlock(canvas, true, GameActivity.scale(96), canvas.getHeight() / 2);
		
		// Draw the stat bars
		drawStatsBlock(canvas, true, canvas.getWidth() / 2 + GameActivity.scale(96), canvas.getHeight() / 2);
	}
	
	/*
	 * Draw the stats and cards overlay for portrait (one pane)
	 */
	private void drawPortrait(Canvas canvas) {
		// Stats are rotated by 90 degrees
		
		int bottomOffset = mGameActivity.getGameLayout().getGameBar().getBarBounds().height();
		
		// Draw the cards
		drawCardsBlock(canvas, false, canvas.getWidth() - bottomOffset - GameActivity.scale(64), canvas.getHeight() / 2);
		
		// Draw the stats
		drawStatsBlock(canvas, false, GameActivity.scale(32) + (mCardIcon.getHeight() + GameActivity.scale(8)) * 3, canvas.getHeight() / 2);		
	}
	
	/*
	 * Draws the stats of each player 
	 */
	private void drawStatsBlock(Canvas canvas, boolean isLandscape, int centerX, int centerY) {
		canvas.save();
		
		canvas.getMatrix(mScratchMatrix);
		
		// Get this game's player
		final Player players[] = mGameActivity.getGame().getMap().getPlayers();
		
		// Rotate 90 degrees for one pane
		if(isLandscape) {
			mScratchMatrix.setTranslate(centerX, centerY);
		} else {
			mScratchMatrix.setRotate(-90);
			mScratchMatrix.postTranslate(centerX, centerY);
		}
		
		canvas.setMatrix(mScratchMatrix);
		
		// Center the stat lines vertically around the origin
		final int height = mCardIcon.getHeight() + GameActivity.scale(8);
		// Centers the block on the origin. For example, 4 players with a line height of 44 start
		// at -88. drawStatLine steps by the same height: icon plus scale(4) bar, plus scale(4)
		// gap.
		final int startY = -(players.length * height) / 2;
		
		// Draw a line of stats for each player
		for(int i = 0; i < players.length; i++) {
			drawStatLine(canvas, players[i], startY, i);
		}
		
		canvas.restore();
	}
	
	private void drawStatLine(Canvas canvas, Player player, int startY, int index) {
		// Draw a black shadow for the stat bar
		mPaint.setColor(Color.BLACK);
		
		// Setup the positions for the bar
		int barHeight = mCardIcon.getHeight() + GameActivity.scale(4);
		int top = startY + (barHeight + GameActivity.scale(4)) * index;
		int left = -GameActivity.scale(128);
		int right = GameActivity.scale(128);
		
		// Fill the bar with translucent black
		mPaint.setShader(new LinearGradient(0, top, 0, top + barHeight, 0xAA222222, 0xCC000000, TileMode.CLAMP));		
		mScratchRect.set(left, top, right, top + barHeight);
		canvas.drawRoundRect(mScratchRect, GameActivity.scale(4), GameActivity.scale(4), mPaint);
		
		// The shader must be cleared before the icon and text, or they would be painted with the
		// gradient.
		mPaint.setShader(null);
		
		// Draw the CMYK icon behind the number of cards
		mPaint.setColorFilter(GameLayout2.getColorFilter(player.getId()));
		
		// Draw the CMYK icon
		left += GameActivity.scale(2);
		top += GameActivity.scale(2);
		
		canvas.drawBitmap(mCardIcon, left, top, mPaint);
		
		mPaint.setColorFilter(null);
		
		// Setup the position we draw the text at
		left += mCardIcon.getWidth() / 2;
		top += mCardIcon.getHeight() / 2;
		
		// Count the number of cards the player has
		final boolean dead = (mGameActivity.getGame().getMap().getTerritoryCount(player) == 0);
		// A player with no territories is shown with 0 cards, and that line is struck through.
		final int cards = dead ? 0 : player.numCards();
		
		// Draw the black part of the text and number
		mPaint.setColor(Color.BLACK);
		mPaint.setStyle(Style.STROKE);
		canvas.drawText(Integer.toString(cards), left + GameActivity.dip(2.625f), top + GameActivity.dip(STAT_OFFSET_Y), mPaint);
		
		// Draw the white part of the text and number
		mPaint.setColor(Color.WHITE);
		mPaint.setStyle(Style.FILL);
		canvas.drawText(Integer.toString(cards), left + GameActivity.dip(2.625f), top + GameActivity.dip(STAT_OFFSET_Y), mPaint);
		
		// Draw the stats of that player
		mPaint.setTextAlign(Align.LEFT);
		// The original flags are restored after the text, so the strike-through does not carry
		// over to the next player's line.
		int flags = mPaint.getFlags();
		if(dead) mPaint.setFlags(flags | Paint.STRIKE_THRU_TEXT_FLAG);
		
		int territoryCount = mGameActivity.getGame().getMap().getTerritoryCount(player);
		String troops = Integer.toString(mGameActivity.getGame().getMap().getTroopCount(player));
		String reinforce = Integer.toString(mGameActivity.getGame().getMap().getReinforceAmount(player));
		String territoryCountText = Integer.toString(territoryCount);
		
		// Fog of war hides the numbers of AI players and, in multiplayer, of everyone but the
		// local player. Zeroing territoryCount makes a hidden line use the plural string.
		if(SettingsManager.fogOfWar()) {
			if(player.isAI() || mGameActivity.getGame().isMultiplayer()) {
				if(mGameActivity.getGame().isMultiplayer()) {				
					if(mGameActivity.getGame().getLocalPlayer() != player) {
						troops = reinforce = territoryCountText = "?";
						territoryCount = 0;
					}
				}
				
				if(player.isAI()) {
					troops = reinforce = territoryCountText = "?";
					territoryCount = 0;
				}
			}
		}
		
		String playerNumbers = mGameActivity.getResources().getString(territoryCount == 1 ? R.string.player_numbers_troops_single : R.string.player_numbers_troops_plural, troops, reinforce, territoryCountText);
				
		canvas.drawText(playerNumbers, left + mCardIcon.getWidth() / 2 + GameActivity.dip(4), top + GameActivity.dip(STAT_OFFSET_Y), mPaint);
		
		mPaint.setFlags(flags);
		// Other text in this overlay is drawn centered, so the alignment is put back.
		mPaint.setTextAlign(Align.CENTER);
	}
	
	/*
	 * Draws the cards at their correct locations.
	 */
	private void drawCardsBlock(Canvas canvas, boolean isLandscape, int centerX, int centerY) {
		// One card is drawn in the center. A card to the left and right slightly above and touching are drawn
		
		// Compute the card bounds only once (reset on orientation change)
		if(mCardBounds[0].left == 0) {
			// First card
			final int cardWidth = mCardBitmaps[0].getWidth();
			// All three cards are placed using the first card's width, with a gap of
			// CARDS_PADDING_X between cards. Example: width 100, padding 16 and centerX 500 give
			// lefts of 334, 450 and 566.
			mCardBounds[0].offsetTo(centerX - (cardWidth / 2 + cardWidth + DipActivity.dip(CARDS_PADDING_X)), DipActivity.dip(CARDS_OFFSET_Y) + centerY);
		
			// Second card (center)
			mCardBounds[1].offsetTo(centerX - cardWidth / 2, DipActivity.dip(CARDS_OFFSET_Y) + centerY);
			
			// Third card
			mCardBounds[2].offsetTo(cardWidth / 2 + DipActivity.dip(CARDS_PADDING_X) + centerX, DipActivity.dip(CARDS_OFFSET_Y) + centerY);
			
			if(!isLandscape) {
				for(int i = 0; i < 3; i++) {
					// Turns each rect a quarter turn about the block center. mapRect keeps them
					// axis-aligned so onTouchEvent can hit-test them in view coordinates.
					mScratchMatrix.setRotate(-90, centerX, centerY);
					mScratchMatrix.mapRect(mCardBounds[i]);
				}
			}
		}
		
		// Draw each card
		for(int i = 0; i < mCardBitmaps.length; i++) {
			drawCards(canvas, isLandscape, i);
		}
		
		canvas.save();
		
		// Start in the correct location
		canvas.getMatrix(mScratchMatrix);
		
		// The text transform starts from identity, not from the canvas matrix just read.
		mScratchMatrix.reset();
		if(!isLandscape) {
			mScratchMatrix.setRotate(-90);
		}
		
		mScratchMatrix.postTranslate(centerX, centerY);
		canvas.setMatrix(mScratchMatrix);
		
		mPaint.setColor(0xFFFFFFFF);
		
		// Card style 2 has no trade-in bonus message, -1 means cards are disabled
		if(SettingsManager.cardStyle() != SettingsManager.CARD_STYLE_VALUES && SettingsManager.cardStyle() != SettingsManager.CARD_STYLE_OFF) {
			// Draw the "next card bonus" message
			String tradeInMessage = String.format(mGameActivity.getResources().getString(R.string.next_cards), mGameActivity.getGame().cardTroops());
			drawCardText(canvas, new String[] { tradeInMessage }, 0, DipActivity.dip(NEXT_SET_OFFSET_Y));
		}
		
		// Draw the message after the cards
		drawCardText(canvas, getCardsText().split("\n"), 0, DipActivity.dip(MESSAGE_OFFSET_Y));
				
		canvas.restore();		
	}
	
	/*
	 * Draws the stack of cards of one type.
	 */
	private void drawCards(Canvas canvas, boolean isLandscape, int cardID) {
		// Stacked copies shrink by CARD_STACK_SCALE per layer, and the last copy is drawn on top
		// at full size. With 3 cards the scales are 0.81, 0.9 and 1.0, and the landscape x offsets
		// are 18, 12 and 6 pixels.
		final int count = mGameActivity.getGameLayout().getCardCount(cardID);
		
		// Draw each card in the stack
		for(int i = 0; i < count; i++) {
			// Scale is based on how far into the stack the card is
			float scale = (float)Math.pow(CARD_STACK_SCALE, count - i - 1);
			
			float x, y;
			
			if(isLandscape) {
				x = mCardBounds[cardID].left - CARD_STACK_OFFSET_X * (count - i);
				y = mCardBounds[cardID].top;
			} else {
				x = mCardBounds[cardID].left;
				y = mCardBounds[cardID].top + CARD_STACK_OFFSET_X * (count - i);
			}
			
			mScratchMatrix.setScale(scale, scale);
			
			mScratchMatrix.postTranslate(x, y);
			
			// Rotate in portrait mode
			if(!isLandscape) {
				// Pivots on the center of the unscaled bitmap at its stacked position.
				mScratchMatrix.postRotate(-90, x + mCardBitmaps[cardID].getWidth() / 2, y + mCardBitmaps[cardID].getHeight() / 2);
			}
			
			// Highlight 3 means one card of each type
			if(mCardHighlight == cardID || (mCardHighlight == 3 && i == count - 1)) {
				mPaint.setColorFilter(GameLayout2.getColorFilter(mGameActivity.getGame().getLocalPlayer().getId()));
			}
				
			// Draw at the correct position with the correct matrix
			canvas.drawBitmap(mCardBitmaps[cardID], mScratchMatrix, mPaint);
			
			// Cleared after each copy so only highlighted cards carry the tint.
			mPaint.setColorFilter(null);
		}
	}
	
	/*
	 * Draw each line of the array of strings
	 */
	private void drawCardText(Canvas canvas, String[] lines, int x, int y) {
		for(int i = 0; i < lines.length; i++) {
			canvas.drawText(lines[i], x, y + DipActivity.dip(MESSAGE_LINE_HEIGHT) * i, mPaint);
		}
	}
	
	/*
	 * Returns the correct string resource for whether the cards can be turned in, have cards already, or can't use cards at this time
	 */
	private String getCardsText() {
		// Checks run in order: cards disabled, no cards, not this account's turn, then redeemable
		// in the reinforce stage. Anything else falls through to the generic message.
		if(SettingsManager.cardStyle() == SettingsManager.CARD_STYLE_OFF) {
			return mGameActivity.getResources().getString(R.string.disabled_cards);
		} else if(mGameActivity.getGameLayout().getCardCount(-1) == 0) {
			return mGameActivity.getResources().getString(R.string.no_cards);
		} else if(!mGameActivity.getGame().isAccountTurn()) {
			return mGameActivity.getResources().getString(R.string.cannot_cards_turn);
		} else if(mGameActivity.getGame().getStage() == Game.STAGE_REINFORCE && !mGameActivity.getGame().getCurrentPlayer().hasConqueredTerritory()) {				
			if(!mGameActivity.getGame().getLocalPlayer().canRedeem()) {
				return mGameActivity.getResources().getString(R.string.no_redeemable_cards);
			} else {				
				return String.format(mGameActivity.getResources().getString(R.string.redeem_cards), mGameActivity.getGame().cardTroops());
			}
		}
		
		return mGameActivity.getResources().getString(R.string.cannot_cards);
	}
	
	/*
	 * Only responds to card hits when we are on the reinforce phase
	 */
	@Override
	public boolean onTouchEvent(MotionEvent evt) {
		boolean continuePass = true;
		
		// Returns true whenever visible, so the game underneath gets no touches. Returns false
		// while hidden.
		if(getVisibility() == View.VISIBLE) {
			// Only allow card redemption during the reinforce phase
			if(mGameActivity.getGame().getStage() == Game.STAGE_REINFORCE && mGameActivity.getGame().isAccountTurn()
					&& !mGameActivity.getGame().getCurrentPlayer().hasConqueredTerritory()) {				
				// Check if any of the cards were hit
				for(int i = 0; i < mCardBounds.length; i++) {
					if(mCardBounds[i].contains(evt.getX(), evt.getY())) {
						cardHit(evt, i); // This card was hit, handle it
						// A touch on a card keeps the overlay open, so the press can highlight and
						// the release can redeem.
						return continuePass;
					}
				}
				
				// A touch outside every card clears the highlight before the overlay closes.
				mCardHighlight = -1;
			}
			
			// Cancel the cards overlay if nothing was clicked on or cannot redeem cards
			setVisibility(View.INVISIBLE);
		} else {
			continuePass = false;
		}
		
		return continuePass;
	}
	
	/*
	 * Redeem three of the same card type or one of each type if each card is possessed
	 */
	public void cardHit(MotionEvent evt, int cardID) {
		Player player = mGameActivity.getGame().getLocalPlayer(); // This game's human active player
		
		// Lifted finger, redeem these cards
		if(evt.getAction() == MotionEvent.ACTION_UP) {
			// One of each type takes priority over a set of cardID, and 3 asks redeemCards for one
			// of each. With neither, the overlay stays open.
			mCardHighlight = -1;
			// Get the cards and continue to playing game if we have cards
			if(player.hasOneEach()) {
				mGameActivity.getGame().redeemCards(player, 3);
				setVisibility(View.INVISIBLE);
			} else if(player.hasSet(cardID)) {
				mGameActivity.getGame().redeemCards(player, cardID);
				
				setVisibility(View.INVISIBLE);
			}
		} else {
			// Highlight the set
			if(player.hasOneEach()) {
				mCardHighlight = 3;
			} else if(player.hasSet(cardID)) {
				mCardHighlight = cardID;
			}
			
			// Presses and moves only change the highlight, so a redraw is requested here.
			invalidate();
		}
	}
	
	/**
	 * Putting every left edge back at 0 makes the next draw place the cards for the new
	 * orientation.
	 */
	public void orientationChanged() {
		// Recompute the card bounds from the cards' own sizes
		for(int i = 0; i < mCardBounds.length; i++) {
			mCardBounds[i].set(0, 0, mCardBitmaps[i].getWidth(), mCardBitmaps[i].getHeight());
		}
		invalidate();
	}
	
	/*
	 * Gets the center of the displayed cards so animations appear
	 * from here
	 */
	public Point getCardCenter() {
		// Until the first draw places the cards, this is the center of the middle card's bitmap at
		// the origin.
		return new Point((int)mCardBounds[1].centerX(), (int)mCardBounds[1].centerY());
	}
}

package com.game.drisk.ui.overlay;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.game.drisk.R;
import com.game.drisk.app.GameActivity;
import com.game.drisk.ui.LandscapeView;

/**
 * Responsible for the sliding chat/menu panel, which is an animated menu option.
 * 
 */
public class OverlaySlider extends LandscapeView {
	private Overlay overlay;
	private int topMiddle;

	private static final int SLIDE_OPEN_STEP = -80;
	private static final int SLIDE_CLOSE_STEP = 80;
	private static final int SLIDE_STEP_PAUSE = 50;

	private static final int BUTTON_TOP_BOTTOM_MARGIN = -32;

	private boolean slidingClosed;
	private boolean chatNewVisible;
	private final Bitmap chatNew;
	private boolean timeWarningVisible;
	private final Bitmap timeWarning;

	private int slidePos;
	private int slideTarget;
	private int slideTargetOpen = 0;
	private int slideTargetClose = -1;
	private Rect buttonBounds;

	private Matrix iconMatrix = new Matrix();

	/**
	 * Constructor
	 * 
	 * @param overlay
	 */
	public OverlaySlider(Overlay overlay) {
		super(overlay.getContext());
		this.overlay = overlay;
		topMiddle = -1;

		slidingClosed = false;
		chatNewVisible = false;
		chatNew = BitmapFactory.decodeResource(overlay.getResources(),
				R.drawable.chat_new);
		timeWarningVisible = false;
		timeWarning = BitmapFactory.decodeResource(overlay.getResources(),
				R.drawable.icon_time);

		setSlidePos(slideTargetClose);
		setFocusable(true);
		setFocusableInTouchMode(true);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		Bitmap overlayMiddle = overlay.getOverlayMiddle();
		slideTargetClose = getWidth() - overlayMiddle.getWidth();
		topMiddle = (getHeight() - overlayMiddle.getHeight()) / 2;
		setSlidePos(slideTargetClose);
		slideTarget = slidePos;
		buttonBounds = new Rect(slideTargetClose, topMiddle - BUTTON_TOP_BOTTOM_MARGIN,
				getWidth(), topMiddle + overlayMiddle.getHeight() + BUTTON_TOP_BOTTOM_MARGIN);

		updateOverlayMargins();
		updateButtonBounds();
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		boolean hitSomething = false;

		if (buttonBounds != null) {
			if (buttonBounds.contains((int) e.getX(), (int) e.getY())) {
				Log.v("drisk-o", "button hit");
				hitSomething = true;

				if (overlay.getActivity() != null
						&& overlay.getActivity() instanceof GameActivity) {
					((GameActivity) overlay.getActivity()).hideMenu();
				}
				if (e.getAction() == MotionEvent.ACTION_UP
						&& (slidePos == slideTarget)) {
					slideIt();
				}
			} else if (isOpen()) {
				hitSomething = true;
			}
		}
		return hitSomething;
	}

	// Action
	/**
	 * Perform slide action
	 */
	public void slideIt() {
		Log.v("drisk-o", "slideIt");
		slideTarget = (slidingClosed ? slideTargetClose : slideTargetOpen);
		setSlidePos(slideTarget);
		updateOverlayMargins();
		doneSliding();
		invalidate();
	}

	// Overlay callback: done sliding
	/**
	 * Action to perform after sliding
	 */
	public void doneSliding() {
		updateButtonBounds();
		slidingClosed = !slidingClosed;
		overlay.doneSliding();
	}

	// Update button bounds
	/**
	 * Moves the button hit area to match the slide target
	 */
	public void updateButtonBounds() {
		if (buttonBounds != null) {
			boolean isLand = overlay.isLandscape();
			int left = slideTarget;
			if (!isLand) {
				if (slideTarget == slideTargetOpen)
					left = slideTargetClose;
				else if (slideTarget == slideTargetClose)
					left = slideTargetOpen;
			}
			buttonBounds.set(left, buttonBounds.top, left + buttonBounds.width(), buttonBounds.bottom);
		}
	}

	/**
	 * Returns whether the slider is currently open
	 * 
	 * @return boolean
	 */
	public boolean isOpen() {
		return slidePos == slideTargetOpen;
	}

	/**
	 * Closes the overlay
	 */
	public void close() {
		if (isOpen())
			slideIt();
	}

	/**
	 * Respond to the landscape draw by drawing the slide button and new chat
	 * notifications
	 */
	@Override
	public void landscapeDraw(Canvas canvas) {
		if (getHeight() == 0 || slideTargetClose == -1)
			return;
		Bitmap overlayMiddle = overlay.getOverlayMiddle();
		Bitmap overlayTile = overlay.getOverlayTile();
		Bitmap overlayFill = overlay.getOverlayFill();

		// Save initial rotation
		canvas.save();
		boolean isLand = overlay.isLandscape();
		if (!isLand)
			canvas.rotate(180, canvas.getWidth() / 2, canvas.getHeight() / 2);

		// Draw overlay
		Bitmap arrow = overlay.getOverlayArrow((slidePos == 0 || slidingClosed));
		canvas.drawBitmap(overlayMiddle, slidePos, topMiddle, null);
		canvas.drawBitmap(arrow, slidePos + Overlay.ARROW_X,
				(getHeight() - arrow.getHeight()) / 2, null);

		int yPos;
		// Draw new chat notification
		if (chatNewVisible) {
			iconMatrix.setTranslate(chatNew.getWidth() / -2,
					chatNew.getHeight() / -2);
			if (!isLand) {
				iconMatrix.postRotate(90);
				yPos = ((getHeight() + arrow.getHeight()) / 2 + chatNew.getHeight());
			} else
				yPos = ((getHeight() - arrow.getHeight()) / 2 - chatNew
						.getHeight());
			iconMatrix.postTranslate(
					slidePos + overlayTile.getWidth() - chatNew.getWidth() / 2
							- 8, yPos);
			canvas.drawBitmap(chatNew, iconMatrix, null);
		}

		// Draw time warning notification
		if (timeWarningVisible) {
			iconMatrix.setTranslate(timeWarning.getWidth() / -2, timeWarning.getHeight() / -2);
			if (!isLand) {
				iconMatrix.postRotate(90);
				yPos = ((getHeight() - arrow.getHeight()) / 2 - timeWarning.getHeight() + 4);
			} else
				yPos = ((getHeight() + arrow.getHeight()) / 2 + timeWarning.getHeight() - 4);
			iconMatrix.postTranslate(slidePos + overlayTile.getWidth() - timeWarning.getWidth() / 2 - 2, yPos);
			canvas.drawBitmap(timeWarning, iconMatrix, null);
		}

		// Vertical tiles spacing
		Rect src = new Rect(0, 0, overlayTile.getWidth(), overlayTile.getHeight());
		Rect dest = new Rect(slidePos, 0, slidePos + overlayTile.getWidth(), topMiddle);
		canvas.drawBitmap(overlayTile, src, dest, null);
		dest.set(slidePos, topMiddle + overlayMiddle.getHeight(), slidePos + overlayTile.getWidth(), getHeight());
		canvas.drawBitmap(overlayTile, src, dest, null);

		// Fill space
		src.set(0, 0, overlayFill.getWidth(), overlayFill.getHeight());
		dest.set(slidePos + overlayMiddle.getWidth(), 0, getWidth(), getHeight());
		canvas.drawBitmap(overlayFill, src, dest, null);

		// Restore initial rotation
		canvas.restore();
	}

	/**
	 * On physical back button key down, if the overlay is open, close it
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		Log.v("drisk-o", "key down " + keyCode);
		if (keyCode == KeyEvent.KEYCODE_BACK && !isSliding() && isOpen()) {
			slideIt();
			result = true;
		}
		return result;
	}

	// Animation subclass

	private class SlideAnimation implements Runnable {
		// Step the slider towards its target, open or closed
		public void run() {
			while (isSliding()) {
				try {
					Thread.sleep(SLIDE_STEP_PAUSE);
				} catch (InterruptedException e) {
				}
				getHandler().post(getInvalidator());

				addSlidePos(slidingClosed ? SLIDE_CLOSE_STEP : SLIDE_OPEN_STEP);
			}
			setSlidePos(slideTarget);
			doneSliding();
			getHandler().post(getInvalidator());
		}
	}

	private Runnable invalidator = new Runnable() {
		public void run() {
			updateOverlayMargins();
		}
	};

	// Helpers

	private Runnable getInvalidator() {
		return invalidator;
	}

	/**
	 * Change the margins on the overlay
	 */
	private void updateOverlayMargins() {
		overlay.setMarginLeft(slidePos);
	}

	/**
	 * Decide whether the slider has not yet reached its target
	 * 
	 * @return boolean Still sliding open or closed
	 */
	private boolean isSliding() {
		boolean result;
		if (slidingClosed)
			result = slidePos < slideTarget;
		else
			result = slidePos > slideTarget;
		return result;
	}

	/**
	 * Add a given number of pixels to the slide position
	 * 
	 * @param add
	 *            Number of pixels to add
	 */
	public void addSlidePos(int add) {
		setSlidePos(slidePos + add);
	}

	/**
	 * Set the slide position
	 * 
	 * @param slidePos
	 *            Number of pixels
	 */
	public void setSlidePos(int slidePos) {
		this.slidePos = slidePos;
	}

	/**
	 * Get the current slide position
	 * 
	 * @return Number of pixels
	 */
	public int getSlidePos() {
		return slidePos;
	}

	/**
	 * Set the target for the slider position
	 * 
	 * @param slideTarget
	 *            Target position for slider
	 */
	public void setSlideTarget(int slideTarget) {
		this.slideTarget = slideTarget;
	}

	/**
	 * Get the slider target for an open overlay
	 * @return Position in pixels
	 */
	public int getSlideTargetOpen() {
		return slideTargetOpen;
	}

	/**
	 * Get the slider target for a closed overlay
	 * @return Position in pixels
	 */
	public int getSlideTargetClose() {
		return slideTargetClose;
	}

	/**
	 * Changes visibility of the new chat notification
	 * 
	 * @param visible
	 *            Change visibility
	 */
	public void setChatNewVisible(boolean visible) {
		this.chatNewVisible = visible;
		postInvalidate();
	}
	
	/**
	 * Changes visibility of the time warning icon
	 * 
	 * @param visible
	 *            Change visibility
	 */
	public void setTimeWarningVisible(boolean visible) {
		this.timeWarningVisible = visible;
		postInvalidate();
	}
}

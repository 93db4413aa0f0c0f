/*
 * One of six replay controls drawn by ReplayBar; its id picks both the icon and the action.
 * Visibility depends on whether the replay's animator is running and whether playback has reached
 * the complete final turn, so play, pause and restart take turns in the same centre slot. Touches
 * set a pressed state that draws a highlight strip behind the icon. Releasing inside the button
 * passes the event to tapEvent, and buttonHit plays a tap sound and sends the id to
 * ReplayBar.buttonHit. Buttons form a row along the top in landscape, or a column at the right
 * edge in portrait.
 */
package com.game.drisk.ui2;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.game.drisk.R;
import com.game.drisk.SettingsManager;
import com.game.drisk.SoundManager;
import com.game.drisk.app.DipActivity;
import com.game.drisk.replay.Replay;

public class ReplayButton extends GamePlayerButton {

  /**
   * Array index equals button id, so this order must match the BUTTON_ID constants below.
   */
  private static final int[] BUTTON_RESOURCES = new int[] { R.drawable.menu_icon_cancel, R.drawable.menu_icon_step_back,
      R.drawable.menu_icon_step_forward, R.drawable.menu_icon_play, R.drawable.menu_icon_pause, R.drawable.menu_icon_reload };

      public static final int BUTTON_ID_CANCEL = 0;
      public static final int BUTTON_ID_BACK = 1;
      public static final int BUTTON_ID_FORWARD = 2;
      public static final int BUTTON_ID_PLAY = 3;
      public static final int BUTTON_ID_PAUSE = 4;
      public static final int BUTTON_ID_RESTART = 5;

      /**
       * Shared by all instances; the first button constructed decodes it.
       */
      private static Bitmap BUTTON_PRESSED;

      private final Bitmap mBitmap;

      private final ReplayBar mReplayBar;

      private final int mID;

      private final Matrix mScratchMatrix;

      private boolean mPressed;

      public ReplayButton(GameLayout2 gameLayout, ReplayBar replayBar, int id) {
        super(gameLayout);

        mReplayBar = replayBar;
        mID = id;

        mBitmap = BitmapFactory.decodeResource(gameLayout.getResources(), BUTTON_RESOURCES[id]);
        mScratchMatrix = new Matrix();
        mPressed = false;

        if (BUTTON_PRESSED == null) {
          BUTTON_PRESSED = BitmapFactory.decodeResource(gameLayout.getResources(), R.drawable.menu_bar_replay_on);
        }

      }

      @Override
      public Bitmap getBitmap() {
        return mBitmap;
      }

      @Override
      public boolean useColorFilterPlayer() {
        return false;
      }

      @Override
      public boolean isVisible() {
        // Reads the replay's animator, so it expects startReplay to have set one.
        if (mID == BUTTON_ID_PAUSE && !mReplayBar.getReplay().getAnimator().isRunning())
          return false;
        
        if (mID == BUTTON_ID_PLAY && mReplayBar.getReplay().getAnimator().isRunning())
          return false;
        
        // True only when the current turn is the maximum turn and that turn is complete.
        boolean playbackComplete = mReplayBar.getReplay().getCurrentTurn().turnCount == mReplayBar.getReplay().getMaxTurnCount()
            && mReplayBar.getReplay().getCurrentTurn().isComplete();
        
        if ((mID == BUTTON_ID_PLAY || mID == BUTTON_ID_PAUSE) && playbackComplete) { // don't show pause / play buttons when replay is on the last turn
                                                                                     // and the game turn is complete
          return false;
        } else if (mID == BUTTON_ID_RESTART) { // only show restart button once playback is complete
          return playbackComplete;
        } else {
          return true;
        }
      }

      @Override
      protected void preDraw(Matrix buttonMatrix, Canvas canvas, RectF bounds, Paint paint) {

        // While fast-forward is on, the forward button is drawn highlighted.
        if (mID == BUTTON_ID_FORWARD && SettingsManager.fastForwardReplay())
          mPressed = true;

        // draw highlight then draw button
        if (mPressed) {
          mScratchMatrix.set(buttonMatrix);
          // The scale is applied in bitmap space before the button transform, so the highlight is
          // six times as wide as its bitmap along the button's own x axis.
          mScratchMatrix.preScale(6, 1);

          canvas.drawBitmap(BUTTON_PRESSED, mScratchMatrix, null);
        }

        Replay replay = mReplayBar.getReplay();

        if (mID == BUTTON_ID_BACK) {

          // Back is dimmed to half alpha at the first turn when no earlier event remains. Alpha is
          // reset to 255 otherwise, because the paint keeps its last value.
          if (replay.getCurrentTurn().turnCount == replay.getMinTurnCount() && !replay.getCurrentTurn().hasPreviousEvent())
            paint.setAlpha(128);
          else
            paint.setAlpha(255);

        }
      }

      @Override
      protected void setPostTranslate(Matrix buttonMatrix, Canvas canvas, boolean landscapeMode) {

        // In portrait, spacing is the column's x: with canvas width 480, dip(1) cast to 1, bar
        // height 50 and bitmap height 40, it gives 480 - 1 - 49 - 40 = 390.
        int margin = (int) DipActivity.dip(3.5f);

        int spacing = canvas.getWidth() - (int) DipActivity.dip(1.0f);

        spacing -= (getGameLayout().getGameBar().getBarBounds().height() - 1);
        spacing -= mBitmap.getHeight();

        switch (mID) {
          case BUTTON_ID_CANCEL: {
            // Cancel goes at the left end in landscape and at the bottom of the column in
            // portrait.
            if (landscapeMode)
              buttonMatrix.postTranslate(0, margin);
            else
              buttonMatrix.postTranslate(spacing, canvas.getHeight() - mBitmap.getWidth() - 0f);
            break;
          }
          case BUTTON_ID_BACK: {
            // With width 480 and icon width 40, centre is (480 - 40) / 2 = 220, so back sits at
            // 160 and forward at 280. Portrait swaps them, placing back below centre and forward
            // above it.
            if (landscapeMode)
              buttonMatrix.postTranslate(((canvas.getWidth()) - mBitmap.getWidth()) / 2 - 1.5f * (mBitmap.getWidth()), margin);
            else
              buttonMatrix.postTranslate(spacing, ((canvas.getHeight()) - mBitmap.getWidth()) / 2 + 1.5f * (mBitmap.getWidth()));
            break;
          }
          case BUTTON_ID_FORWARD: {
            if (landscapeMode)
              buttonMatrix.postTranslate(((canvas.getWidth()) - mBitmap.getWidth()) / 2 + 1.5f * (mBitmap.getWidth()), margin);
            else
              buttonMatrix.postTranslate(spacing, ((canvas.getHeight()) - mBitmap.getWidth()) / 2 - 1.5f * (mBitmap.getWidth()));
            break;
          }
          case BUTTON_ID_PLAY:
          case BUTTON_ID_PAUSE:
          case BUTTON_ID_RESTART: {
            if (landscapeMode)
              buttonMatrix.postTranslate(((canvas.getWidth() - mBitmap.getWidth())) / 2, margin);
            else
              buttonMatrix.postTranslate(spacing, ((canvas.getHeight()) - mBitmap.getWidth()) / 2);
            break;
          }
        }
      }

      @Override
      public boolean buttonHit() {
        getGameLayout().getGameActivity().playGeneralSound(SoundManager.FX_EVENT_TAP);
        return mReplayBar.buttonHit(mID);
      }

      public boolean onTouchEvent(MotionEvent event) {
        // Hidden buttons ignore touches and report no hit.
        if (!isVisible())
          return false;
        
        boolean contains = contains(event);

        if (contains)
          setPressed(true);
        else
          setPressed(false);

        // Release always clears the pressed state, and only a release inside the button taps it.
        if (event.getAction() == MotionEvent.ACTION_UP) {
          if (contains) {
            tapEvent(event);
          }

          setPressed(false);
        }

        return contains;
      }

      private void setPressed(boolean pressed) {
        // A redraw is posted only when the state actually changes.
        if (pressed == mPressed)
          return;
        
        mPressed = pressed;
        
        mReplayBar.postInvalidate();
      }
}

/*
 * Draws a bitmap button on the game canvas and turns taps inside its drawn area into an action.
 * The first draw builds a placement matrix that turns the bitmap -90 degrees in portrait and then
 * lets the subclass offset it. It maps the bitmap box through that matrix to get the tap bounds.
 * Bounds stay null until that first draw, so taps are ignored before it. orientationChanged clears
 * the matrix, and the next draw rebuilds both matrix and bounds. Subclasses supply the bitmap, the
 * offset and the tap action, and may tint with the current player's colour or draw first in
 * preDraw.
 */
package com.game.drisk.ui2;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;

public abstract class GamePlayerButton {

  private final GameLayout2 mGameLayout2;

  private final Paint mPaint;

  private RectF mBounds;

  private Matrix mButtonMatrix;
  
  public GamePlayerButton(GameLayout2 gameLayout2) {
    mGameLayout2 = gameLayout2;
    
    mPaint = new Paint();
    mPaint.setAntiAlias(true);
  }

  public boolean isVisible() {
    return true;
  }

  public Paint getPaint() {
    return mPaint;
  }
  
  public RectF getBounds() {
    return mBounds;
  }
  
  public abstract Bitmap getBitmap();

  public boolean useColorFilterPlayer() {
    return false;
  }

  public void orientationChanged() {
    mButtonMatrix = null;
  }

  public void onDraw(Canvas canvas) {
    if (!isVisible())
      return;

    final Bitmap b = getBitmap();

    if (mButtonMatrix == null) {
      mBounds = new RectF(0, 0, b.getWidth(), b.getHeight());

      mButtonMatrix = new Matrix();
      // Moving the bitmap centre to the origin before rotating, then back after, turns the image
      // about its own centre; with integer division a 45-pixel width gives -22.
      mButtonMatrix.setTranslate(-b.getWidth() / 2, -b.getHeight() / 2);
      mButtonMatrix.postRotate(mGameLayout2.getGameActivity().isLandscapeMode() ? 0 : -90);
      mButtonMatrix.postTranslate(b.getWidth() / 2, b.getHeight() / 2);
      setPostTranslate(mButtonMatrix, canvas, mGameLayout2.getGameActivity().isLandscapeMode());
      // Bounds become the screen-space box of the placed bitmap, which tapEvent and contains test
      // against.
      mButtonMatrix.mapRect(mBounds);
    }

    // The filter is chosen again on every draw, so a tint follows the current player; null removes
    // any earlier tint.
    mPaint.setColorFilter(useColorFilterPlayer() ? GameLayout2.getColorFilter(mGameLayout2.getGame().getCurrentPlayer().getId()) : null);

    preDraw(mButtonMatrix, canvas, mBounds, mPaint);
    
    canvas.drawBitmap(b, mButtonMatrix, mPaint);
  }

  protected void preDraw(Matrix buttonMatrix, Canvas canvas, RectF bounds, Paint paint) {
    
  }

  protected abstract void setPostTranslate(Matrix buttonMatrix, Canvas canvas, boolean landscapeMode); 

  public abstract boolean buttonHit();

  /**
   * False before the first draw or outside the bounds; otherwise whatever the subclass's buttonHit
   * returns.
   */
  public boolean tapEvent(MotionEvent event) {
    if (mBounds == null || !mBounds.contains(event.getX(), event.getY()))
      return false;

    return buttonHit();
  }

  public GameLayout2 getGameLayout() {
    return mGameLayout2;
  }

  public boolean contains(MotionEvent event) {
    if (mBounds == null)
      return false;

    return mBounds.contains(event.getX(), event.getY());
  }

}

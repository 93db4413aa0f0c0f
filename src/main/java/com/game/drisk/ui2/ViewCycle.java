/*
 * Button whose image shows the layout's current view mode, drawn at 0x80 alpha and tinted with the
 * current player's colour. A tap advances the view mode, plays the tap sound and invalidates the
 * layout. The next draw then picks the bitmap for the new mode.
 */
package com.game.drisk.ui2;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;

import com.game.drisk.R;
import com.game.drisk.SoundManager;
import com.game.drisk.app.DipActivity;

public class ViewCycle extends GamePlayerButton {

  private static final int VIEW_CYCLE_X = 6;

  private static final int VIEW_CYCLE_Y = 6;

  private Bitmap[] mBitmaps = new Bitmap[3];

  public ViewCycle(GameLayout2 gameLayout) {
    super(gameLayout);

    mBitmaps[0] = BitmapFactory.decodeResource(gameLayout.getContext().getResources(), R.drawable.view_cycle_1);
    mBitmaps[1] = BitmapFactory.decodeResource(gameLayout.getContext().getResources(), R.drawable.view_cycle_2);
    mBitmaps[2] = BitmapFactory.decodeResource(gameLayout.getContext().getResources(), R.drawable.view_cycle_3);

    getPaint().setAlpha(0x80);

  }

  @Override
  public Bitmap getBitmap() {
    // The mode value indexes the three bitmaps directly, so getMode must stay within 0 to 2.
    return mBitmaps[getGameLayout().getViewMode().getMode()];
  }

  public boolean useColorFilterPlayer() {
    return true;
  }

  @Override
  protected void setPostTranslate(Matrix buttonMatrix, Canvas canvas, boolean landscapeMode) {

    // Offset along the edge is a 12-dip gap plus one bitmap width; a 40-wide bitmap with dip(12)
    // of 24 gives 64.
    int x = DipActivity.dip(12) + getBitmap().getWidth();
    if (landscapeMode)
      buttonMatrix.postTranslate(DipActivity.dip(VIEW_CYCLE_X), x);
    else
      buttonMatrix.postTranslate(x, canvas.getHeight() - mBitmaps[0].getWidth() - DipActivity.dip(VIEW_CYCLE_Y));

  }

  @Override
  public boolean buttonHit() {
    getGameLayout().getViewMode().cycleMode();
    getGameLayout().getGameActivity().playGeneralSound(SoundManager.FX_EVENT_TAP);

    // Invalidating asks for a redraw so the new mode's image appears.
    getGameLayout().invalidate();

    return true;
  }

}

/*
 * Menu button drawn at 0xC0 alpha (192 of 255) near the top edge. It sits at the right in
 * landscape and at the left in portrait, inset by the MENU_BUTTON_X and MENU_BUTTON_Y dip margins.
 * A tap plays the tap sound and toggles the activity's menu. Only the first bitmap slot is drawn.
 */
package com.game.drisk.ui2;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;

import com.game.drisk.R;
import com.game.drisk.SoundManager;
import com.game.drisk.app.DipActivity;

public class MenuButton extends GamePlayerButton {

  public static final int MENU_BUTTON_X = 6;

  public static final int MENU_BUTTON_Y = 6;

  private Bitmap[] mBitmaps = new Bitmap[3];
  
  public MenuButton(GameLayout2 gameLayout) {
    super(gameLayout);

    mBitmaps[0] = BitmapFactory.decodeResource(gameLayout.getContext().getResources(), R.drawable.button_menu);
    mBitmaps[1] = BitmapFactory.decodeResource(gameLayout.getContext().getResources(), R.drawable.button_menu_on);

    getPaint().setAlpha(0xC0);
  }

  @Override
  public Bitmap getBitmap() {
    return mBitmaps[0];
  }

  @Override
  protected void setPostTranslate(Matrix buttonMatrix, Canvas canvas, boolean landscapeMode) {
    // Landscape keeps the right margin fixed: with a canvas 800 wide, a 48-wide bitmap and dip(6)
    // of 9, x is 743.
    if (landscapeMode)
      buttonMatrix.postTranslate(canvas.getWidth() - mBitmaps[0].getWidth() - DipActivity.dip(MENU_BUTTON_X), DipActivity.dip(MENU_BUTTON_Y));
    else
      buttonMatrix.postTranslate(DipActivity.dip(MENU_BUTTON_X), DipActivity.dip(MENU_BUTTON_Y));
  }

  @Override
  public boolean buttonHit() {
    getGameLayout().getGameActivity().playGeneralSound(SoundManager.FX_EVENT_TAP);
    
    getGameLayout().getGameActivity().toggleMenu();
    
    // True marks the tap as handled.
    return true;
  }
}

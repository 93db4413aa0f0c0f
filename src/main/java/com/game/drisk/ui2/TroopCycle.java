/*
 * A translucent, player-coloured button in the map corner that cycles the stored troop cycle
 * setting and shows the icon for its current value. Each tap moves the setting on by one, wrapping
 * to 0 after the last entry of SettingsManager.TROOP_CYCLE, then plays a tap sound and redraws the
 * layout.
 */
package com.game.drisk.ui2;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;

import com.game.drisk.R;
import com.game.drisk.SettingsManager;
import com.game.drisk.SoundManager;
import com.game.drisk.app.DipActivity;

public class TroopCycle extends GamePlayerButton {

  public static final int TROOP_CYCLE_X = 6;

  public static final int TROOP_CYCLE_Y = 6;

  /**
   * getBitmap indexes this with the stored setting, so that value must stay within 0 to 2.
   */
  private Bitmap[] mBitmaps = new Bitmap[3];

  public TroopCycle(GameLayout2 gameLayout) {
    super(gameLayout);

    mBitmaps[0] = BitmapFactory.decodeResource(gameLayout.getContext().getResources(), R.drawable.troop_cycle_1);
    mBitmaps[1] = BitmapFactory.decodeResource(gameLayout.getContext().getResources(), R.drawable.troop_cycle_3);
    mBitmaps[2] = BitmapFactory.decodeResource(gameLayout.getContext().getResources(), R.drawable.troop_cycle_5);

    // 0x80 draws the button at half opacity.
    getPaint().setAlpha(0x80);

  }

  @Override
  public Bitmap getBitmap() {
    return mBitmaps[SettingsManager.troopCycle()];
  }
  
  public boolean useColorFilterPlayer() {
    return true;
  }
  
  @Override
  protected void setPostTranslate(Matrix buttonMatrix, Canvas canvas, boolean landscapeMode) {
    
    // Landscape anchors it top-left; portrait anchors it bottom-left, using the first icon's width
    // as its rotated height.
    if (landscapeMode)
      buttonMatrix.postTranslate(DipActivity.dip(TROOP_CYCLE_X), DipActivity.dip(TROOP_CYCLE_Y));
    else
      buttonMatrix.postTranslate(DipActivity.dip(TROOP_CYCLE_X), canvas.getHeight() - mBitmaps[0].getWidth() - DipActivity.dip(TROOP_CYCLE_Y));
    
  }

  @Override
  public boolean buttonHit() {
    
    int cycle = SettingsManager.troopCycle(); 
    int nextCycle = cycle + 1;
    // With three entries, a setting of 2 becomes 3 % 3 = 0.
    nextCycle = nextCycle % SettingsManager.TROOP_CYCLE.length;
    SettingsManager.putTroopCycle(nextCycle);
    
    getGameLayout().getGameActivity().playGeneralSound(SoundManager.FX_EVENT_TAP);
    
    getGameLayout().invalidate();
    
    return true;
  }
  


}

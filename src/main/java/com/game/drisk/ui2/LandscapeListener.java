/*
 * Tracks whether the device is physically held sideways by reading orientation sensor angles at
 * the UI sensor rate. After each known reading it stores the result and calls the activity's
 * checkOrientation, and isLandscape returns the last stored value. The display rotation is read
 * once in the constructor, and a rotation of 0 or 180 inverts every later result.
 */
package com.game.drisk.ui2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.SensorManager;
import android.os.Build;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.WindowManager;

import com.game.drisk.app.GameActivity;

public class LandscapeListener extends OrientationEventListener {

  private final GameActivity mGameActivity;

  /**
   * Fixed in the constructor, so a later change of display rotation does not update it.
   */
  private boolean mInverseOrientation = false;

  /**
   * Stays true until the first known angle arrives.
   */
  private boolean mLandscape = true;

  @SuppressLint("NewApi")
  public LandscapeListener(GameActivity gameActivity) {
    super(gameActivity, SensorManager.SENSOR_DELAY_UI);

    WindowManager manager = (WindowManager) gameActivity.getSystemService(Context.WINDOW_SERVICE);
    
    Display display = manager.getDefaultDisplay();

    int orientation;
    // getRotation exists from API level 8; older devices fall back to the deprecated
    // getOrientation.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
      orientation = display.getRotation();
    } else {
      orientation = display.getOrientation();
    }

    if (orientation == Surface.ROTATION_0 || orientation == Surface.ROTATION_180)
      mInverseOrientation = true;
    
    mGameActivity = gameActivity;
  }

  public boolean isLandscape() {
    return mLandscape;
  }


  @Override
  public void onOrientationChanged(int orientation) {
    // The sensor reports unknown when the device lies flat, so the previous value is kept.
    if (orientation == ORIENTATION_UNKNOWN)
      return;

    boolean landscape;
    landscape = checkLandscape(orientation);

    landscape = mInverseOrientation ?  !landscape : landscape;
    mLandscape = landscape;

    mGameActivity.checkOrientation();
  }

  private boolean checkLandscape(int orientation) {
    // Open bands of 46 to 134 and 226 to 314 degrees count as landscape; for example 90 gives
    // true, while 45, 135 and 0 give false.
    return ((orientation > 180 + 45 && orientation < 270 + 45)
        || (orientation > 45 && orientation < 180 - 45));
  }

}

/*
 * Shows the replay controls over the game map and moves the map through a recorded replay. Six
 * ReplayButtons are drawn over a tiled background strip, and every touch is offered to all of
 * them. A tap comes back through buttonHit, which runs handleButton and, when that asks for it,
 * copies the current turn's owners and troops onto the territories. updateReplay applies one event
 * at a time, or on a null event either resyncs to the current turn or finishes playback and hands
 * the map back to the live game. Drawing and touches are ignored until a replay is set and ready.
 */
package com.game.drisk.ui2;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.Log;
import android.view.MotionEvent;

import com.game.drisk.R;
import com.game.drisk.SettingsManager;
import com.game.drisk.SoundManager;
import com.game.drisk.db.DatabaseAdapter;
import com.game.drisk.maps.Map;
import com.game.drisk.maps.Territory;
import com.game.drisk.replay.Event;
import com.game.drisk.replay.Replay;
import com.game.drisk.replay.ReplayAnimator;
import com.game.drisk.ui.LandscapeView;

public class ReplayBar extends LandscapeView {

  private ReplayButton mButtons[];

  private final GameLayout2 mGameLayout;

  private Replay mReplay;

  private final Bitmap mBitmapBackgroundTop;
  private final Bitmap mBitmapBackgroundBottom;

  private final Matrix mBackgroundMatrix;

  public ReplayBar(GameLayout2 gameLayout, Replay replay) {
    super(gameLayout.getContext());
    mGameLayout = gameLayout;

    mReplay = replay;

    mBitmapBackgroundTop = BitmapFactory.decodeResource(mGameLayout.getContext().getResources(), R.drawable.menu_bar_replay_top);
    mBitmapBackgroundBottom = BitmapFactory.decodeResource(mGameLayout.getContext().getResources(), R.drawable.menu_bar_replay_bottom);

    mBackgroundMatrix = new Matrix();

    initButtons();

    // Starts hidden; setReplay shows the bar only once a replay with at least one turn is loaded.
    setVisibility(INVISIBLE);
    
  }

  private void initButtons() {

    // Index i is also the button id, so the count must match the six ids 0 to 5 defined in
    // ReplayButton.
    mButtons = new ReplayButton[6];

    for (int i = 0; i < mButtons.length; i++) {
      mButtons[i] = new ReplayButton(mGameLayout, this, i);
    }
  }

  public void setReplay(Replay replayLoaded) {
    mReplay = replayLoaded;
    
    // A null or empty replay leaves the bar's visibility unchanged.
    if (mReplay != null && mReplay.getTurns().size() > 0) {
      mGameLayout.getGameActivity().postVisibility(this, VISIBLE);
    }
  }

  public Replay getReplay() {
    return mReplay;
  }

  public void startReplay() {
    // The animator is set first because the buttons query it in isVisible; mReplay must already be
    // non-null here.
    mReplay.setAnimator(new ReplayAnimator(mReplay, this));
    mReplay.setPlaybackCurrent(0);
    // show the map state of the first replay turn right away
    resyncGameToReplay();
    mReplay.actionPlay();

  }

  @Override
  protected void landscapeDraw(Canvas canvas) {
    if (mReplay == null || !mReplay.isReady())
      return;
    
    boolean landscapeMode = mGameLayout.getGameActivity().isLandscapeMode();
    
    // draw top / bottom or left / right background
    mBackgroundMatrix.setTranslate(0, 0);
    // Landscape tiles along the top from the left. Portrait rotates by -90 and starts at the
    // bottom, just left of the game bar: with width 480, bar height 50 and bitmap height 40, x is
    // 480 - 50 - 1 - 40 = 389.
    mBackgroundMatrix.postRotate(mGameLayout.getGameActivity().isLandscapeMode() ? 0 : -90);
    mBackgroundMatrix.postTranslate(landscapeMode ? 0 : ( canvas.getWidth() - mGameLayout.getGameBar().getBarBounds().height() - 1 - mBitmapBackgroundTop.getHeight()), !landscapeMode ? canvas.getHeight() : 0 );

    int measureWidth = landscapeMode ? canvas.getWidth() : canvas.getHeight();

    // Tiles repeat until the measured length is covered, so the last tile may run past the edge;
    // portrait steps upward by the same width.
    for (int x = 0, sx = mBitmapBackgroundTop.getWidth(); x < measureWidth; x += mBitmapBackgroundTop.getWidth()) {
      canvas.drawBitmap(landscapeMode ? mBitmapBackgroundTop : mBitmapBackgroundBottom, mBackgroundMatrix, null);

      if (mGameLayout.getGameActivity().isLandscapeMode()) 
        mBackgroundMatrix.postTranslate(sx, 0);
      else
        mBackgroundMatrix.postTranslate(0, -sx);
    }
    
    
    // draw buttons
    for (int i = 0; i < mButtons.length; i++) {
      // Buttons are drawn after the background so they sit on top of it.
      mButtons[i].onDraw(canvas);
    }
    
  }

  /**
   * Territory i takes ownerMap[i] and troopMap[i], so both arrays must be at least as long as the
   * owner array. Cached territory centers are invalidated before the redraw so labels pick up the
   * new troop counts.
   */
  public void resyncGameToReplay() {
    Map map = mGameLayout.getGame().getMap();

    byte[] ownerMap = mReplay.getCurrentTurn().ownerMap;
    short[] troopMap = mReplay.getCurrentTurn().troopMap;

    for (int i = 0; i < ownerMap.length; i++) {
      map.getTerritory(i).setReplayOwner(mGameLayout.getGame().getMap().getPlayerFromId(ownerMap[i]));
      map.getTerritory(i).setReplayTroops(troopMap[i]);
    }
    
    mGameLayout.rebuildVisibleTerritories(true);
    mGameLayout.getMapDrawable().invalidateCenters();

    mGameLayout.postInvalidate();
  }

  /**
   * Restores the live game state in place of the replay snapshot, then redraws.
   */
  public void resyncGameToGame() {
    mGameLayout.getGameActivity().resumeGame2();
    mGameLayout.getMapDrawable().invalidateCenters();
    mGameLayout.postInvalidate();
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    
    if (mReplay == null || !mReplay.isReady())
      return false;
    
    boolean buttonHit = false;
    // The loop never stops early, so every button updates its pressed state for each event, not
    // just the one that was hit.
    for (int i = 0; i < mButtons.length; i++) {
      if (mButtons[i].onTouchEvent(event))
        buttonHit = true;
    }

    return buttonHit;
  }

  public boolean buttonHit(int id) {
    // Only back, when actionBack returns true, and restart request the map resync.
    if (handleButton(id)) {
      resyncGameToReplay();
      return true;
    }

    return false;
  }

  public boolean handleButton(int id) {
    Log.v("drisk-r", "button pressed: " + id);

    boolean resyncGame = false;

    switch (id) {
      case ReplayButton.BUTTON_ID_BACK: {
        resyncGame = mReplay.actionBack();
        break;
      }
      case ReplayButton.BUTTON_ID_FORWARD: {
        // Forward does not step; it toggles the stored fast-forward setting, which ReplayButton
        // reads to keep its highlight on.
        SettingsManager.putFastForwardReplay(!SettingsManager.fastForwardReplay());
        break;
      }
      case ReplayButton.BUTTON_ID_PLAY: {
        mReplay.actionPlay();
        break;
      }
      case ReplayButton.BUTTON_ID_PAUSE: {
        mReplay.actionPause();
        break;
      }
      case ReplayButton.BUTTON_ID_CANCEL: {
        // Cancel hides the bar, then playbackComplete saves the turn count and restores the live
        // game.
        mReplay.actionCancel();
        setVisibility(INVISIBLE);
        playbackComplete();
        break;
      }
      case ReplayButton.BUTTON_ID_RESTART: {
        mReplay.actionRestart();
        resyncGame = true;
        break;
      }
    }

    return resyncGame;
  }

  private void playbackComplete() {
    // Stores the maximum turn count plus one for this game, then pauses before switching the map
    // back to the game.
    DatabaseAdapter.getInstance().updateReplayTurnCount(mGameLayout.getGameActivity().getMultiGameID(), mReplay.getMaxTurnCount() + 1);
    mReplay.actionPause();
    resyncGameToGame();
  }

  public void orientationChanged() {

    for (int i = 0; i < mButtons.length; i++) {
      mButtons[i].orientationChanged();
    }

  }

  public void updateReplay(Event event) {
    
    Log.v("drisk-r", "replay step: " + event);
    
    
    if (event == null) {
      // A null event while the replay is still active plays the reinforce sound, saves the current
      // turn's count and redraws the map from that turn's snapshot; once inactive, playback is
      // finished instead.
      if (mReplay.isActive()) {

        mGameLayout.getGameActivity().playGeneralSound(SoundManager.FX_STAGE_REINFORCE);
        
        DatabaseAdapter.getInstance().updateReplayTurnCount(mGameLayout.getGameActivity().getMultiGameID(), mReplay.getCurrentTurn().turnCount);
       
        resyncGameToReplay();
      } else {
        playbackComplete();
      }
    } else {
      Territory target = mGameLayout.getGame().getMap().getTerritory(event.target);
      
      // types 1 and 2 change the owner, type 2 also plays the conquer sound, type 0 sets the troop count
      if (event.type == Event.TYPE_CHANGE_OWNER || event.type == Event.TYPE_ATTACK_WIN) {
        target.setReplayOwner(mGameLayout.getGame().getMap().getPlayerFromId(event.arg));
        
        if (event.type == Event.TYPE_ATTACK_WIN) {
          mGameLayout.getGameActivity().playGeneralSound(SoundManager.getRandomConquer());
        }
        
      } else if (event.type == Event.TYPE_CHANGE_TROOPS) {
        target.setReplayTroops(event.arg);
      }
      
      
      // The highlight stays until clearHighlights is called.
      mGameLayout.getMapDrawable().setAreaPathReplayHighlighted(target.index, true);
      
      
      mGameLayout.rebuildVisibleTerritories(true);

      mGameLayout.getMapDrawable().invalidateCenter(event.target);
      
      // Only events with a step pause trigger a redraw; other changes show up with the next one.
      if (event.getStepPause())
        mGameLayout.postInvalidate();
    }
  }

  public void clearHighlights() {
    mGameLayout.getMapDrawable().clearHighlighted() ;
    
  }

}

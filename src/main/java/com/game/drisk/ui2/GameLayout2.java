/*
 * Hosts the game board as an Android view: it draws the map drawable and the overlay widgets,
 * takes touch input, and routes taps on territory centres to a handler for each game stage, which
 * moves troops and starts attacks through Game and Map. Selection state lives in the current,
 * target and last territory fields, the per-link active flags and the drawable's highlight set,
 * and the handlers change these together while the drawing side reads them back through getters.
 * Fog-of-war visibility is recomputed into two boolean arrays after ownership changes.
 * checkBoardStyle must build the map drawable before any drawing or selection helper runs, and
 * initOnUIThread must run before touch events arrive.
 */
package com.game.drisk.ui2;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.Build;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.game.drisk.Game;
import com.game.drisk.Player;
import com.game.drisk.R;
import com.game.drisk.SettingsManager;
import com.game.drisk.SoundManager;
import com.game.drisk.app.GameActivity;
import com.game.drisk.maps.Continent;
import com.game.drisk.maps.Link;
import com.game.drisk.maps.Map;
import com.game.drisk.maps.Territory;
import com.game.drisk.multi.GameState;
import com.game.drisk.ui.AboveBoard;
import com.game.drisk.ui.Center;
import com.game.drisk.ui.CustomGestureDetector;
import com.game.drisk.ui.EffectsLayer;
import com.game.drisk.ui.GameBar;
import com.game.drisk.ui.GameTransform;
import com.game.drisk.ui.InputListener;
import com.game.drisk.ui.MapDrawable;
import com.game.drisk.ui.MapDrawableDefault;
import com.game.drisk.ui.MapDrawablePaper;
import com.game.drisk.ui.MapDrawablePen;
import com.game.drisk.ui.MapDrawableReal;
import com.game.drisk.ui.NotificationBar;
import com.game.drisk.ui.ScaleListener;
import com.game.drisk.ui.ViewMode;
import com.game.drisk.ui.ZoomBar;

import java.util.Arrays;

@SuppressLint("NewApi")
public class GameLayout2 extends FrameLayout {
    /**
     * Margin in pixels used by the rectangle form of postInvalidate: a dirty rectangle is dropped
     * unless it reaches more than this far into the view from each edge.
     */
    public static final int INVALIDATE_PAD = 16;

    private final static boolean TRACE = false;

    /**
     * Static and rebuilt by every constructor call, so it holds six filters indexed by player
     * index 0 to 5; each multiplies a bitmap's RGB by that player's colour and adds nothing.
     */
    private static LightingColorFilter[] PLAYER_FILTERS;

    private GameActivity mGameActivity;
    private Game mGame;
    private MapDrawable mMapDrawable;

    /**
     * Starts at -1 so that the first checkBoardStyle call builds a drawable whenever the stored
     * style is any other value.
     */
    private int mBoardStyle = -1;
    /**
     * Lets a frame through while shouldRedraw would otherwise block it, and is cleared at the end
     * of every onDraw that has a map drawable.
     */
    private boolean mForceRedraw = true;
    /**
     * mScaling is read by onUp and the slide helper to stop panning and game-bar release handling
     * while a pinch is active; mDrawing is set when a redraw is requested and cleared when onDraw
     * finishes.
     */
    private boolean mScaling, mDrawing;

    private EffectsLayer mEffectsLayer;
    private ReplayBar mReplayBar;
    private AboveBoard mAboveBoard;
    private GameBar mGameBar;
    private ZoomBar mZoomBar;
    private NotificationBar mNotification;
    private MenuButton menuButton;
    private GameTransform mGameTransform;
    private CardsOverlay mCardsOverlay;

    /**
     * mDrawDice tells the drawing side to show dice for the last attack, using mDiceCurrent and
     * mDiceTarget; mAttackResult has two entries filled by Game.attackTerritory, where index 1
     * equal to 0 counts as a conquest.
     */
    private boolean mDrawDice;
    private int[] mAttackResult;
    /**
     * Current is the selected source, target is the tapped destination, and last is the territory
     * an attack came from after a conquest; the restore pair remembers the conquered and origin
     * territories so the move link can be selected again after a reinforce interruption or a
     * re-tap.
     */
    private Territory mCurrentTerritory, mLastTerritory, mTargetTerritory,
            mDiceCurrent, mDiceTarget,
            mRestoreCurrentTerritory, mRestoreLastTerritory; // attack restore
    /**
     * Indexed by map link index and sized once from the game's link count, so it is not resized by
     * setGame.
     */
    private boolean[] mActiveLinks;
    /**
     * Indexed by territory index and by continent id; rebuildVisibleTerritories is what fills
     * them.
     */
    private boolean[] mVisibleTerritories, mVisibleContinents;

    private CustomGestureDetector mGestureDetector;
    private ScaleGestureDetector mScaleDetector;

    /**
     * Children added later draw on top in a FrameLayout, so the replay bar sits above the cards
     * overlay, which sits above the effects layer; the map itself is painted under all of them in
     * onDraw.
     */
    public GameLayout2(GameActivity activity, Game game) {
        super(activity);
        mGameActivity = activity;
        mGame = game;

        PLAYER_FILTERS = new LightingColorFilter[6];
        for (int i = 0; i < PLAYER_FILTERS.length; i++) {
            PLAYER_FILTERS[i] = new LightingColorFilter(Player.getColor(i), 0);
        }

        mGameTransform = new GameTransform();

        mDrawing = false;
        mEffectsLayer = new EffectsLayer(this);
        mReplayBar = new ReplayBar(this, null);
        mAboveBoard = new AboveBoard(this);
        mGameBar = new GameBar(activity, this);
        mNotification = new NotificationBar(activity);

        mDrawDice = false;
        mAttackResult = new int[2];
        mActiveLinks = new boolean[mGame.getCountLinks()];

        setBackgroundColor(Color.BLACK);

        mCardsOverlay = new CardsOverlay(activity);
        addView(mEffectsLayer);
        addView(mCardsOverlay);
        addView(mReplayBar);
        loadMenuButton();

        // Both arrays have to exist before the visibility rebuild below writes into them.
        mVisibleTerritories = new boolean[mGame.getMap().getTerritories().length];
        mVisibleContinents = new boolean[mGame.getMap().getContinents().length];
        // false reads the live ownership, not the replay ownership.
        rebuildVisibleTerritories(false);
    }

    /**
     * The gesture detector is dereferenced by onTouchEvent, so this must run before touches are
     * delivered.
     */
    public void initOnUIThread() {
        initZoom();
        mGestureDetector = new CustomGestureDetector(new InputListener(this));
    }

    public static LightingColorFilter getColorFilter(int playerIndex) {
        return PLAYER_FILTERS[playerIndex];
    }

    /**
     * With fog of war on, a territory is visible when it shares a link with a territory of the
     * local player, or when it is unowned. Example: the player owns A, and A links to B and C
     * while B links to D, so A, B and C are visible and D is hidden. Everything is visible when no
     * players are counted alive, and also in multiplayer once past the ownership stage if the
     * local player holds nothing. A continent stays visible only if all of its territories are
     * visible.
     */
    public void rebuildVisibleTerritories(boolean isReplay) {
        if (SettingsManager.fogOfWar()) {
            Arrays.fill(mVisibleTerritories, false);

            Link[] links = mGame.getMap().getLinks();

            // Prefers the map's single player and falls back to the game's local player.
            Player localPlayer = mGame.getMap().getSinglePlayer();
            if (localPlayer == null) {
                localPlayer = mGame.getLocalPlayer();
            }

            for (Link link : links) {
                // isReplay selects which ownership record is read, so replays can show fog from
                // the replayed position.
                if (link.getT1().getOwner(isReplay) == localPlayer ||
                        link.getT2().getOwner(isReplay) == localPlayer) {

                    mVisibleTerritories[link.getT1().index] = true;
                    mVisibleTerritories[link.getT2().index] = true;
                }
            }

            Arrays.fill(mVisibleContinents, true);

            Territory[] territories = mGame.getMap().getTerritories();
            Territory territory;

            int countAlive = mGame.getMap().getAliveCount(true);
            int localTerritoryCount = mGame.getMap().getTerritoryCount(localPlayer);

            for (int i = 0, length = territories.length; i < length; i++) {
                territory = territories[i];
                if (territory.getOwner(isReplay).isNoPlayer()) {
                    mVisibleTerritories[territory.index] = true;
                }

                if (countAlive == 0) {
                    mVisibleTerritories[territory.index] = true;
                }

                if (mGame.isMultiplayer()) {
                    if (mGame.getStage() != Game.STAGE_OWNERSHIP && localTerritoryCount == 0) {
                        mVisibleTerritories[territory.index] = true;
                    }
                }
            }

            // Second pass, run after every territory flag is final, so a single hidden territory
            // hides its whole continent.
            for (int i = 0, length = territories.length; i < length; i++) {
                territory = territories[i];
                if (!mVisibleTerritories[territory.index]) {
                    mVisibleContinents[territory.getContinent().getId()] = false;
                }
            }
        } else {
            Arrays.fill(mVisibleTerritories, true);
            Arrays.fill(mVisibleContinents, true);
        }
    }

    public boolean isTerritoryVisible(Territory t) {
        return mVisibleTerritories[t.index];
    }

    public boolean isContinentVisible(Continent c) {
        return mVisibleContinents[c.getId()];
    }

    @SuppressLint("NewApi")
    private void loadMenuButton() {
        try {
            // only available on newer platform versions
            ViewConfiguration.class.getMethod("hasPermanentMenuKey");
            if (ViewConfiguration.get(getContext()).hasPermanentMenuKey()) {
                Log.v("drisk", "has menu key");
                return;
            }
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            return;
        }
        Log.v("drisk", "add soft menu key");
        menuButton = new MenuButton(this);
    }

    /**
     * Exactly one of the pinch detector (API 8 and up) and the on-screen zoom bar is created;
     * hasZoomBar and ScaleHelper both depend on that.
     */
    private void initZoom() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            ScaleListener scaleListener = new ScaleListener(this);
            mScaleDetector = new ScaleGestureDetector(mGameActivity, scaleListener);
        } else {
            mZoomBar = new ZoomBar(this);
        }
    }

    public boolean isDrawing() {
        return mDrawing;
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (mMapDrawable != null) {
            mMapDrawable.drawMap(canvas);

            mAboveBoard.onDraw(canvas);
            if (mZoomBar != null) {
                mZoomBar.onDraw(canvas);
            }
            mGameBar.onDraw(canvas);
            if (!GameActivity.isReplayActive()) {
                mNotification.onDraw(canvas);
            }
            if (menuButton != null) {
                menuButton.onDraw(canvas);
            }

            // Clearing both flags here ends a forced frame, so with instant AI the next request is
            // blocked again until forceRedraw is called.
            mDrawing = false;
            mForceRedraw = false;
        }
    }

    public void setDrawing(boolean drawing) {
        mDrawing = drawing;
    }

    @Override
    public void invalidate() {
        if (shouldRedraw()) {
            mDrawing = true;
            super.invalidate();
        }
    }

    @Override
    public void postInvalidate() {
        if (shouldRedraw()) {
            mDrawing = true;
            super.postInvalidate();
        }
    }

    @Override
    public void postInvalidate(int left, int top, int right, int bottom) {
        if (shouldRedraw()) {
            if (right > INVALIDATE_PAD && bottom > INVALIDATE_PAD
                    && left < getWidth() - INVALIDATE_PAD
                    && top < getHeight() - INVALIDATE_PAD) {
                mDrawing = true;
                super.postInvalidate(left, top, right, bottom);
            }
        }
    }

    /**
     * Redraws are blocked only while the AI plays at instant speed during a running game; then
     * only frames forced through forceRedraw go through. With no game attached nothing is redrawn.
     */
    public boolean shouldRedraw() {
        if (getGame() == null) return false;

        if (SettingsManager.aiSpeed() == SettingsManager.AI_SPEED_INSTANT
                && getGame().getCurrentPlayer().isAI()
                && !getGame().isGameOver()) {
            return mForceRedraw;
        }

        return true;
    }

    public void forceRedraw() {
        mForceRedraw = true;
    }

    /**
     * Rebuilds the drawable only when the board style setting changed, but always makes the
     * centres be recomputed; the first call creates the drawable.
     */
    public void checkBoardStyle() {
        if (mBoardStyle != SettingsManager.boardStyle()) {
            initMapDrawable();
        }
        mMapDrawable.invalidateCenters();
    }

    /**
     * The style setting picks the drawable subclass, and any unrecognised value falls back to the
     * default style.
     */
    private void initMapDrawable() {
        MapDrawable newMapDrawable;
        if (SettingsManager.boardStyle() == SettingsManager.DRAW_STYLE_PAPER) {
            newMapDrawable = new MapDrawablePaper(this);
        } else if (SettingsManager.boardStyle() == SettingsManager.DRAW_STYLE_PEN) {
            newMapDrawable = new MapDrawablePen(this);
        } else if (SettingsManager.boardStyle() == SettingsManager.DRAW_STYLE_MAP) {
            newMapDrawable = new MapDrawableReal(this);
        } else {
            newMapDrawable = new MapDrawableDefault(this);
        }

        newMapDrawable.setMap(mGame.getMap());

        // When switching style, the old drawable's shapes and transform are handed to the new one,
        // so shapes are only created the first time; the old drawable is destroyed only after its
        // data has been taken.
        if (mMapDrawable != null) {
            newMapDrawable.setShapes(mMapDrawable.getShapes());
            newMapDrawable.setTransform(mMapDrawable.getTransform());
            newMapDrawable.initCenters();
            mMapDrawable.destroy();
        } else {
            newMapDrawable.createShapes();
            newMapDrawable.initCenters();
        }

        mMapDrawable = newMapDrawable;
        mBoardStyle = SettingsManager.boardStyle();
        // Applies the layout's own transform to the new drawable and requests a redraw.
        updateTransforms();
    }

    public String getPlayerName(int id) {
        return getPlayerName(mGame.getMap().getPlayerFromId(id));
    }

    /**
     * Human players in multiplayer get the game's multiplayer name; AI and single-player seats get
     * the numbered generic name, so player id 0 is shown as player 1.
     */
    public String getPlayerName(Player player) {
        if (mGame.isMultiplayer() && !player.isAI()) {
            return mGame.getMultiName(player.getId());
        } else {
            return getGenericName(player.getId());
        }
    }

    private String getGenericName(int id) {
        return String.format(getResources().getString(R.string.player_generic), id + 1);
    }

    /**
     * Ends the current stage. In reinforce, a human player with troops still to place gets a
     * dialog and the stage does not advance. Leaving attack commits pending moves and hands the
     * selected territory to fortifyHandler before the stage changes, so fortify opens with it
     * selected. Leaving fortify clears the selection and forces a frame, so the next player's
     * board is drawn even under instant AI.
     */
    public void nextStage() {
        int stage = mGame.getStage();
        if (stage == Game.STAGE_REINFORCE) {
            if (mGame.getAvailableTroops() != 0 && !mGame.getCurrentPlayer().isAI()) {
                AlertDialog.Builder alert = new AlertDialog.Builder(mGameActivity);
                alert.setIcon(R.drawable.dialog_icon_drisk);
                alert.setTitle(R.string.app_name);
                alert.setMessage(R.string.dialog_place_troops);
                alert.setPositiveButton(R.string.dialog_ok, null);
                alert.show();
                return;
            } else {
                setTargetTerritory(null);
                finalizeReinforce();
            }
        } else if (stage == Game.STAGE_ATTACK) {
            mDrawDice = false;
            mGame.getMap().commitTroops(true);
            Territory current = mCurrentTerritory;
            clearAll();
            clearRestore();
            if (current != null) {
                fortifyHandler(current, false);
            }
        } else if (stage == Game.STAGE_FORTIFY) {
            setCurrentTerritory(null);
            setTargetTerritory(null);
            clearActives();
            forceRedraw();
        }

        mGame.nextStage();
        rebuildVisibleTerritories(false);
        invalidate();
    }

    /**
     * When a conquest left a restore pair, the conquered territory becomes current again with its
     * attacks, the move link to its origin and both highlights, and the pair is used up. Otherwise
     * a selected territory with only one troop counted, standing plus pending, is deselected; one
     * with more keeps its selection only if it has an attack.
     */
    private void finalizeReinforce() {
        if (mRestoreCurrentTerritory != null && mRestoreLastTerritory != null) {
            clearAll();

            setCurrentTerritory(mRestoreCurrentTerritory);
            setLastTerritory(mRestoreLastTerritory);
            activateAttacks(mCurrentTerritory);
            activateLink(mCurrentTerritory, mLastTerritory);

            mMapDrawable.setAreaPathHighlighted(mCurrentTerritory.index, true);
            mMapDrawable.setAreaPathHighlighted(mLastTerritory.index, true);

            mRestoreCurrentTerritory = null;
            mRestoreLastTerritory = null;
        } else if (mCurrentTerritory != null) {
            if (mCurrentTerritory.getTroops(false) + mCurrentTerritory.getTroopsIn() == 1) {
                setCurrentTerritory(null);
            } else {
                int numAttacks = activateAttacks(mCurrentTerritory);
                if (numAttacks == 0) {
                    clearAll();
                }
            }
        }
    }

    /**
     * Tapping the last territory pulls troops back into it from the conquered one, and tapping the
     * current territory sends more from last to current. Tapping an own territory selects it as an
     * attack source. Tapping a linked enemy first sets it as target and attacks on a second tap,
     * or attacks at once on a long press or with quick attack.
     */
    public void attackHandler(Territory target, boolean longPress) {
        mDrawDice = false;
        if (target == mLastTerritory) {
            withholdTroops(false, longPress);
        } else if (target == mCurrentTerritory) {
            withholdTroops(true, longPress);
        } else if (target.getOwner(false) == mGame.getCurrentPlayer()) {
            // own territory selected, set up attacks
            clearAll();
            // Pending troop moves are committed before the selection changes, so withheld troops
            // are settled.
            mGame.getMap().commitTroops(true);

            // Re-tapping the territory just conquered restores the conquered and origin pair along
            // with its link, and it skips the one-troop check below.
            if (mRestoreCurrentTerritory != null && mRestoreLastTerritory != null
                    && mRestoreCurrentTerritory == target) { // target was just conquered
                setCurrentTerritory(mRestoreCurrentTerritory);
                setLastTerritory(mRestoreLastTerritory);
                activateLink(mCurrentTerritory, mLastTerritory);
                mMapDrawable.setAreaPathHighlighted(mLastTerritory.index, true);
            } else if (target.getTroops(false) == 1) {
                return;
            }

            int numAttacks = activateAttacks(target);
            if (numAttacks > 0) {
                setCurrentTerritory(target);
            }
        } else if (mCurrentTerritory != null) {
            // enemy territory tapped while a source is selected, attack
            if (mGame.getLink(mCurrentTerritory, target) == -1) {
                clearAll();
            } else {
                // Troops already staged to leave are not available. Attacks are refused with one
                // available troop, and under 1-for-1 with two available against a single defender.
                int availTroops = mCurrentTerritory.getTroops(false) - mCurrentTerritory.getTroopsOut();
                if (availTroops != 1 && !(SettingsManager.combatResolution() == SettingsManager.COMBAT_1FOR1 &&
                        availTroops == 2 && target.getTroops(false) == 1)) {
                    if (mTargetTerritory != target) {
                        setTargetTerritory(target);
                        if (longPress || SettingsManager.quickAttack()) {
                            doAttack();
                        }
                    } else {
                        doAttack();
                    }
                }
            }
        }
    }

    /**
     * Dice are remembered for drawing unless quick mode covers everything. On a conquest the
     * defender's owner is read before attackSuccess changes ownership, so it can be reported as
     * defeated. Without an animation the success or failure step runs at once.
     */
    private void doAttack() {
        mGame.getMap().commitTroops(true);
        mGame.attackTerritory(mCurrentTerritory, mTargetTerritory, mAttackResult);
        if (!SettingsManager.quickAll()) {
            mDiceCurrent = mCurrentTerritory;
            mDiceTarget = mTargetTerritory;
            mDrawDice = true;
        }

        if (mAttackResult[1] == 0) { // attacker wins
            mGameActivity.playTurnSound(SoundManager.getRandomConquer());
            Player player = mTargetTerritory.getOwner(false);
            // The success animation also needs redraws to be allowed, while the failure animation
            // below does not check shouldRedraw.
            if (SettingsManager.showAnimations() && shouldRedraw() && getViewMode().view(6)) {
                mEffectsLayer.attackAnimation(this, mCurrentTerritory, mTargetTerritory, player);
            } else {
                attackSuccess(player);
            }
        } else { // defender wins
            if (isAttackTotalLoss()) {
                mGameActivity.playTurnSound(SoundManager.FX_EVENT_DEFEND);
            } else {
                mGameActivity.playTurnSound(SoundManager.FX_EVENT_DICE);
            }
            if (SettingsManager.showAnimations() && getViewMode().view(6)) {
                mEffectsLayer.attackAnimation(this, mCurrentTerritory, mTargetTerritory, null);
            } else {
                attackFail();
            }
        }
    }

    /**
     * && binds tighter than ||, so an attacker result of 0 counts as a total loss under any combat
     * resolution, and a result of 1 counts only under 1-for-1.
     */
    private boolean isAttackTotalLoss() {
        return SettingsManager.combatResolution() == SettingsManager.COMBAT_1FOR1 &&
                mAttackResult[0] == 1 || mAttackResult[0] == 0;
    }

    /**
     * Replaces the array instead of writing into it, so later reads see a fresh pair.
     */
    public void setAttackResult(int attack, int defend) {
        mAttackResult = new int[]{attack, defend};
    }

    /**
     * Applies the conquest, refreshes fog and records the conquered and origin territories as the
     * restore pair. The game-over path plays the victory sound and posts the activity's
     * multiplayer runnable. Otherwise the player who lost the territory is reported if left with
     * nothing, or continent control is announced if the continent is visible, so the announcement
     * never reveals territories hidden by fog.
     */
    public void attackSuccess(Player player) {
        mGame.attackerWins(mCurrentTerritory, mTargetTerritory, mAttackResult[0]);

        rebuildVisibleTerritories(false);

        mRestoreCurrentTerritory = mTargetTerritory;
        mRestoreLastTerritory = mCurrentTerritory;

        if (mGame.isGameOver()) {
            mGameActivity.playTurnSound(SoundManager.FX_EVENT_VICTORY);
            mGameActivity.getHandler().post(mGameActivity.getMultiPostRunnable());
            showGameOver();
        } else {
            if (!player.isNoPlayer() && mGame.getMap().getTerritoryCount(player) == 0) {
                showDefeated(player);
            } else if (mTargetTerritory.getContinent().totalControl(false)
                    && isContinentVisible(mTargetTerritory.getContinent())) {
                showTotalControl(mTargetTerritory.getContinent());
            }

            // If the game is in reinforce after the conquest, only the conquered territory is
            // selected, and finalizeReinforce later restores the pair.
            if (mGame.getStage() == Game.STAGE_REINFORCE) {
                mDrawDice = false;
                Territory target = mTargetTerritory;
                clearAll();
                setCurrentTerritory(target);
            } else {
                Territory target = mTargetTerritory;
                Territory current = mCurrentTerritory;
                clearAll();

                // A conquered territory holding a single troop cannot attack or send troops, so
                // the selection is left clear; otherwise attacks continue from it with the link
                // back to its origin active.
                if (target.getTroops(false) != 1) {
                    setCurrentTerritory(target);
                    setLastTerritory(current);
                    activateAttacks(mCurrentTerritory);
                    activateLink(mCurrentTerritory, mLastTerritory);

                    mMapDrawable.setAreaPathHighlighted(mCurrentTerritory.index, true);
                    mMapDrawable.setAreaPathHighlighted(mLastTerritory.index, true);
                }
            }
        }
    }

    /**
     * A total loss ends the selection; a partial loss keeps source and target for another roll.
     */
    public void attackFail() {
        mGame.attackerLoses(mCurrentTerritory, mTargetTerritory, mAttackResult[0], mAttackResult[1]);
        if (isAttackTotalLoss()) {
            clearAll();
        }
    }

    /**
     * isSource true moves troops from last into current and recomputes attacks; false moves them
     * from current back into last. When nothing remains to move back, only the link between the
     * two stays active, and they stay highlighted.
     */
    private void withholdTroops(boolean isSource, boolean fullTransfer) {
        if (mLastTerritory == null) return;

        if (isSource) {
            fortifyTerritory(mLastTerritory, mCurrentTerritory, fullTransfer, true);
            activateAttacks(mCurrentTerritory);
        } else {
            int remaining = fortifyTerritory(mCurrentTerritory, mLastTerritory, fullTransfer, true);
            if (remaining == 0) {
                clearActives();
                setTargetTerritory(null);
                activateLink(mCurrentTerritory, mLastTerritory);

                mMapDrawable.setAreaPathHighlighted(mCurrentTerritory.index, true);
                mMapDrawable.setAreaPathHighlighted(mLastTerritory.index, true);
            }
        }
    }

    /**
     * An enemy tap drops the selection, and a tap on the target moves troops toward it. A tap on
     * the source pulls troops back from the target, or deselects when nothing is staged. A
     * highlighted reachable territory becomes the target, with a long press moving everything at
     * once. Otherwise a territory with at least two troops and one or more reachable targets
     * becomes the new source.
     */
    public void fortifyHandler(Territory target, boolean longPress) {
        if (target.getOwner(false) != mGame.getCurrentPlayer()) {
            deselectFortifySource();
        } else if (target == mTargetTerritory) {
            fortifyTerritory(mCurrentTerritory, mTargetTerritory, longPress, true);
        } else if (target == mCurrentTerritory) {
            if (mCurrentTerritory.getTroopsOut() == 0) {
                deselectFortifySource();
            } else {
                fortifyTerritory(mCurrentTerritory, mTargetTerritory, longPress, false);
            }
        } else if (mMapDrawable.isHighlighted(target.index)) {
            selectFortifyTarget(target);
            if (longPress) {
                fortifyTerritory(mCurrentTerritory, mTargetTerritory, longPress, true);
            }
        } else if (target.getTroops(false) < 2) {
            deselectFortifySource();
        } else {
            Territory[] targets = mGame.getFortifyTargets(target, SettingsManager.supplyLines());
            if (targets.length < 1) return;
            selectFortifySource(target, targets);
        }
    }

    /**
     * The source is left out of the highlight set after being selected, so only the reachable
     * targets appear highlighted.
     */
    private void selectFortifySource(Territory newSource, Territory[] targets) {
        if (mCurrentTerritory != null) {
            deselectFortifySource();
        }
        activateFortify(targets);
        setCurrentTerritory(newSource);

        mMapDrawable.setAreaPathHighlighted(newSource.index, false);
    }

    /**
     * Changing the target drops the troops staged between the source and the old target.
     */
    private void selectFortifyTarget(Territory newTarget) {
        if (mTargetTerritory != null) {
            mCurrentTerritory.clearTroopsIn();
            mTargetTerritory.clearTroopsIn();
        }
        setTargetTerritory(newTarget);
    }

    private void deselectFortifySource() {
        if (mCurrentTerritory != null) {
            mCurrentTerritory.clearTroopsIn();
            if (mTargetTerritory != null) {
                mTargetTerritory.clearTroopsIn();
            }
            clearAll();
        }
    }

    /**
     * Sorts the caller's array in place so that binarySearch can test both ends of every link; a
     * link is active only when both ends are reachable targets. Example: with targets B and C, a
     * link B-C becomes active while A-B does not.
     */
    private int activateFortify(Territory[] targets) {
        Map map = mGame.getMap();

        Arrays.sort(targets);
        for (int i = 0; i < targets.length; i++) {
            mMapDrawable.setAreaPathHighlighted(targets[i].index, true);
        }

        for (int i = 0; i < mActiveLinks.length; i++) {
            Link link = map.getLink(i);
            int s1 = Arrays.binarySearch(targets, link.getT1());
            int s2 = Arrays.binarySearch(targets, link.getT2());
            mActiveLinks[i] = s1 >= 0 && s2 >= 0;
        }

        return targets.length;
    }

    /**
     * isSource true offers the source's free troops, which are its standing troops minus staged
     * outgoing troops minus the one that must stay. Example: 5 troops with none out gives 4; a
     * cycle limit of 1 moves one troop and returns 3. isSource false moves troops back out of the
     * target's pending count, which is why the amount is negated. Callers use the return value
     * only with isSource true.
     */
    private int fortifyTerritory(Territory source, Territory target, boolean fullTransfer, boolean isSource) {
        int availTroops = 0;
        if (isSource) {
            availTroops = source.getTroops(false) - source.getTroopsOut() - 1;
        } else {
            availTroops = target.getTroopsIn();
        }

        if (availTroops == 0) return 0;

        int numTroops = troopLimit(availTroops);
        if (fullTransfer) numTroops = availTroops;

        if (!isSource) numTroops *= -1;
        target.addTroopsIn(numTroops);
        source.addTroopsIn(numTroops * -1);

        return availTroops - numTroops;
    }

    /**
     * The current player is named as the winner, so this is called while the turn is still theirs.
     */
    public void showGameOver() {
        String messageStr = String.format(getResources().getString(R.string.player_wins),
                getPlayerName(mGame.getCurrentPlayer()));
        mNotification.showNotification(messageStr, mGame.getCurrentPlayer().getColor(), NotificationBar.MODE_VISIBLE);
    }

    private void showDefeated(Player loser) {
        mGameActivity.playTurnSound(SoundManager.FX_EVENT_DEFEAT);
        String messageStr = String.format(getResources().getString(R.string.player_defeated),
                getPlayerName(loser));
        mNotification.showNotification(messageStr, loser.getColor(), NotificationBar.MODE_VISIBLE | NotificationBar.MODE_CLOSEABLE);
    }

    private void showTotalControl(Continent c) {
        String messageStr = String.format(getResources().getString(R.string.player_controls),
                getPlayerName(mGame.getCurrentPlayer()),
                c.getName(), c.getBonus());
        // -1 is passed as the colour, unlike the player-coloured notifications above.
        mNotification.showNotification(messageStr, -1, NotificationBar.MODE_VISIBLE | NotificationBar.MODE_CLOSEABLE | NotificationBar.MODE_SIMPLE);
    }

    /**
     * Counts linked territories held by another owner, skipping under 1-for-1 a target with one
     * troop when the source has two. Each counted target and its link are marked, and the source
     * is highlighted only if at least one attack exists.
     */
    private int activateAttacks(Territory sourceTerritory) {
        int numAttacks = 0;
        Link[] links = mGame.getMap().getLinksFrom(sourceTerritory);

        for (Link link : links) {
            Territory target = link.getOther(sourceTerritory);
            if (target.getOwner(false) != sourceTerritory.getOwner(false) &&
                    !(SettingsManager.combatResolution() == SettingsManager.COMBAT_1FOR1 &&
                            sourceTerritory.getTroops(false) == 2 && target.getTroops(false) == 1)) {
                mActiveLinks[link.getIndex()] = true;
                mMapDrawable.setAreaPathHighlighted(target.index, true);
                numAttacks++;
            }
        }

        if (numAttacks > 0) {
            mMapDrawable.setAreaPathHighlighted(sourceTerritory.index, true);
        }

        return numAttacks;
    }

    /**
     * Requires t1 and t2 to be linked, since the index returned by getLink is used directly.
     */
    private void activateLink(Territory t1, Territory t2) {
        int index = mGame.getMap().getLink(t1, t2);
        mActiveLinks[index] = true;
    }

    /**
     * Highlights are wiped before the fields are nulled, and the territory setters then have
     * nothing left to unhighlight.
     */
    public void clearAll() {
        clearActives();
        setCurrentTerritory(null);
        setTargetTerritory(null);
        setLastTerritory(null);
    }

    public void clearRestore() {
        mRestoreCurrentTerritory = null;
        mRestoreLastTerritory = null;
    }

    private void clearActives() {
        for (int i = 0; i < mActiveLinks.length; i++) {
            mActiveLinks[i] = false;
        }
        mMapDrawable.clearHighlighted();
    }

    /**
     * Ignored outside the local account's turn; a visible replay bar is hidden by any board tap,
     * and the stage picks the handler.
     */
    public void clickCenter(Center center, boolean longPress) {
        Log.v("drisk", "click center: " + center);
        if (!mGame.isAccountTurn()) return;

        if (mReplayBar.getVisibility() == View.VISIBLE) {
            mReplayBar.setVisibility(View.INVISIBLE);
        }

        int stage = mGame.getStage();
        Territory territory = center.getTerritory();

        if (stage == Game.STAGE_OWNERSHIP) {
            ownershipHandler(territory, longPress);
        } else if (stage == Game.STAGE_PLACING) {
            placementHandler(territory, longPress);
        } else if (stage == Game.STAGE_REINFORCE) {
            reinforceHandler(territory, longPress);
        } else if (stage == Game.STAGE_ATTACK) {
            attackHandler(territory, longPress);
        } else if (stage == Game.STAGE_FORTIFY) {
            fortifyHandler(territory, longPress);
        }

        invalidate();
    }

    /**
     * Only unowned, empty territories can be claimed. A first tap selects the territory, and a
     * second tap, a long press or quick setup claims it with one troop. Under capital mode the
     * player's first territory becomes their capital. After a claim the turn passes, a frame is
     * forced, and the game autosaves whenever the turn returns to the first player.
     */
    public void ownershipHandler(Territory territory, boolean longPress) {
        if (territory.getOwner(false).getId() == Player.PLAYER_NOPLAYER) {
            if (territory.getTroops(false) == 0) {
                if (territory != mCurrentTerritory) {
                    setCurrentTerritory(territory);
                    setTargetTerritory(territory);
                    if (!longPress && !SettingsManager.quickSetup()) return;
                }

                territory.setOwner(mGame.getCurrentPlayer(), 2);
                territory.setTroops(1, 1);
                mGameActivity.getStatsTracker().onReinforce(territory, 1);
                if (SettingsManager.gameMode() == SettingsManager.GAME_MODE_CAPITAL
                        && mGame.getMap().getTerritoryCount(mGame.getCurrentPlayer()) == 1) {
                    territory.setCapital(true);
                }

                clearAll();
                mGame.nextPlayer(false);
                forceRedraw();

                if (mGame.getCurrentPlayer() == mGame.getMap().getPlayerFromIndex(0)) {
                    mGameActivity.autosave();
                }

                rebuildVisibleTerritories(false);
            }
        }
    }

    /**
     * A first tap on an own territory previews one extra troop there after dropping pending troops
     * elsewhere on the map; a second tap, a long press or quick setup commits it and passes the
     * turn. The stats tracker records the troop at preview time.
     */
    public void placementHandler(Territory territory, boolean longPress) {
        if (territory.getOwner(false) == mGame.getCurrentPlayer()) {

            if (territory != mCurrentTerritory) {
                setCurrentTerritory(territory);
                setTargetTerritory(territory);
                mGame.getMap().clearTroopsIn();
                territory.addTroopsIn(1);
                mGameActivity.getStatsTracker().onReinforce(territory, 1);
                if (!longPress && !SettingsManager.quickSetup()) return;
            }

            territory.commitTroops(1);
            clearAll();
            mGame.nextPlayer(false);
            forceRedraw();

            if (mGame.getCurrentPlayer() == mGame.getMap().getPlayerFromIndex(0)) {
                mGameActivity.autosave();
            }

            rebuildVisibleTerritories(false);
        }
    }

    /**
     * A first tap selects the territory and stops unless it is a long press, and taps on other
     * players' territories are ignored. The game bar's mode sets the direction: placing takes from
     * the pool, otherwise troops return from the territory's pending count. Example: pool 7 with a
     * cycle limit of 3 places 3 and leaves 4; removing with 2 pending returns 2 and the negative
     * amount adds them back to the pool.
     */
    public void reinforceHandler(Territory territory, boolean longPress) {
        if (territory.getOwner(false) == mGame.getCurrentPlayer()) {
            if (territory != mTargetTerritory) {
                setCurrentTerritory(territory);
                setTargetTerritory(territory);
                if (!longPress) return;
            }
        } else {
            return;
        }

        int troopsMoved;
        if (mGameBar.isTroopsOut()) {
            if (mGame.getAvailableTroops() <= 0) {
                return;
            } else if (longPress) {
                troopsMoved = mGame.getAvailableTroops();
            } else {
                troopsMoved = troopLimit(mGame.getAvailableTroops());
            }
        } else {
            if (territory.getTroopsIn() <= 0) {
                return;
            } else if (longPress) {
                troopsMoved = territory.getTroopsIn();
            } else {
                troopsMoved = troopLimit(territory.getTroopsIn());
            }
            troopsMoved *= -1;
        }

        territory.addTroopsIn(troopsMoved);
        mGame.addAvailableTroops(troopsMoved * -1);

        // Clamps the pool at zero after any overshoot.
        if (mGame.getAvailableTroops() < 0) {
            mGame.setAvailableTroops(0);
        }

        mGameActivity.getStatsTracker().onReinforce(territory, troopsMoved);
    }

    /**
     * Moves the highlight from the old current territory to the new one.
     */
    public void setCurrentTerritory(Territory territory) {
        if (mCurrentTerritory != null) {
            mMapDrawable.setAreaPathHighlighted(mCurrentTerritory.index, false);
        }
        if (territory != null) {
            mMapDrawable.setAreaPathHighlighted(territory.index, true);
        }

        mCurrentTerritory = territory;
    }

    /**
     * Highlights the new territory but leaves the old one highlighted; callers clear highlights
     * first.
     */
    public void setLastTerritory(Territory territory) {
        if (territory != null) {
            mMapDrawable.setAreaPathHighlighted(territory.index, true);
        }
        mLastTerritory = territory;
    }

    /**
     * Does not touch highlights.
     */
    public void setTargetTerritory(Territory territory) {
        mTargetTerritory = territory;
    }

    /**
     * Touch is blocked during tutorials and animations. The notification bar gets the first chance
     * at each event; otherwise release events also go to the detector's onUp, and the pinch
     * detector sees events only when pan and zoom are enabled.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = false;

        if (mGame.isTutorial() || mEffectsLayer.isAnimating()) {
            return false;
        }

        if (mNotification.onTouchEvent(event)) {
            invalidate();
            handled = true;
        } else {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                mGestureDetector.onUp(event);
            }

            if (mScaleDetector != null && SettingsManager.enablePanZoom()) {
                ScaleHelper.onTouchEvent(this, event);
            }

            handled = mGestureDetector.onTouchEvent(event);
        }

        return handled;
    }

    /**
     * A release that ends a pinch is consumed, so the game bar never reacts to the end of a zoom;
     * any other release ends a pan and goes to the game bar on the account's turn.
     */
    public boolean onUp(MotionEvent e) {
        boolean handled = false;

        if (mScaling) {
            mScaling = false;
            mGameTransform.stopPan();
            handled = true;

        } else {
            mGameTransform.stopPan();

            if (getGame().isAccountTurn()) {
                handled = mGameBar.onUp(e);
            }
        }

        return handled;
    }

    public boolean isScaling() {
        return mScaling;
    }

    public void setScaling(boolean scaling) {
        mScaling = scaling;
    }

    /**
     * A slide handled by the game bar during the account's turn goes no further. Otherwise
     * pinch-capable devices pan through ScaleHelper, and devices with a zoom bar pan only when the
     * bar did not take the slide.
     */
    public void slideEvent(MotionEvent e1, MotionEvent e2) {
        boolean handled = mGameBar.slideEvent(e1, e2);
        if (handled && getGame().isAccountTurn()) {
            // do nothing
        } else if (SettingsManager.enablePanZoom()) {
            if (!hasZoomBar()) {
                ScaleHelper.slideEvent(this, e1, e2);
            } else if (!mZoomBar.slideEvent(e1, e2)) {
                doPan(e1, e2);
            }
        }
    }

    /**
     * Priority order is menu button, above-board layer, game bar, then a territory hit test. Board
     * taps are ignored during replay or outside the account's turn, but the menu is hidden
     * regardless.
     */
    public void tapEvent(MotionEvent e) {
        if (menuButton != null) {
            if (menuButton.tapEvent(e)) {
                return;
            }
        }

        boolean handled = mAboveBoard.tapEvent(e);

        if (!handled) {
            mGameActivity.hideMenu();

            if (!GameActivity.isReplayActive() && getGame().isAccountTurn()) {
                handled = mGameBar.tapEvent(e);
                if (!handled) {
                    Center center = mMapDrawable.getCenterAt((int) e.getX(), (int) e.getY());
                    if (center != null) {
                        mGameActivity.playGeneralSound(SoundManager.FX_EVENT_TAP);
                        clickCenter(center, false);
                    }
                }
            }
        }
    }

    /**
     * Unlike taps, long presses skip the game bar and the replay check and go straight to the
     * centre under the finger.
     */
    public void longEvent(MotionEvent e) {
        if (getGame().isAccountTurn()) {
            Center center = mMapDrawable.getCenterAt((int) e.getX(), (int) e.getY());
            if (center != null) {
                mGameActivity.playGeneralSound(SoundManager.FX_EVENT_TAP);
                clickCenter(center, true);
            }
        }
    }

    /**
     * A double tap on empty board, not taken by the game bar, resets zoom and pan, subject to the
     * quick-centre setting.
     */
    public void doubleTap(MotionEvent e) {
        Log.v("drisk", "double tap");
        boolean handled = false;

        if (getGame().isAccountTurn()) {
            handled = mGameBar.doubleTap(e);
        }

        if (!handled) {
            Center center = mMapDrawable.getCenterAt((int) e.getX(), (int) e.getY());
            if (center == null) {
                resetZoomPan();
            }
        }
    }

    /**
     * When startPan reports a new pan, the last point is seeded with the current one, so the first
     * offset is zero. Example: last (100, 200) and now (130, 190) shift the view by (30, -10).
     */
    private void doPan(MotionEvent e1, MotionEvent e2) {
        if (mGameTransform.startPan()) {
            mGameTransform.setPanLast((int) e2.getX(), (int) e2.getY());
        }

        mGameTransform.offsetView((int) (e2.getX() - mGameTransform.getPanLastX()),
                (int) (e2.getY() - mGameTransform.getPanLastY()));

        mGameTransform.setPanLast((int) e2.getX(), (int) e2.getY());

        updateTransforms();
    }

    /**
     * Keeps the pivot fixed on screen. Example: scale 1 to 2 with pivot (100, 50) gives old (100,
     * 50) and new (200, 100), so the view is offset by (-50, -25) after dividing by the new scale;
     * int casts drop fractions.
     */
    public void setScale(float scale, Point pivot) {
        float lastX = pivot.x * getScale();
        float lastY = pivot.y * getScale();

        mGameTransform.setScale(scale);

        float newX = pivot.x * getScale();
        float newY = pivot.y * getScale();

        mGameTransform.offsetView(
                (int) ((lastX - newX) / getScale()),
                (int) ((lastY - newY) / getScale()));

        updateTransforms();
    }

    public float getScale() {
        return mGameTransform.getScale();
    }

    public void resetZoomPan() {
        if (SettingsManager.quickCenter()) {
            mGameTransform.reset();
            updateTransforms();
        }
    }

    public boolean hasZoomBar() {
        return mZoomBar != null;
    }

    /**
     * Holds all calls on the API 8 scale detector. It is only reached when that detector exists,
     * because the zoom bar is null exactly then.
     */
    @TargetApi(8)
    private static class ScaleHelper {
        private static void onTouchEvent(GameLayout2 instance, MotionEvent event) {
            try {
                // Array index errors thrown by the platform detector are swallowed so one bad
                // multi-touch event does not end the activity.
                instance.mScaleDetector.onTouchEvent(event);
            } catch (ArrayIndexOutOfBoundsException e) {
                // errors from the scale detector are ignored
            }
        }

        public static void slideEvent(GameLayout2 instance, MotionEvent e1, MotionEvent e2) {
            if (!instance.mScaleDetector.isInProgress()
                    && !instance.isScaling()) {
                instance.doPan(e1, e2);
            }
        }
    }

    /**
     * Rebuilds the selection from a saved state. In attack, last and the restore pair are set
     * first so that attackHandler takes the conquest path, and the withheld troops are then moved
     * from current back to last. In fortify, the source and target taps are replayed, and the
     * withheld amount is moved from current to target.
     */
    public void initTransient(GameState state) {
        Territory current = mGame.getMap().getTerritory(state.getCurrentTerritory());
        Territory last = mGame.getMap().getTerritory(state.getLastTerritory());
        Territory target = mGame.getMap().getTerritory(state.getTargetTerritory());

        if (state.getStage() == Game.STAGE_REINFORCE) {
            // Assigned directly, so this path does not highlight the territory.
            mCurrentTerritory = current;
            setTargetTerritory(target);
        } else if (state.getStage() == Game.STAGE_ATTACK) {
            mLastTerritory = last;
            mRestoreCurrentTerritory = current;
            mRestoreLastTerritory = last;
            attackHandler(current, false);
            setTargetTerritory(target);

            if (current != null && last != null) {
                current.addTroopsIn(state.getWithheld() * -1);
                last.addTroopsIn(state.getWithheld());
            }
        } else if (state.getStage() == Game.STAGE_FORTIFY) {
            if (current != null) {
                fortifyHandler(current, false);
            }
            if (target != null) {
                fortifyHandler(target, false);
                current.addTroopsIn(state.getWithheld() * -1);
                target.addTroopsIn(state.getWithheld());
            }
        }
    }

    public GameActivity getGameActivity() {
        return mGameActivity;
    }

    public void setGame(Game game) {
        mGame = game;
    }

    public Game getGame() {
        return mGame;
    }

    public MapDrawable getMapDrawable() {
        return mMapDrawable;
    }

    public GameBar getGameBar() {
        return mGameBar;
    }

    public AboveBoard getAboveBoard() {
        return mAboveBoard;
    }

    public CardsOverlay getCardsOverlay() {
        return mCardsOverlay;
    }

    public EffectsLayer getEffectsLayer() {
        return mEffectsLayer;
    }

    public ReplayBar getReplayBar() {
        return mReplayBar;
    }

    public NotificationBar getNotificationBar() {
        return mNotification;
    }

    public Territory getCurrentTerritory() {
        return mCurrentTerritory;
    }

    public Territory getTargetTerritory() {
        return mTargetTerritory;
    }

    public Territory getLastTerritory() {
        return mLastTerritory;
    }

    public boolean drawDice() {
        return mDrawDice;
    }

    public Territory getDiceCurrent() {
        return mDiceCurrent;
    }

    public Territory getDiceTarget() {
        return mDiceTarget;
    }

    /**
     * Scans every link flag on each call.
     */
    public int numActiveLinks() {
        int count = 0;
        for (int i = 0; i < mActiveLinks.length; i++) {
            if (mActiveLinks[i]) {
                count++;
            }
        }

        return count;
    }

    public boolean isLinkActive(int index) {
        return mActiveLinks[index];
    }

    public void showCards() {
        mCardsOverlay.setVisibility(View.VISIBLE);
    }

    /**
     * Outside multiplayer the map's single player is preferred, as in rebuildVisibleTerritories,
     * with the local player as fallback.
     */
    public int getCardCount(int cardType) {
        if (mGame.isMultiplayer()) {
            return mGame.getLocalPlayer().getCardCount(cardType);
        } else {
            Player localPlayer = mGame.getMap().getSinglePlayer();
            return localPlayer != null
                    ? localPlayer.getCardCount(cardType)
                    : mGame.getLocalPlayer().getCardCount(cardType);
        }
    }

    /**
     * A null transform is ignored and the current one kept.
     */
    public void setTransform(GameTransform transform) {
        if (transform != null) {
            mGameTransform = transform;
            updateTransforms();
        }
    }

    public GameTransform getTransform() {
        return mGameTransform;
    }

    /**
     * Pushes scale and pan into the map drawable and requests a redraw, so it needs the drawable
     * to exist.
     */
    private void updateTransforms() {
        mMapDrawable.transform(mGameTransform.getScale(),
                mGameTransform.getPanX(), mGameTransform.getPanY());

        invalidate();
    }

    public Point transform(Point src) {
        return mGameTransform.transform(src);
    }

    public PointF transform(PointF src) {
        return mGameTransform.transform(src);
    }

    /**
     * Shaking acts as a long press on the current target during the account's attack turn; because
     * the tap matches the existing target, it attacks at once.
     */
    public void onShakeEvent() {
        if (mGame.getStage() == Game.STAGE_ATTACK
                && !mGame.isTutorial() && !mEffectsLayer.isAnimating()
                && mGame.isAccountTurn() && mTargetTerritory != null) {
            attackHandler(mTargetTerritory, true);
            invalidate();
        }
    }

    public ViewMode getViewMode() {
        return mGameActivity.getViewMode();
    }

    public void viewModeChanged() {
        invalidate();
    }

    /**
     * Every layer is told about the rotation, then the transform is reapplied so the map fits the
     * new size.
     */
    public void orientationChanged() {
        mGameBar.orientationChanged();
        mMapDrawable.orientationChanged();
        mAboveBoard.orientationChanged();
        if (mZoomBar != null) {
            mZoomBar.orientationChanged();
        }
        mNotification.orientationChanged();
        mCardsOverlay.orientationChanged();
        mReplayBar.orientationChanged();
        if (menuButton != null) {
            menuButton.orientationChanged();
        }
        mGameActivity.getOverlay().orientationChanged();

        updateTransforms();
    }

    /**
     * Caps a move at the configured cycle step. Example: a step of 5 with 3 available gives 3, and
     * a step of 1 gives 1.
     */
    public static int troopLimit(int availTroops) {
        int limit = SettingsManager.TROOP_CYCLE[SettingsManager.troopCycle()];
        return limit <= availTroops ? limit : availTroops;
    }

    /**
     * Releases only the map drawable, which must exist by then.
     */
    public void destroy() {
        mMapDrawable.destroy();
    }
}

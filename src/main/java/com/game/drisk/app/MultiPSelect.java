package com.game.drisk.app;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.game.drisk.R;
import com.game.drisk.SettingsManager;
import com.game.drisk.account.Account;
import com.game.drisk.account.FriendshipUtils;
import com.game.drisk.multi.GameState;
import com.game.drisk.multi.MultiUtil;
import com.game.drisk.multi.Protocol;
import com.game.drisk.ui.PlayerCard;
import com.game.drisk.ui.overlay.Overlay;

/**
 * Manages a single player for selection and chatting on multiplayer games.
 * 
 */
public class MultiPSelect extends ImageView {

    private int userID;

    /** State (of multiplayer): 0 open, 1 AI, 2 closed, 3 other user, 4 this user */
    private int playerState = Protocol.PLAYER_SLOT_OPEN;

    /** Multiplayer player number */
    private int playerNumber = Integer.parseInt((String) getTag());

    /** Drisk ID of user, if the player is a user */
    private int playerDriskID = -1;

    /** The player's name */
    private String playerName = "";

    /** The player's status for the game: 1 skip, 2 dead, 3 gone, 4 win */
    private int playerGameStatus = Protocol.PLAYER_STATUS_PLAYING;

    /** If the player is "on" or pressed */
    private boolean on = false;

    /** Text size of the player chat name */
    private static final int TEXT_SIZE = 12;

    /** X location (left) of the chat name relative to the map selection image */
    private static final int NAME_X = 30;

    /** Right padding for the chat name */
    private static final int NAME_X_RIGHT_PAD = 6;

    /** Y location (base) of the chat name relative to the map selection image */
    private static final int NAME_Y = 18;

    /** X location (left) of the AI/nouser icon relative to the map selection image */
    private static final float ICON_X_AI = 5.5f;

    /** Number of states the owner cycles an open slot through */
    private static final int SELECT_STATE_MODULO = 3;

    /** X location (left) of the user icon relative to the map selection image */
    private static final float ICON_X_HUMAN = 6f;

    /** Y location (base) of the AI/nouser/user icon relative to the map selection image */
    private static final float ICON_Y_HUMAN = 6.5f;

    /** Y location (base) of the AI icon relative to the map selection image */
    private static final float ICON_Y_AI = 6.5f;
    
    /** Shadow color of chat name text */
    private static final int SHADOW_COLOR = 0x66666666;
    
    /** Color of chat name text */
    private static final int TEXT_COLOR = 0xff666666;

    /** Lobby activity, when used in the lobby */
    private LobbyOnlineActivity lobbyActivity;
    
    /** Game activity, when used in a game */
    private GameActivity gameActivity;

    /** Dialog for adding a friend over the network */
    private ProgressDialog addFriendDialog;

    /** Account lookup details for user */
    private PlayerCard playerCard;

    /** The ID of the player who created the lobby */
    private int creatorID = -1;

    /** Game overlay, set when used for in-game chat */
    private Overlay overlay;

    /** Name and state painting */
    private static final Paint NAME_PAINT = new Paint(), BITMAP_PAINT = new Paint();

    /**
     * Initializes listener, starts player at specified tag.
     * 
     * @param context context for this element
     * @param attrs attributes for this element
     */
    public MultiPSelect(Context context, final AttributeSet attrs) {
        super(context, attrs);
        // This comes after the field initializers have run, so playerNumber is already set when
        // the drawable name is built.
        switchResource();
        setOnTouchListener(new MPSListener());
        // NAME_PAINT is shared by all instances, so each constructor sets the same values again.
        NAME_PAINT.setAntiAlias(true);
        NAME_PAINT.setColor(TEXT_COLOR);
        NAME_PAINT.setShadowLayer(1f, 1f, 1f, SHADOW_COLOR);
		NAME_PAINT.setTextSize(DipActivity.dip(TEXT_SIZE));
    }

    public void setOverlay(Overlay o) {
        overlay = o;
    }

    /**
     * Sets up the player at this tag index from the lobby.
     */
    public void setLobby(LobbyOnlineActivity loa, int creatorID) {
        lobbyActivity = loa;
        // Special slot codes are checked first, then this account's ID. Any other value is another
        // user's ID, which is kept in userID for later owner toggles.
        userID = -1;
        this.creatorID = creatorID;
        int player = lobbyActivity.getPlayer(playerNumber);
        if (player == Protocol.PLAYER_SLOT_AI) {
            playerState = Protocol.PLAYER_SLOT_AI;
        } else if (player == Protocol.PLAYER_SLOT_CLOSED) {
            playerState = Protocol.PLAYER_SLOT_CLOSED;
        } else if (player == Protocol.PLAYER_SLOT_OPEN) {
            playerState = Protocol.PLAYER_SLOT_OPEN;
        } else if (player == lobbyActivity.getAccount().getID()) {
            playerState = Protocol.PLAYER_SLOT_SELF;
        } else {
            playerState = Protocol.PLAYER_SLOT_FULL;
            userID = player;
        }
        switchResource();
    }

    public void clearSelf() {
        playerState = Protocol.PLAYER_SLOT_OPEN;
        switchResource();
    }

    /**
     * Draws this element based on the state of the player and tag.
     * 
     * @see android.widget.ImageView#onDraw(android.graphics.Canvas)
     * @param canvas
     */
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!closed()) {
            if (playerState == Protocol.PLAYER_SLOT_AI) {
                drawIcon(canvas, false);
                drawName(canvas, getResources().getString(R.string.ai_name));
            } else if (playerState == Protocol.PLAYER_SLOT_SELF) {
                drawIcon(canvas, true);
                drawName(canvas, getMultiAccount().getUsername());
            } else if (playerState == Protocol.PLAYER_SLOT_FULL) {
                drawIcon(canvas, true);
                drawName(canvas, getPlayerName());
            }
        }
    }

    private String getPlayerName() {
        // An empty name means it has not been fetched yet; after the first lobby lookup the name
        // is cached.
        if (lobbyActivity != null && playerName.equals("")) {
            playerName = lobbyActivity.getPlayerName(playerNumber);
        }
        return playerName;
    }

    private int getPlayerId() {
        // In a lobby the ID always comes from the lobby, not from playerDriskID.
        if (lobbyActivity != null) {
            return lobbyActivity.getPlayerID(playerNumber);
        } else {
            return playerDriskID;
        }
    }

    /**
     * Draws the user or computer (AI or closed) icon, if the user is playing. Draws the icons at icon
     * locations relative to the position of the element.
     * 
     * @param canvas
     * @param isUser
     */
    private void drawIcon(Canvas canvas, boolean isUser) {
        int iconResource;
        if (isUser) {
            iconResource = R.drawable.mselect_player_troop;
        } else {
            iconResource = R.drawable.mselect_player_ai;
        }
        // A non-playing status replaces the player or AI icon and draws it at the AI x offset.
        if (playerGameStatus == Protocol.PLAYER_STATUS_DEFEAT) {
            iconResource = R.drawable.mselect_player_dead;
            isUser = false;
        } else if (playerGameStatus == Protocol.PLAYER_STATUS_GONE) {
            iconResource = R.drawable.mselect_player_gone;
            isUser = false;
        } else if (playerGameStatus == Protocol.PLAYER_STATUS_SKIPPED) {
            iconResource = R.drawable.mselect_player_skip;
            isUser = false;
        } else if (playerGameStatus == Protocol.PLAYER_STATUS_WIN) {
            iconResource = R.drawable.mselect_player_win;
            isUser = false;
        }

        float iconX = ICON_X_AI;
        if (isUser) {
            iconX = ICON_X_HUMAN;
        }
        Bitmap drawableBitmap = ((BitmapDrawable) getResources().getDrawable(iconResource)).getBitmap();
        canvas.drawBitmap(drawableBitmap, DipActivity.dip(iconX), DipActivity.dip(ICON_Y_HUMAN), BITMAP_PAINT);
    }

    /**
     * Draws the name player. Draws the name at locations relative to the position of the element.
     * 
     * @param canvas
     * @param text the name of the player
     */
    private void drawName(Canvas canvas, String text) {
        if (text != null) {
            // Width left for the name in pixels. At a scale of 1 with a 200 px view: 200 - 30 - 6
            // = 164, and trimString shortens the name to fit.
            int textWidth = getWidth() - DipActivity.dip(NAME_X) - DipActivity.dip(NAME_X_RIGHT_PAD);
            canvas.drawText(MultiUtil.trimString(text, textWidth, NAME_PAINT),
            		DipActivity.dip(NAME_X), DipActivity.dip(NAME_Y), NAME_PAINT);
        }
    }

    /**
     * Checks if the player is closed.
     * 
     * @return true if the player is closed
     */
    private boolean closed() {
        return playerState == Protocol.PLAYER_SLOT_CLOSED;
    }

    /**
     * Designates the image resource for states and number.
     */
    private void switchResource() {
        // Builds names such as "multi_select_3" or "multi_select_3_on" for player 3; a closed slot
        // uses "x" in place of the number.
        String uri = "multi_select_" + (closed() ? "x" : playerNumber) + (on ? "_on" : "");
        int drawableResourceId = getResources().getIdentifier(uri, "drawable",
                getContext().getPackageName());
        setImageResource(drawableResourceId);
        invalidate();
    }

    /**
     * Sets itself to on state (either for status click states or chat target background).
     * 
     * @param on
     */
    private void setOn(boolean on) {
        this.on = on;
    }

    /**
     * Called when a player tap starts.
     */
    private void mouseDown() {
        // In game chat every tap highlights. In the lobby, slot 0 never highlights. The owner can
        // highlight only before a game exists (game ID 0); others can highlight only open slots.
        if (overlay != null) {
            setOn(true);
            switchResource();
        } else if (lobbyActivity != null && getPlayerNumber() != 0
                && (!isOwner() || lobbyActivity.getLobby().getGameID() == 0)
                && (isOwner() || playerState == Protocol.PLAYER_SLOT_OPEN)) {
            setOn(true);
            switchResource();
        }
    }

    /**
     * Returns true if the user is the owner or creator of the lobby.
     * 
     * @return true if the user is the owner or creator
     */
    private boolean isOwner() {
        if (lobbyActivity == null) {
            // creatorID is set only by setLobby, so without a lobby it stays -1 unless set there.
            return gameActivity != null && creatorID == gameActivity.getAccount().getID();
        }
        return creatorID == lobbyActivity.getAccount().getID();
    }

    /**
     * Called when the player tap stops.
     */
    private void mouseUp() {
        switchResource();
        if (overlay != null) {
            // The chat target is left unchanged while this player's card is showing.
            if (playerCard == null || !playerCard.isShowing()) {
                overlay.setChatTarget(playerNumber);
            }
        } else if (lobbyActivity != null) {
            Log.v("drisk-m", "onTap[" + playerNumber + "] state=" + playerState + ", creator=" + creatorID
                    + ", user=" + userID);
            if (isOwner()) {
                // The owner cannot edit slots once a game exists, and cannot edit their own slot.
                if (lobbyActivity.getLobby().getGameID() != 0 || playerState == Protocol.PLAYER_SLOT_SELF) {
                    return;
                }
                // A user slot cycles full -> open -> AI -> closed -> full. userID stays set after
                // the slot is opened, so the closed state can restore that user.
                if (userID != -1 && playerState == Protocol.PLAYER_SLOT_FULL) {
                    playerState = Protocol.PLAYER_SLOT_OPEN;
                    lobbyActivity.clearSlotName(playerNumber);
                    lobbyActivity.setSlot(playerNumber, playerState);
                } else if (userID != -1 && playerState == Protocol.PLAYER_SLOT_CLOSED) {
                    playerState = Protocol.PLAYER_SLOT_FULL;
                    lobbyActivity.restoreSlotName(playerNumber);
                    lobbyActivity.setSlot(playerNumber, userID);
                } else {
                    // This relies on open, AI and closed being 0, 1 and 2: closed (2) + 1 = 3, and
                    // 3 % 3 = 0, which is open.
                    playerState = (playerState + 1) % SELECT_STATE_MODULO;
                    lobbyActivity.setSlot(playerNumber, playerState);
                }
            } else {
                //change player
                if (playerState == Protocol.PLAYER_SLOT_OPEN) {
                    playerState = Protocol.PLAYER_SLOT_SELF;
                    lobbyActivity.movePlayerTo(playerNumber);
                } else if (playerState == Protocol.PLAYER_SLOT_SELF) {
                    playerState = Protocol.PLAYER_SLOT_OPEN;
                    lobbyActivity.setSlot(playerNumber, playerState);
                    lobbyActivity.setSlotName(playerNumber, getMultiAccount().getUsername());
                }
            }
            setOn(false);
            switchResource();
        }
    }

    /**
     * Returns the player number for this player.
     * 
     * @return player number
     */
    public int getPlayerNumber() {
        return playerNumber;
    }

    /**
     * Returns the player state for this player.
     * 
     * @return player state
     */
    public int getPlayerState() {
        return playerState;
    }

    /**
     * Called on a long press event to this player. Currently, a list context menu is presented for the user whose player
     * slot is being pressed:
     * 
     * 0 player card 1 add friend
     * 
     * If the owner presses a slot in a lobby without a game, the owner moves to that slot and it is stored as the
     * creator slot.
     * 
     * @param e the gesture event
     */
    private void longPress(MotionEvent e) {
        // The owner's long press before a game exists moves them to this slot and saves it as the
        // creator slot for later lobbies.
        if (isOwner() && lobbyActivity.getLobby().getGameID() == 0) {
            setOn(false);
            switchResource();
            if (playerState != Protocol.PLAYER_SLOT_SELF) {
                playerState = Protocol.PLAYER_SLOT_SELF;
                lobbyActivity.movePlayerTo(playerNumber);
                SettingsManager.putLobbyCreatorSlot(playerNumber);
            }
        } else if (getActivity() != null && (playerState == Protocol.PLAYER_SLOT_FULL || playerState == Protocol.PLAYER_SLOT_SELF)) {
            // Present player context menu.
            AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
            alert.setIcon(R.drawable.dialog_icon_drisk);
            // Item positions in dialog_user_context must match contextMenu: 0 is the player card,
            // 1 is add friend.
            alert.setTitle(getPlayerName());
            alert.setItems(getResources().getStringArray(R.array.dialog_user_context),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            contextMenu(id);
                            dialog.dismiss();
                        }
                    });
            alert.create();
            alert.show();
        }
    }

    /**
     * Handles any player context actions. 0 = player card 1 = add friend
     * 
     * @param option context selection
     */
    private void contextMenu(int option) {
        Log.v("drisk-m", "user context: " + option);
        // The sign is dropped, so the card and friend request always use the non-negative form of
        // the ID.
        int playerID = Math.abs(getPlayerId());
        if (option == 0) {
            showPlayerCard(playerID);
        } else if (option == 1) {
            addFriendDialog = new ProgressDialog(getContext());
            addFriendDialog.setIcon(R.drawable.dialog_icon_drisk);
            addFriendDialog.setTitle(getPlayerName());
            addFriendDialog.setMessage(getResources().getText(R.string.account_request_sending));
            // The dialog cannot be cancelled, and every callback path below dismisses it.
            addFriendDialog.setCancelable(false);
            addFriendDialog.setIndeterminate(true);
            addFriendDialog.show();
            FriendshipUtils.sendFriendRequest(getActivity(), 
            		Protocol.PROFILE_REQUEST_ADD_FRIEND_BY_ID, playerID,
            		new FriendshipUtils.FrienshipRequestListener(getActivity()) {

                        @Override
                        public void onSuccess(int requestID) {
                            super.onSuccess(requestID);
                            FriendshipUtils.toastAction(MultiPSelect.this.getActivity(), playerName, Protocol.PROFILE_REQUEST_ADD_FRIEND_BY_ID);
                            addFriendDialog.dismiss();
                        }

                        @Override
                        public void onFail(int error) {
                            addFriendDialog.dismiss();
            				// An existing friendship gets its own toast instead of the default
            				// failure handling.
            				if (error == Protocol.PROFILE_ERROR_EXISTING) {
            					FriendshipUtils.toastAction(MultiPSelect.this.getActivity(), playerName, Protocol.PROFILE_ERROR_EXISTING);
            				} else {
                                super.onFail(error);
                            }
            			}

                        @Override
                        public void onFail(Exception e) {
                            addFriendDialog.dismiss();
                            super.onFail(e);
                        }
                    });
        }
    }
    
    public void overlayPlayers(GameActivity ga) {
    	gameActivity = ga;
        int[] multiMap = ga.getMultiMap();
        // Only user slots take their name and status from the running game; other slots are
        // treated as playing.
        if (MultiUtil.isUser(multiMap[playerNumber])) {
        	playerName = ga.getMultiName(playerNumber);
            overlayPlayer(multiMap, ga.getPlayerStatus(playerNumber), true);
        } else {
        	overlayPlayer(multiMap, Protocol.PLAYER_STATUS_PLAYING, true);
        }
    }
    
    public void overlayPlayers(GameState gameState) {
    	int[] multiMap = gameState.getPlayers();
        playerName = gameState.getPlayerName(playerNumber);
        // Loading from a saved game state always starts the player as playing, with remote false.
        overlayPlayer(multiMap, Protocol.PLAYER_STATUS_PLAYING, false);
    }
    
    /**
     * Given a loaded multiplayer map array or loaded game state, overlays the given players for the given player
     * number. Overlays are drawn depending on whether the player is a user, ai, dead, winner or closed.
     * 
     * @param multiMap
     * @param gameStatus the player's game status
     * @param remote true if overlaying from a running game
     */
    private void overlayPlayer(int[] multiMap, int gameStatus, boolean remote) {
        // Slot values are compared by absolute value. Closed slots are hidden with GONE, so they
        // take no layout space.
        if (Math.abs(multiMap[playerNumber]) == Protocol.PLAYER_SLOT_CLOSED) {
            setVisibility(GONE);
        } else {
            // Set player state
            if (Math.abs(multiMap[playerNumber]) == Protocol.PLAYER_SLOT_AI) {
                playerState = Protocol.PLAYER_SLOT_AI;
            } else if (MultiUtil.isUser(multiMap[playerNumber])) {
                playerState = Protocol.PLAYER_SLOT_FULL;
                playerDriskID = multiMap[playerNumber];
            } else {
                playerState = Protocol.PLAYER_SLOT_OPEN;
            }

            // Set game status, overriding given value if set to dead
            if (MultiUtil.isDead(multiMap[playerNumber])) {
                playerGameStatus = Protocol.PLAYER_STATUS_DEFEAT;
            } else if (MultiUtil.isGameOver(multiMap)) {
                if (remote) {
                    playerGameStatus = Protocol.PLAYER_STATUS_WIN;
                } else {
                    playerGameStatus = gameStatus;
                }
            } else {
                playerGameStatus = gameStatus;
            }
            setVisibility(VISIBLE);
            switchResource();
        }
    }
    
    private void showPlayerCard(int playerID) {
    	if (lobbyActivity != null) {
    		playerCard = new PlayerCard(lobbyActivity, playerID);
    	} else if (gameActivity != null) {
    		playerCard = new PlayerCard(gameActivity, playerID);
    	} else {
    		return;
    	}
        playerCard.loadAndShow();
    }

    private OnlineActivity getActivity() {
        return lobbyActivity != null ? lobbyActivity : gameActivity;
    }

    private Account getMultiAccount() {
        // Requires either a lobby or a game activity to be attached.
        return lobbyActivity != null ? lobbyActivity.getAccount() : gameActivity.getAccount();
    }

    private class MPSListener implements OnTouchListener {

        /** Detects long presses on this player */
        private GestureDetector longDetector = new GestureDetector(new MPSLongListener());

        /** Initializes touch and long-click listeners. */
        public MPSListener() {
        }

        /**
         * Handles the press (down) and click (up) events when no long press was detected.
         * 
         * @param v the view for the touch event
         * @param e the motion event
         */
        @Override
        public boolean onTouch(View v, MotionEvent e) {
            boolean ret = true;
            // The gesture detector sees every event first, and taps are handled only when it does
            // not consume the event. Other unconsumed actions return false.
            if (!longDetector.onTouchEvent(e)) {
                if (e.getAction() == MotionEvent.ACTION_DOWN) {
                    mouseDown();
                } else if (e.getAction() == MotionEvent.ACTION_UP) {
                    mouseUp();
                } else {
                    ret = false;
                }
            }
            return ret;
        }
    }

    private class MPSLongListener extends GestureDetector.SimpleOnGestureListener {
        /**
         * Override default long press.
         * 
         * @see android.view.GestureDetector.SimpleOnGestureListener#onLongPress(android.view.MotionEvent)
         */
        @Override
        public void onLongPress(MotionEvent e) {
            longPress(e);
        }
    }
}

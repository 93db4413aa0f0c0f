/*
 * Runs one online lobby in two phases. With game ID 0 it builds a draft lobby from the saved
 * lobby_* preferences, lets the user edit settings and slots, and posts it. Once posted, or when
 * opened with an ID, it loads the lobby, checks the password and shows slots, overlay and invite
 * button. The loader and posters are handed this activity, whose getters expose the runnables that
 * finish each step, each clearing the progress dialog first; an error code is stored through
 * setErrorCode for the error runnable. The lobby stays null until loginComplete or the first load
 * sets it, so the slot and state methods depend on that.
 */
package com.game.drisk.app;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.Spinner;
import android.widget.TextView;

import com.game.drisk.R;
import com.game.drisk.SettingsManager;
import com.game.drisk.account.Friendship;
import com.game.drisk.account.FriendshipUtils;
import com.game.drisk.db.DatabaseAdapter;
import com.game.drisk.db.DatabaseHelper;
import com.game.drisk.multi.GameState;
import com.game.drisk.multi.ListViewGame;
import com.game.drisk.multi.LoaderLobby;
import com.game.drisk.multi.MultiUtil;
import com.game.drisk.multi.PosterLobby;
import com.game.drisk.multi.PosterSendInvite;
import com.game.drisk.multi.PosterSlot;
import com.game.drisk.multi.Protocol;
import com.game.drisk.ui.overlay.Overlay;

/**
 * Online lobby: with game ID 0 a new lobby is set up and created, otherwise the lobby is loaded to take a slot,
 * invite friends, chat and (for its creator) start the game
 */
public class LobbyOnlineActivity extends OnlineActivity {
	// password extra of an invitation
	private static final String INVITED = "com.game.drisk.LobbyPassword";

	// lobby settings edited by the spinners tagged with their key, and the matching value arrays
	private static final String[] SPINNER_KEYS = {"lobby_game_mode", "lobby_turn_time", "lobby_drop_behavior", "lobby_skip_max",
			"lobby_deployment_own", "lobby_deployment_place", "lobby_card_style", "lobby_combat_resolution"};
	/**
	 * Paired by index with SPINNER_KEYS, and the current array in showSettings follows the same
	 * order; showSettings and saveSettings both walk the two arrays together, so an entry added to
	 * one needs its partner at the same position.
	 */
	private static final int[] SPINNER_VALUES = {R.array.game_mode_values, R.array.turn_values, R.array.drop_values, R.array.skip_values,
			R.array.deployment_own_values, R.array.deployment_place_values, R.array.card_style_values, R.array.combat_resolution_values};
	/**
	 * Same order as the checked array in showSettings.
	 */
	private static final String[] CHECK_KEYS = {"lobby_fog_of_war", "lobby_supply_lines", "lobby_random_start"};

	/**
	 * 0 while the lobby exists only on this device; it takes the server ID once the lobby is
	 * posted.
	 */
	private int gameID;
	/**
	 * A password extra equal to INVITED lets lobbyLoaded show a passworded lobby without
	 * prompting.
	 */
	private String password;
	/**
	 * Null until loginComplete builds a draft or the first load finishes; most methods below
	 * dereference it.
	 */
	private GameState lobby;
	/**
	 * Created once and reused; load sets its game ID before every request.
	 */
	private LoaderLobby loader;
	/**
	 * Only set by showSettings, which runs only for a new lobby, so saveSettings and createLobby
	 * depend on that path.
	 */
	private MapSelectAdapter maps;
	/**
	 * Set through setErrorCode; read by lobbyError and by the invite result.
	 */
	private int errorCode;

	private final Runnable lobbyLoadedRunnable = new Runnable() {
		public void run() {
			lobbyLoaded();
		}
	};

	private final Runnable lobbyPostedRunnable = new Runnable() {
		public void run() {
			// show the new lobby as the server has it
			clearDialog();
			// Takes the ID the posted lobby now reports, so the following load fetches it from the
			// server.
			gameID = lobby.getGameID();
			// A posted lobby's settings are no longer edited here.
			findViewById(R.id.lobbySettings).setVisibility(View.GONE);
			load();
		}
	};

	private final Runnable slotPostedRunnable = new Runnable() {
		public void run() {
			clearDialog();
			load();
		}
	};

	private final Runnable invitesRunnable = new Runnable() {
		public void run() {
			clearDialog();
			alertInvitesSent(LobbyOnlineActivity.this, null, errorCode);
		}
	};

	private final Runnable errorRunnable = new Runnable() {
		public void run() {
			lobbyError();
		}
	};

	/**
	 * Closes the lobby where it cannot be shown: wrong password, game started or gone, or an error
	 * before any lobby was loaded.
	 */
	private final DialogInterface.OnClickListener finishListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			finish();
		}
	};

	@Override
	public void doMainLayout() {
		setContentView(R.layout.lobby_online);
		// A missing extra gives 0, which selects the new-lobby path in loginComplete.
		gameID = getIntent().getIntExtra("com.game.drisk.LobbyGame", 0);
		password = getIntent().getStringExtra("com.game.drisk.LobbyPassword");
		loader = new LoaderLobby(this);
	}

	@Override
	public void loginComplete() {
		// With an ID, every login completion reloads the lobby.
		if (gameID != 0) {
			load();
		} else if (lobby == null) {
			lobby = new GameState(getAccount().getID());
			lobby.newLobby(getAccount(), SettingsManager.lobbyMapFile());
			// Places the user in the saved creator slot, whether or not newLobby already put them
			// in one.
			movePlayerTo(SettingsManager.lobbyCreatorSlot());
			showSettings();
			setupSlots();
			// nothing to reload before the lobby exists
			findViewById(R.id.reloadButton).setVisibility(View.GONE);
			// A draft lobby can always be submitted; launchApply checks the player slot at that
			// point.
			findViewById(R.id.applyButton).setEnabled(true);
		}
	}

	private void load() {
		// The dialog is cleared by lobbyLoaded or lobbyError.
		dialogDrisk(R.string.multi_loading_game);
		loader.setGameID(gameID);
		loader.load();
	}

	private void lobbyLoaded() {
		clearDialog();
		lobby = loader.getLobby();
		// Shown without a prompt when the lobby has no password, the user already holds a slot,
		// the extra marks an invitation, or the given password matches. For example a passworded
		// lobby opened from a list with no password extra (null) by a non-player goes to the
		// prompt.
		if (!lobby.isPassworded() || isCurrentPlayer() || INVITED.equals(password) || lobby.getPassword().equals(password)) {
			showLobby();
		} else {
			promptPassword(this, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// A wrong entry ends in an alert that closes the activity; there is no second
					// try.
					if (lobby.getPassword().equals(getPasswordInput())) {
						password = getPasswordInput();
						showLobby();
					} else {
						alertBadPassword(LobbyOnlineActivity.this, finishListener, false);
					}
				}
			}, finishListener);
		}
	}

	private void showLobby() {
		// the overlay and the in-game settings read the multi_* settings
		SettingsManager.setMultiSettings(lobby);
		// Keeps the user's cached game list to lobbies they sit in: cached or refreshed when in a
		// slot, removed otherwise.
		if (isCurrentPlayer()) {
			DatabaseAdapter.getInstance().cacheSyncGame(lobby, DatabaseHelper.LIST_TYPE_USER);
		} else {
			DatabaseAdapter.getInstance().deleteGame(lobby, DatabaseHelper.LIST_TYPE_USER);
		}

		ListViewGame.setGameID((TextView) findViewById(R.id.lobbyTitle), gameID);
		setupSlots();
		((Overlay) findViewById(R.id.overlay)).populate(this, lobby);
		findViewById(R.id.reloadButton).setVisibility(View.VISIBLE);
		// Only players in a slot can invite.
		findViewById(R.id.inviteButton).setVisibility(isCurrentPlayer() ? View.VISIBLE : View.GONE);
		refreshApply();
	}

	// the creator can only start a lobby that is ready, others can always post their slot
	private void refreshApply() {
		// Enabled for a draft lobby or a non-owner; for the owner of a posted lobby only once
		// canDeploy is true.
		findViewById(R.id.applyButton).setEnabled(lobby.getGameID() == 0 || !lobby.ownedBy(getAccount().getID()) || lobby.canDeploy());
	}

	private void lobbyError() {
		clearDialog();
		// Before any lobby is shown, dismissing a connection or server error closes the activity;
		// later the user stays in the lobby.
		DialogInterface.OnClickListener done = (lobby == null) ? finishListener : null;
		if (errorCode == Protocol.ERROR_GAME_STARTED) {
			alertGameStarted(this, finishListener);
		} else if (errorCode == Protocol.ERROR_GAMEID) {
			// The game no longer exists, so it is dropped from the cached user list before
			// closing.
			DatabaseAdapter.getInstance().deleteGame(gameID, DatabaseHelper.LIST_TYPE_USER);
			alertGameGone(this, finishListener);
		} else if (errorCode == Protocol.ERROR_SLOT_FULL) {
			// A taken slot triggers a reload so the user sees the current slots.
			alertSlotFull(this, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					load();
				}
			});
		} else if (errorCode == Protocol.ERROR_CONNECTION) {
			alertConnectionError(this, done);
		} else {
			alertServerError(this, done);
		}
		// Restores the apply button that createLobby and launchApply disable before posting.
		if (lobby != null) {
			refreshApply();
		}
	}

	private void showSettings() {
		View settings = findViewById(R.id.lobbySettings);
		settings.setVisibility(View.VISIBLE);

		// The deployment method is one stored value split into two spinner values, ownership and
		// placement.
		int deployment = SettingsManager.lobbyDeploymentMethod();
		int[] current = {SettingsManager.lobbyGameMode(), SettingsManager.lobbyTurnTime(), SettingsManager.lobbyDropBehavior(),
				SettingsManager.lobbySkipMax(), SettingsManager.deploymentSplitOwn(deployment), SettingsManager.deploymentSplitPlace(deployment),
				SettingsManager.lobbyCardStyle(), SettingsManager.lobbyCombatResolution()};
		// Each spinner is selected at the index of the stored value, as text, within its value
		// array.
		for (int i = 0; i < SPINNER_KEYS.length; i++) {
			((Spinner) settings.findViewWithTag(SPINNER_KEYS[i])).setSelection(
					MultiUtil.linearSearch(getResources().getStringArray(SPINNER_VALUES[i]), Integer.toString(current[i])));
		}

		boolean[] checked = {SettingsManager.lobbyFogOfWar(), SettingsManager.lobbySupplyLines(), SettingsManager.lobbyRandomStart()};
		for (int i = 0; i < CHECK_KEYS.length; i++) {
			((CheckBox) settings.findViewWithTag(CHECK_KEYS[i])).setChecked(checked[i]);
		}

		maps = new MapSelectAdapter(this, false);
		Gallery gallery = (Gallery) findViewById(R.id.mapGallery);
		gallery.setAdapter(maps);
		gallery.setSelection(maps.getMapIndex(SettingsManager.lobbyMapFile()));
	}

	private void saveSettings() {
		View settings = findViewById(R.id.lobbySettings);
		// Writes the value strings, not the positions, under the same keys showSettings reads.
		SharedPreferences.Editor editor = SettingsManager.getPreferences().edit();
		for (int i = 0; i < SPINNER_KEYS.length; i++) {
			int index = ((Spinner) settings.findViewWithTag(SPINNER_KEYS[i])).getSelectedItemPosition();
			editor.putString(SPINNER_KEYS[i], getResources().getStringArray(SPINNER_VALUES[i])[index]);
		}
		for (String key : CHECK_KEYS) {
			editor.putBoolean(key, ((CheckBox) settings.findViewWithTag(key)).isChecked());
		}
		editor.putString("lobby_password", ((EditText) settings.findViewWithTag("lobby_password")).getText().toString());
		// The preferences are committed before createLobby reads them back through setMap and
		// grabLobbySettings.
		editor.commit();
		// The map is stored from the gallery position through the adapter's file list.
		SettingsManager.putLobbyMapFile(maps.getMapFile(((Gallery) findViewById(R.id.mapGallery)).getSelectedItemPosition()));
	}

	private void createLobby() {
		saveSettings();
		lobby.setMap(SettingsManager.lobbyMapFile());
		// Copies the just saved settings into the draft before it is posted.
		lobby.grabLobbySettings();
		// the server keeps the map for every player, so a random map is picked now
		lobby.pickRandomMapIfNeeded(getResources());
		// Blocks a second post while sending; lobbyError turns it back on through refreshApply.
		findViewById(R.id.applyButton).setEnabled(false);
		dialogDrisk(R.string.multi_sending_game);
		new PosterLobby(this).post();
	}

	private void startGame() {
		// Open slots are closed before the player arrays are handed to the game.
		MultiUtil.closeOpenSlots(lobby.getPlayers());
		SettingsManager.setMultiSettings(lobby);

		Intent game = new Intent(this, GameActivity.class);
		// Carries the server game ID; MULTIPLAYER_INIT marks the first start of this game.
		game.putExtra(GameActivity.MULTIPLAYER, gameID);
		game.putExtra(GameActivity.MULTIPLAYER_INIT, true);
		game.putExtra(GameActivity.MULTI_MAP, lobby.getPlayers());
		game.putExtra(GameActivity.PLAYER_NAMES, lobby.getPlayerNames());
		game.putExtra(GameActivity.MAP_FILE, lobby.getMap());
		game.putExtra(GameActivity.PLAYER_MAP, MultiUtil.buildMapPlayer(lobby.getPlayers()));
		startActivity(game);
		// Finished so going back does not return to a lobby that has become a game.
		finish();
	}

	private MultiPSelect slot(int n) {
		// Slot views are tagged "0", "1" and on; setupSlots needs one for every entry of the
		// player array.
		return (MultiPSelect) findViewById(R.id.lobbySlots).findViewWithTag(Integer.toString(n));
	}

	private void setupSlots() {
		for (int n = 0; n < lobby.getPlayers().length; n++) {
			slot(n).setLobby(this, lobby.getCreatorID());
		}
	}

	// button handlers

	public void launchApply(View v) {
		// Three cases: a draft is created after confirmation and needs the user in a slot, the
		// owner of a posted lobby starts the game, anyone else posts their slot choice.
		if (lobby.getGameID() == 0) {
			if (!lobby.hasPlayerSlot()) {
				alertNeedPlayerSlot(this);
			} else {
				confirmCreate(this, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						createLobby();
					}
				});
			}
		} else if (lobby.ownedBy(getAccount().getID())) {
			startGame();
		} else {
			v.setEnabled(false);
			dialogDrisk(R.string.multi_sending_game);
			new PosterSlot(this).post();
		}
	}

	public void launchInvite(View v) {
		FriendshipUtils.doFriendSelect(this, true, new FriendshipUtils.FriendSelectListener() {
			public void friendsSelected(Friendship[] friends) {
				int[] ids = new int[friends.length];
				for (int i = 0; i < ids.length; i++) {
					// Each friendship is turned into the account ID of the other side.
					ids[i] = friends[i].getOtherID(getAccount().getID());
				}
				dialogDrisk(R.string.multi_sending_game);
				new PosterSendInvite(LobbyOnlineActivity.this).sendInvites(ids, gameID);
			}
		});
	}

	public void launchRefresh(View v) {
		load();
	}

	public void launchChat(View v) {
		((Overlay) findViewById(R.id.overlay)).launchChat(true);
	}

	public void launchMoreSettings(View v) {
		Overlay.launchMoreSettings(this, lobby);
	}

	// lobby state for the slots, the overlay and the connections

	public GameState getLobby() {
		return lobby;
	}

	public int[] getPlayers() {
		return lobby.getPlayers();
	}

	public String[] getPlayerNames() {
		return lobby.getPlayerNames();
	}

	public int getPlayer(int slot) {
		return lobby.getPlayers()[slot];
	}

	public String getPlayerName(int slot) {
		return lobby.getPlayerName(slot);
	}

	public int getPlayerID(int slot) {
		return lobby.getPlayerID(slot);
	}

	public void clearSlotName(int slot) {
		lobby.clearWorkingName(slot);
	}

	public void restoreSlotName(int slot) {
		lobby.restoreWorkingName(slot);
	}

	public void setSlotName(int slot, String name) {
		lobby.setWorkingName(slot, name);
	}

	public void setSlot(int slot, int state) {
		lobby.setPlayer(slot, state);
	}

	public void movePlayerTo(int slot) {
		// Example: the user moves from slot 2 to 4; slot 2 becomes open, its working name moves to
		// 4 and its view is cleared, then slot 4 gets the account ID. With no current slot the
		// username is written to the new one.
		int old = currentUserSlot();
		if (old != -1) {
			lobby.setPlayer(old, Protocol.PLAYER_SLOT_OPEN);
			lobby.moveWorkingName(old, slot);
			slot(old).clearSelf();
		} else {
			lobby.setWorkingName(slot, getAccount().getUsername());
		}
		lobby.setPlayer(slot, getAccount().getID());
	}

	public int currentUserSlot() {
		// Gives -1 when the account holds no slot, which isCurrentPlayer relies on.
		return GameState.playersContains(lobby.getPlayers(), getAccount().getID());
	}

	public boolean isCurrentPlayer() {
		return currentUserSlot() != -1;
	}

	public void setLobbyID(int lobbyID, int updated) {
		// Called with the server's answer to the post; lobbyPostedRunnable then reads the game ID
		// from the lobby.
		lobby.lobbyCreated(lobbyID, updated);
	}

	public void setErrorCode(int code) {
		errorCode = code;
	}

	public Runnable getLobbyLoadedRunnable() {
		return lobbyLoadedRunnable;
	}

	public Runnable getLobbyPostedRunnable() {
		return lobbyPostedRunnable;
	}

	public Runnable getSlotPostedRunnable() {
		return slotPostedRunnable;
	}

	public Runnable getInvitesRunnable() {
		return invitesRunnable;
	}

	public Runnable getErrorRunnable() {
		return errorRunnable;
	}
}

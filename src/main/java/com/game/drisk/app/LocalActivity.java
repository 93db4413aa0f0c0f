/*
 * Drives the local game start screen. A map gallery writes each pick to SettingsManager, and a row
 * of PlayerSelectSingle views edits an int array of per-slot player states. Releasing the go
 * button builds a GameActivity intent from that map and array. Both the map and the array are
 * stored through SettingsManager as they change, and the array is also put into the saved instance
 * state. Loading a saved game goes through LocalSaveActivity under LOAD_SELECT, and
 * onActivityResult forwards the returned path to GameActivity. The go button is enabled only while
 * at least two slots hold a player.
 */
package com.game.drisk.app;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.game.drisk.Player;
import com.game.drisk.R;
import com.game.drisk.SettingsManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Random;

public class LocalActivity extends DipActivity {
	public static final int LICENSE_UNCHECKED = 0;
	public static final int LICENSE_ALLOWED = 1;
	public static final int LICENSE_DENIED = 2;
	/**
	 * One entry per player slot, indexed by the slot's position in the player_select layout, with
	 * Player.PLAYER_OUT marking an empty slot; null until doMainLayout loads it from
	 * SettingsManager.
	 */
	private int[] playerMap = null;
	private ProgressDialog dialogInit;
	private ImageButton goButton;
	private MapSelectAdapter mapSelect;
	/**
	 * Kept from onCreate so that doMainLayout can take the player array from the bundle when the
	 * activity is recreated.
	 */
	private Bundle savedInstanceState;
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// playerMap is null only before doMainLayout has run, so nothing is saved in that window.
		if (playerMap != null) {
			outState.putIntArray("playerSelect", playerMap);
		}
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.savedInstanceState = savedInstanceState;
		// Clears the multiplayer setting on every creation of this screen, before the layout is
		// built.
		SettingsManager.clearUseMultiplayer();
		doMainLayout();
	}	
	private void doMainLayout() {
		// build external path and make sure the dir exists
		File saveDir = new File(Environment.getExternalStorageDirectory(), GameActivity.SAVE_DIR);
		// Creating the save directory here lets later saves land in it; LocalSaveActivity lists no
		// saves while it is missing.
		if (!saveDir.exists()) {
			saveDir.mkdirs();
		}
		// proceed to activity
		setContentView(R.layout.local);
		mapSelect = new MapSelectAdapter(this, true);
		Gallery mapGallery = (Gallery) findViewById(R.id.mapGallery);
		mapGallery.setAdapter(mapSelect);
		// Starts the gallery at the map last stored in settings, so the selection carries over
		// between visits to this screen.
		mapGallery.setSelection(mapSelect.getMapIndex(SettingsManager.mapFile()));
		registerForContextMenu(mapGallery);
		Log.v("drisk", "select map ("+SettingsManager.mapFile()+") = "+mapSelect.getMapIndex(SettingsManager.mapFile()));
		// callback when an item is selected
		mapGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Each scroll to a new item stores that map at once, so the go button launches
				// whatever map is currently selected.
				SettingsManager.putMapFile(mapSelect.getMapFile(position));
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});
		mapGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A click also stores the map, then either shows the map tip or, for the external
				// entry, opens a file chooser.
				SettingsManager.putMapFile(mapSelect.getMapFile(position));
				launchMapClick();
			}
 		});
		// rest of the buttons
		goButton = (ImageButton) findViewById(R.id.goButton);
		// The loop below hands each PlayerSelectSingle its slot index and stored state, so the
		// layout must not have more children than playerMap has entries, or the index runs past
		// the array.
		playerMap = SettingsManager.getPlayerMap();
		LinearLayout playerSelect = (LinearLayout) findViewById(R.id.player_select);
		for (int i = 0; i < playerSelect.getChildCount(); i++) {
			((PlayerSelectSingle)playerSelect.getChildAt(i)).set(this, i, playerMap[i]);
		}
		goButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				Log.v("touch", event.toString());
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					goButtonDown(true);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					goButtonDown(false);
				}
				return false;
			}
		});
		// On recreation, the array saved in onSaveInstanceState replaces the settings copy for
		// launching and for the two-player check.
		if (savedInstanceState != null) {
			playerMap = savedInstanceState.getIntArray("playerSelect");
		}
		// Evaluated once here; playerMapChanged evaluates it again on every slot change.
		goButton.setEnabled(this.hasTwoPlayers());
		if (SettingsManager.mapTip()) {
			doMapTip();
		}
	}
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// The menu is registered only on the map gallery, so these items set map inclusion for the
		// gallery's maps.
		getMenuInflater().inflate(R.menu.local_context_menu, menu);
		menu.setHeaderIcon(R.drawable.dialog_icon_drisk);
		menu.setHeaderTitle(R.string.local_context_header);
	}
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result = true;
		if (item.getItemId() == R.id.context_select_all) {
			contextSelect(true);
		} else if (item.getItemId() == R.id.context_select_none) {
			contextSelect(false);
		} else {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}
	/**
	 * Sets the inclusion flag of every map from FIRST_MAP_INDEX on. Where getCheck returns null,
	 * the flag is written straight to SettingsManager; otherwise the checkbox itself is set and
	 * the adapter is told to redraw.
	 */
	private void contextSelect(boolean select) {
		int count = mapSelect.getCount();
		// the first two entries are not stock maps
		for (int i = MapSelectAdapter.FIRST_MAP_INDEX; i < count; i++) {
			if (mapSelect.getCheck(i) == null) {
				Log.v("drisk", "check["+i+"] ("+mapSelect.getMapFile(i)+") = "+mapSelect.getCheck(i));
				SettingsManager.putMapInclusion(mapSelect.getMapFile(i), select);
			} else {
				mapSelect.getCheck(i).setChecked(select);
				mapSelect.notifyDataSetChanged();
				Log.v("drisk", "check["+i+"] ("+mapSelect.getMapFile(i)+") = "+mapSelect.getCheck(i).isChecked());
			}
		}
	}
	/**
	 * Maps other than external only get the tip toast. For external, the chooser opens at the last
	 * external file if that path still names a file, and otherwise at the storage root; a stored
	 * path to a deleted file, for example, falls back to the root.
	 */
	private void launchMapClick() {
		if (!SettingsManager.mapFile().equals("external")) {
			doMapTip();
		} else {
			File lastFile = new File(SettingsManager.mapFileExternal());
			if (SettingsManager.mapFileExternal().equals("") || !lastFile.isFile()) {
				lastFile = Environment.getExternalStorageDirectory();
			}
			DialogFile chooser = new DialogFile(this, 
					Environment.getExternalStorageDirectory(), 
					lastFile,
					new DialogFile.OnFileSelectedListener() {
						public void onFileSelected(File xmlFile) {
							externalSelected(xmlFile);
						}
					});
			chooser.show();			
		}
	}
	/**
	 * Stores the chosen file's absolute path, then notifies the adapter so the gallery items
	 * reflect the new path.
	 */
	private void externalSelected(File xmlFile) {
		Log.v("drisk", "external selection: "+xmlFile.getAbsolutePath());
		SettingsManager.putMapFileExternal(xmlFile.getAbsolutePath());
		mapSelect.notifyDataSetChanged();
	}
	private void doMapTip() {
		Toast mapTip = Toast.makeText(this, R.string.help_settings_map_toast, Toast.LENGTH_LONG);
		mapTip.show();
		SettingsManager.putMapTip();
	}
	/**
	 * Acts only on release. If the adapter reports the map unavailable, the update prompt is shown
	 * instead of a launch. The value random is resolved here to one included map, so GameActivity
	 * receives a concrete map name, and the player array is passed on as it stands.
	 */
	private void goButtonDown(boolean down) {
		if (!down) {
			// button release
			Intent driskGame = new Intent(this, GameActivity.class);
			String mapFile = SettingsManager.mapFile();
			if (!MapSelectAdapter.isMapAvailable(mapFile)) {
				// map is not available
				OnlineActivity.promptUpdate(this);
			} else {
				// continue launch
				if (mapFile.equals("random")) {
					mapFile = getRandomIncludedMap(getResources());
				}
				driskGame.putExtra(GameActivity.MAP_FILE, mapFile);
				driskGame.putExtra(GameActivity.PLAYER_MAP, playerMap);
				startActivity(driskGame);
			}
		}
	}
	/**
	 * Builds and shows a progress dialog that back cannot dismiss, keeping it in dialogInit.
	 */
	protected void showDialogInit() {
		dialogInit = new ProgressDialog(this);
		dialogInit.setTitle(R.string.app_name);
		dialogInit.setMessage(getResources().getText(R.string.dialog_initializing));
		dialogInit.setIcon(R.drawable.dialog_icon_drisk);
		dialogInit.setCancelable(false);
		dialogInit.setIndeterminate(false);
		dialogInit.show();
	}
	/**
	 * Picks evenly among the included maps; with three of them, nextInt(3) yields 0, 1 or 2. When
	 * none is included, the fixed name earth is returned.
	 */
	private static String getRandomIncludedMap(Resources res) {
		String[] maps = getIncludedMapList(res);
		return (maps.length == 0) ? "earth" : maps[new Random().nextInt(maps.length)];
	}
	/**
	 * Walks the map_files resource array from FIRST_MAP_INDEX, skipping the leading entries before
	 * it, and keeps each name whose inclusion flag is set.
	 */
	private static String[] getIncludedMapList(Resources res) {
		String[] maps = res.getStringArray(R.array.map_files);
		ArrayList<String> included = new ArrayList<String>();
		for (int i = MapSelectAdapter.FIRST_MAP_INDEX; i < maps.length; i++) {
			if (SettingsManager.mapInclusion(maps[i])) {
				included.add(maps[i]);
			}
		}
		return included.toArray(new String[included.size()]);
	}
	/**
	 * Called by a PlayerSelectSingle when its state changes: updates that slot, stores the whole
	 * array in settings, and rechecks whether the go button may be enabled.
	 */
	public void playerMapChanged(PlayerSelectSingle playerSelect) {
		playerMap[playerSelect.getPlayerID()] = playerSelect.getPlayerState();
		SettingsManager.putPlayerMap(playerMap);
		goButton.setEnabled(this.hasTwoPlayers());
	}
	/**
	 * Takes a View so it can serve as a layout click handler. Opens the save list in load mode,
	 * and the choice comes back through onActivityResult.
	 */
	public void launchSelect(View view) {
		Intent saveSelect = new Intent(this, LocalSaveActivity.class);
		saveSelect.putExtra(LocalSaveActivity.SAVING, false);
		startActivityForResult(saveSelect, LocalSaveActivity.LOAD_SELECT);
	}
	public void launchSettings(View view) {
		startActivity(new Intent(this, SettingsActivity.class));
	}
	public void launchStats(View view) {
		startActivity(new Intent(this, LocalStatsActivity.class));
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.v("result", "req: "+requestCode+", result: "+resultCode+", data: "+data);
		if (requestCode == LocalSaveActivity.LOAD_SELECT && resultCode == RESULT_OK) {
			Intent game = new Intent(this, GameActivity.class);
			game.putExtra(GameActivity.SAVE_FILE, data.getStringExtra(GameActivity.SAVE_FILE));
			startActivity(game);
		}
	}
	/**
	 * Counts non-empty slots and stops at the second; states {PLAYER_OUT, a, PLAYER_OUT, b} return
	 * true at index 3, while a single filled slot returns false.
	 */
	public boolean hasTwoPlayers() {
		int pCount = 0;
		for (int i = 0; i < playerMap.length; i++) {
			// state 1 means no player in this slot
			if (playerMap[i] != Player.PLAYER_OUT) {
				if (++pCount == 2) {
					return true;
				}
			}
		}
		return false;
	}
}

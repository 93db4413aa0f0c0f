/*
 * Robolectric tests for the save and load screen, which can be opened from the game menu or from
 * the local menu. Before each test, external storage is marked mounted and saveDir is resolved to
 * the game's save folder. The helpers work as a chain: start a GameActivity and wait for it to
 * load, open its menu and touch an item, build the LocalSaveActivity from the recorded
 * start-for-result, then hand that screen's result back to its opener. The tests cover saving and
 * confirming an overwrite, loading the autosave from both menus, hiding unreadable files, and
 * deleting a save.
 */
package com.game.drisk.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.game.drisk.Game;
import com.game.drisk.R;
import com.game.drisk.SaveGame;
import com.game.drisk.TestUtil;

@RunWith(RobolectricTestRunner.class)
public class LocalSaveActivityTest {
	private File saveDir;

	@Before
	public void storage() {
		// Storage is mounted before saveDir is resolved, so the directory sits under the shadow's
		// external storage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		saveDir = new File(Environment.getExternalStorageDirectory(), GameActivity.SAVE_DIR);
	}

	/** Starts the game the intent asks for and waits until it is loaded. */
	static GameActivity startGame(Intent intent) throws InterruptedException {
		// setup() runs the lifecycle up to resume, but the game can still be loading afterwards,
		// so the helper waits.
		GameActivity game = Robolectric.buildActivity(GameActivity.class, intent).setup().get();
		waitLoaded(game);
		return game;
	}

	static void waitLoaded(GameActivity game) throws InterruptedException {
		// Loading counts as finished only when the loading container has been set to GONE.
		TestUtil.await(() -> game.findViewById(R.id.gameLoadingContainer).getVisibility() == View.GONE);
	}

	/** Opens the game menu with the menu key and touches one of its items. */
	static ShadowActivity.IntentForResult gameMenu(GameActivity game, int item) {
		// The menu needs a short idle of the main looper to appear before its item view can be
		// found and touched.
		game.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
		LocalActivityTest.touch(game.findViewById(item));
		return Shadows.shadowOf(game).getNextStartedActivityForResult();
	}

	private static LocalSaveActivity open(ShadowActivity.IntentForResult started) {
		// The intent is checked to point at LocalSaveActivity, and the screen is built from that
		// same intent so extras such as SAVING reach it.
		assertEquals(LocalSaveActivity.class.getName(), started.intent.getComponent().getClassName());
		return Robolectric.buildActivity(LocalSaveActivity.class, started.intent).setup().get();
	}

	/** Hands the result of the save screen back to the screen that opened it. */
	private static void returnResult(Activity opener, ShadowActivity.IntentForResult started, LocalSaveActivity save) {
		// The screen must already be finishing. Its result code and data are passed to the opener
		// as onActivityResult would receive them.
		assertTrue(save.isFinishing());
		Shadows.shadowOf(opener).receiveResult(started.intent, Shadows.shadowOf(save).getResultCode(),
				Shadows.shadowOf(save).getResultIntent());
	}

	private static ListView list(LocalSaveActivity save) {
		return (ListView) save.findViewById(R.id.save_list);
	}

	private static void save(LocalSaveActivity save, String name) {
		((EditText) save.findViewById(R.id.save_name)).setText(name);
		save.findViewById(R.id.save_button).performClick();
		// Idling runs any work the click posted, such as a dialog or the finish.
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Games count as equal when ownership, troops, turn and stage match; no other state is
	 * compared.
	 */
	private static void assertSameGame(Game expected, Game actual) {
		assertArrayEquals(expected.getMap().getOwnershipMap(), actual.getMap().getOwnershipMap());
		assertArrayEquals(expected.getMap().getTroopMap(), actual.getMap().getTroopMap());
		assertEquals(expected.getTurn(), actual.getTurn());
		assertEquals(expected.getStage(), actual.getStage());
	}

	@Test
	public void saveFromGameMenu() throws Exception {
		GameActivity game = startGame(LocalActivityTest.go(LocalActivityTest.startLocal()));
		ShadowActivity.IntentForResult started = gameMenu(game, R.id.save_game);
		assertTrue(started.intent.getBooleanExtra(LocalSaveActivity.SAVING, false));
		LocalSaveActivity save = open(started);
		// An empty name must leave the screen open.
		save(save, "");
		assertFalse(save.isFinishing());
		save(save, "First");
		returnResult(game, started, save);
		// Saving "First" is expected to write First.drisk, which reads back with map "earth".
		File file = new File(saveDir, "First.drisk");
		assertTrue(file.isFile());
		assertEquals("earth", SaveGame.fromFile(file.getAbsolutePath()).getMap());
		// the save is listed; a tap takes its name, an existing name asks before it is overwritten
		started = gameMenu(game, R.id.save_game);
		save = open(started);
		// Entries are listed as "name (map)".
		assertEquals(Arrays.asList("First (earth)"), LocalActivityTest.items(list(save)));
		list(save).performItemClick(null, 0, 0);
		assertEquals("First", ((EditText) save.findViewById(R.id.save_name)).getText().toString());
		// The file is deleted and the name is typed in lower case, yet the overwrite question is
		// still expected. After the positive button is pressed, First.drisk is expected to exist
		// again.
		file.delete();
		save(save, "first");
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(ask.isShowing());
		assertFalse(save.isFinishing());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		returnResult(game, started, save);
		assertTrue(file.isFile());
	}

	@Test
	public void loadFromLocalMenuAndGameMenu() throws Exception {
		LocalActivity local = LocalActivityTest.startLocal();
		GameActivity game = startGame(LocalActivityTest.go(local));
		// ending a stage autosaves
		game.getGame().nextStage();
		Game saved = game.getGame();
		TestUtil.click(local, "Load");
		ShadowActivity.IntentForResult started = Shadows.shadowOf(local).getNextStartedActivityForResult();
		// The local menu starts the screen with request code LOAD_SELECT.
		assertEquals(LocalSaveActivity.LOAD_SELECT, started.requestCode);
		LocalSaveActivity load = open(started);
		// In load mode the name input is absent.
		assertNull(load.findViewById(R.id.save_input));
		// After the stage ends, the only listed save is the autosave.
		assertEquals(Arrays.asList("_autosave (earth)"), LocalActivityTest.items(list(load)));
		list(load).performItemClick(null, 0, 0);
		returnResult(local, started, load);
		// Given the result, the local screen starts a GameActivity, and that intent is used to
		// start the loaded game.
		GameActivity loaded = startGame(Shadows.shadowOf(local).getNextStartedActivity());
		assertSameGame(saved, loaded.getGame());
		// and from the game menu of another game
		GameActivity other = startGame(LocalActivityTest.go(local));
		started = gameMenu(other, R.id.load_game);
		load = open(started);
		list(load).performItemClick(null, 0, 0);
		returnResult(other, started, load);
		// From the game menu, the result reloads the running game in place, so the same activity
		// is waited on again.
		waitLoaded(other);
		assertSameGame(saved, other.getGame());
	}

	@Test
	public void listLeavesOutUnreadableFilesAndDeletes() throws Exception {
		LocalActivity local = LocalActivityTest.startLocal();
		Bundle state = new Bundle();
		state.putString("map_name", "asia");
		// A valid save holding only the map name "asia".
		SaveGame.toFile(new File(saveDir, "kept.drisk").getAbsolutePath(), state);
		// A file with the save extension but plain text bytes; it must be left out of the list.
		FileOutputStream broken = new FileOutputStream(new File(saveDir, "broken.drisk"));
		broken.write("not a save".getBytes());
		broken.close();
		TestUtil.click(local, "Load");
		LocalSaveActivity load = open(Shadows.shadowOf(local).getNextStartedActivityForResult());
		assertEquals(Arrays.asList("kept (asia)"), LocalActivityTest.items(list(load)));
		// a long press deletes after asking
		list(load).getChildAt(0).performLongClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		// The message is confirm_delete filled in with the save name.
		assertEquals(String.format(load.getString(R.string.confirm_delete), "kept"), Shadows.shadowOf(ask).getMessage());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(new File(saveDir, "kept.drisk").exists());
		// After deletion the list is empty and the screen stays open.
		assertEquals(0, list(load).getCount());
		assertFalse(load.isFinishing());
	}
}

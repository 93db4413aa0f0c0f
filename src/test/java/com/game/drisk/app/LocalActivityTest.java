/*
 * Exercises the local game setup screen under Robolectric: the map gallery with its per-map check
 * boxes and context menu, the six player slots that cycle through states and gate the Go button,
 * and the picker for a map file on external storage. Each test builds a fresh LocalActivity
 * through startLocal, drives it with synthetic touches and clicks, and idles the main looper so
 * posted work runs before anything is checked. Results are read back from SettingsManager, from
 * toasts and dialogs, and from the intent that Go starts.
 */
package com.game.drisk.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.game.drisk.Player;
import com.game.drisk.R;
import com.game.drisk.SettingsManager;

@RunWith(RobolectricTestRunner.class)
public class LocalActivityTest {
	@Before
	public void storage() {
		// Every test runs with external storage mounted, so the external map tile and the file
		// picker see a storage root to list.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	static LocalActivity startLocal() {
		// setup() takes the activity through create, start, resume and visible. The looper idle
		// then runs what it posted while starting, such as the map tip toast the first test checks
		// right after this call.
		LocalActivity local = Robolectric.buildActivity(LocalActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
		return local;
	}

	static void touch(View view) {
		// A down and an up at the same point go through dispatchTouchEvent, so the view's own
		// touch handling sees a full press rather than only its click listener.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	/** Presses Go and returns the game it starts, or null. */
	static Intent go(LocalActivity local) {
		touch(local.findViewById(R.id.goButton));
		// Returns null when the press started nothing, which is how the tests show that Go is
		// blocked.
		return Shadows.shadowOf(local).getNextStartedActivity();
	}

	/** Taps a tile as the gallery handles a tap: the click comes first, the selection when the scroll to it ends. */
	private static void tapTile(Gallery gallery, int position) {
		// The gallery holds views only for visible tiles, so the child index is the adapter
		// position minus the first visible position. The idle delivers the selection callback
		// after the click, in the order the method comment describes.
		gallery.performItemClick(gallery.getChildAt(position - gallery.getFirstVisiblePosition()), position, position);
		gallery.setSelection(position);
		ShadowLooper.idleMainLooper();
	}

	private static CheckBox check(Gallery gallery, int position) {
		ViewGroup tile = (ViewGroup) gallery.getChildAt(position - gallery.getFirstVisiblePosition());
		// The check box is the tile's last child; the image sits at index 0 and the label at index
		// 1, as the tests read them.
		return (CheckBox) tile.getChildAt(tile.getChildCount() - 1);
	}

	private static void contextMenu(LocalActivity local, String item) {
		Gallery gallery = (Gallery) local.findViewById(R.id.mapGallery);
		// Opens the context menu for the selected tile. Each row whose text equals item is
		// clicked, and none is clicked when no row matches.
		gallery.showContextMenuForChild(gallery.getSelectedView());
		ShadowLooper.idleMainLooper();
		ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < list.getCount(); i++) {
			if (list.getItemAtPosition(i).toString().equals(item)) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
			}
		}
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void galleryShowsMapsTipAndInclusions() {
		LocalActivity local = startLocal();
		assertEquals(local.getString(R.string.help_settings_map_toast), ShadowToast.getTextOfLatestToast());
		assertFalse(SettingsManager.mapTip());
		Gallery gallery = (Gallery) local.findViewById(R.id.mapGallery);
		String[] maps = local.getResources().getStringArray(R.array.map_files);
		assertEquals(maps.length, gallery.getCount());
		// the stored map is selected: earth by default
		assertEquals(2, gallery.getSelectedItemPosition());
		for (int i = 0; i < gallery.getChildCount(); i++) {
			ViewGroup tile = (ViewGroup) gallery.getChildAt(i);
			assertNotNull(((ImageView) tile.getChildAt(0)).getDrawable());
		}
		// Position 1 is the external-file tile. With no file chosen, it shows the help label
		// instead of a file name.
		ViewGroup external = (ViewGroup) gallery.getChildAt(1 - gallery.getFirstVisiblePosition());
		assertEquals(local.getString(R.string.help_settings_map_external), ((TextView) external.getChildAt(1)).getText());
		// a check box decides whether random may pick the map
		assertTrue(check(gallery, 2).isChecked());
		// Unchecking the box writes the exclusion to SettingsManager at once, with no save step.
		check(gallery, 2).performClick();
		assertFalse(SettingsManager.mapInclusion("earth"));
		// tapping a stock map shows the tip again
		ShadowToast.reset();
		tapTile(gallery, 3);
		assertEquals(local.getString(R.string.help_settings_map_toast), ShadowToast.getTextOfLatestToast());
		// the context menu includes or excludes every stock map
		contextMenu(local, "Select none");
		// Both loops start at 2, skipping the random and external entries at positions 0 and 1.
		for (int i = 2; i < maps.length; i++) {
			assertFalse(maps[i], SettingsManager.mapInclusion(maps[i]));
		}
		contextMenu(local, "Select all");
		for (int i = 2; i < maps.length; i++) {
			assertTrue(maps[i], SettingsManager.mapInclusion(maps[i]));
		}
		assertTrue(check(gallery, 2).isChecked());
	}

	@Test
	public void randomGoPicksOnlyIncludedMaps() {
		LocalActivity local = startLocal();
		Gallery gallery = (Gallery) local.findViewById(R.id.mapGallery);
		// Position 0 is the random entry, and selecting it stores "random" as the map.
		gallery.setSelection(0);
		ShadowLooper.idleMainLooper();
		assertEquals("random", SettingsManager.mapFile());
		contextMenu(local, "Select none");
		// With every stock map excluded, Go still starts a game on earth. The player map is all
		// zeros because the six slots are at their defaults.
		Intent game = go(local);
		assertEquals(GameActivity.class.getName(), game.getComponent().getClassName());
		assertEquals("earth", game.getStringExtra(GameActivity.MAP_FILE));
		assertTrue(Arrays.equals(new int[6], game.getIntArrayExtra(GameActivity.PLAYER_MAP)));
		SettingsManager.putMapInclusion("simeon", true);
		SettingsManager.putMapInclusion("asia", true);
		boolean[] seen = new boolean[2];
		// Each press must pick one of the two included maps, and across 40 presses both must
		// appear at least once.
		for (int i = 0; i < 40; i++) {
			String map = go(local).getStringExtra(GameActivity.MAP_FILE);
			assertTrue(map, map.equals("simeon") || map.equals("asia"));
			seen[map.equals("simeon") ? 0 : 1] = true;
		}
		assertTrue(seen[0] && seen[1]);
	}

	@Test
	public void playerSlotsCycleAndGateGo() {
		LocalActivity local = startLocal();
		LinearLayout slots = (LinearLayout) local.findViewById(R.id.player_select);
		assertEquals(6, slots.getChildCount());
		for (int i = 0; i < 6; i++) {
			PlayerSelectSingle slot = (PlayerSelectSingle) slots.getChildAt(i);
			assertEquals(Player.COLORS[i], ((ColorDrawable) slot.getBackground()).getColor());
			assertEquals("Player " + (i + 1), slot.getText().toString());
		}
		PlayerSelectSingle slot = (PlayerSelectSingle) slots.getChildAt(1);
		String[] texts = { "", "AI", "AI 2", "Player 2" };
		int[] states = { Player.PLAYER_OUT, Player.PLAYER_AI, Player.PLAYER_AI2, Player.PLAYER_IN };
		// Each click moves slot 2 one step: "Player 2" to "" (out), then "AI", then "AI 2", then
		// back to "Player 2". The new state is stored in the player map at index 1 straight away.
		for (int i = 0; i < states.length; i++) {
			slot.performClick();
			assertEquals(texts[i], slot.getText().toString());
			assertEquals(states[i], SettingsManager.getPlayerMap()[1]);
		}
		slot.performClick();
		slot.performClick();
		// The cycle ended on in, so the two clicks give out and then AI. The expected array
		// therefore holds the AI state at index 1 (2) and 0 for the untouched slots.
		assertTrue(Arrays.equals(new int[] { 0, 2, 0, 0, 0, 0 }, go(local).getIntArrayExtra(GameActivity.PLAYER_MAP)));
		// fewer than two players: Go does nothing, also when the screen is opened again
		for (int i = 1; i < 6; i++) {
			PlayerSelectSingle other = (PlayerSelectSingle) slots.getChildAt(i);
			while (other.getPlayerState() != Player.PLAYER_OUT) {
				other.performClick();
			}
		}
		assertFalse(local.findViewById(R.id.goButton).isEnabled());
		assertNull(go(local));
		// A new screen reloads the stored slots: slot 6 shows blank, and Go still starts nothing.
		LocalActivity again = startLocal();
		assertEquals("", ((TextView) ((ViewGroup) again.findViewById(R.id.player_select)).getChildAt(5)).getText().toString());
		assertNull(go(again));
	}

	@Test
	public void externalMapIsChosenAndPlayed() throws Exception {
		// Builds a maps folder on the storage root holding a real map file and a text file. Only
		// the .xml file is expected to appear in the picker.
		File dir = new File(Environment.getExternalStorageDirectory(), "maps");
		dir.mkdirs();
		// a map file of its own: a copy of the stock shattered map (28 territories)
		InputStream in = RuntimeEnvironment.getApplication().getAssets().open("maps/shattered.xml");
		FileOutputStream out = new FileOutputStream(new File(dir, "mine.xml"));
		byte[] buf = new byte[4096];
		// read returns -1 at the end of the stream, so the loop stops on any count that is not
		// positive.
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		out.close();
		new File(dir, "notes.txt").createNewFile();
		LocalActivity local = startLocal();
		Gallery gallery = (Gallery) local.findViewById(R.id.mapGallery);
		// Tapping the external tile opens the file dialog rather than only selecting the tile.
		tapTile(gallery, 1);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof DialogFile && dialog.isShowing());
		ListView list = findList(dialog.getWindow().getDecorView());
		// The picker starts at the storage root and shows folders with a trailing slash. A ".."
		// entry appears once a subfolder is entered.
		assertEquals(Arrays.asList("Android/", "maps/"), items(list));
		clickItem(list, "maps/");
		assertEquals(Arrays.asList("..", "mine.xml"), items(list));
		clickItem(list, "mine.xml");
		assertFalse(dialog.isShowing());
		// The choice is stored as an absolute path, and the tile's label changes to the bare file
		// name.
		assertEquals(new File(dir, "mine.xml").getAbsolutePath(), SettingsManager.mapFileExternal());
		ViewGroup external = (ViewGroup) gallery.getChildAt(1 - gallery.getFirstVisiblePosition());
		assertEquals("mine.xml", ((TextView) external.getChildAt(1)).getText());
		// Go plays the chosen file
		Intent start = go(local);
		// Go passes "external" rather than the path. The game loads the stored file, and its 28
		// territories prove the copied map was used.
		assertEquals("external", start.getStringExtra(GameActivity.MAP_FILE));
		GameActivity game = LocalSaveActivityTest.startGame(start);
		assertEquals(28, game.getGame().getMap().getOwnershipMap().length);
	}

	/**
	 * Searches depth first and returns the first ListView found, or null when the tree holds none.
	 */
	static ListView findList(View view) {
		if (view instanceof ListView) {
			return (ListView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				ListView found = findList(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	static java.util.List<String> items(ListView list) {
		java.util.List<String> items = new java.util.ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++) {
			items.add(list.getItemAtPosition(i).toString());
		}
		return items;
	}

	static void clickItem(ListView list, String text) {
		// The text must be one of the listed rows; the click goes through the adapter's view for
		// that row, and the idle lets the list refresh.
		int i = items(list).indexOf(text);
		list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
		ShadowLooper.idleMainLooper();
	}
}

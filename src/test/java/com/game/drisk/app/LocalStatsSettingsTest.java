/*
 * Robolectric tests for the statistics screen and the settings screen. The statistics test gives
 * each counter a distinct value, reads the values back through view ids built from the counter
 * key, then checks that Reset sets every counter to zero both on screen and in storage. The
 * settings tests show that, opened from a game's menu, the game mode item opens no dialog. Opened
 * from the local menu, changing every preference is expected to change the matching
 * SettingsManager getter.
 */
package com.game.drisk.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.ListPreference;
import android.preference.Preference;
import android.widget.ListView;
import android.widget.TextView;

import com.game.drisk.R;
import com.game.drisk.SettingsManager;
import com.game.drisk.TestUtil;

@RunWith(RobolectricTestRunner.class)
public class LocalStatsSettingsTest {
	/**
	 * Each key at index i is given the value i+1, so the sixteen counters expect the distinct
	 * texts "1" through "16".
	 */
	private static final String[] STATS = { LocalStatsActivity.STAT_KEY_GAMES_STARTED,
			LocalStatsActivity.STAT_KEY_GAMES_FINISHED, LocalStatsActivity.STAT_KEY_PLAYER_WINS,
			LocalStatsActivity.STAT_KEY_PLAYER_LOSSES, LocalStatsActivity.STAT_KEY_PLAYER_TROOPS_RECRUITED,
			LocalStatsActivity.STAT_KEY_PLAYER_TROOPS_KILLED, LocalStatsActivity.STAT_KEY_PLAYER_TROOPS_LOST,
			LocalStatsActivity.STAT_KEY_PLAYER_TERRITORY_CONQUERED, LocalStatsActivity.STAT_KEY_PLAYER_TERRITORY_LOST,
			LocalStatsActivity.STAT_KEY_AI_WINS, LocalStatsActivity.STAT_KEY_AI_LOSSES,
			LocalStatsActivity.STAT_KEY_AI_TROOPS_RECRUITED, LocalStatsActivity.STAT_KEY_AI_TROOPS_KILLED,
			LocalStatsActivity.STAT_KEY_AI_TROOPS_LOST, LocalStatsActivity.STAT_KEY_AI_TERRITORY_CONQUERED,
			LocalStatsActivity.STAT_KEY_AI_TERRITORY_LOST };

	private static Intent started(LocalActivity local, String button) {
		// Clicks a local menu button by its text and returns the intent that click started.
		TestUtil.click(local, button);
		return Shadows.shadowOf(local).getNextStartedActivity();
	}

	private static String stat(LocalStatsActivity stats, String key) {
		// The id is resolved by name at runtime: key k maps to the id named "stat_value_" + k in
		// the app package.
		int id = stats.getResources().getIdentifier("stat_value_" + key, "id", stats.getPackageName());
		return ((TextView) stats.findViewById(id)).getText().toString();
	}

	@Test
	public void statsShowCountersAndReset() {
		LocalActivity local = LocalActivityTest.startLocal();
		for (int i = 0; i < STATS.length; i++) {
			// For example, the games-started counter gets 1 and the last AI counter gets 16.
			SettingsManager.incrementLocalStat(STATS[i], i + 1);
		}
		LocalStatsActivity stats = Robolectric.buildActivity(LocalStatsActivity.class, started(local, "Stats")).setup().get();
		for (int i = 0; i < STATS.length; i++) {
			// The key is passed as the assertion message, so a failure names the counter.
			assertEquals(STATS[i], Integer.toString(i + 1), stat(stats, STATS[i]));
		}
		// Reset is checked on both sides: the shown text and the stored value must be 0.
		TestUtil.click(stats, "Reset");
		for (String key : STATS) {
			assertEquals(key, "0", stat(stats, key));
			assertEquals(0, SettingsManager.getLocalStat(key));
		}
	}

	/** Changes every setting: a check box by a tap, a list to its last choice (game mode by its dialog). */
	private static void changeAll(SettingsActivity settings) {
		// Every list preference after position 0 is set straight to its last entry value. Every
		// other row is clicked: a check box toggles, and the row at position 0 opens a dialog
		// whose last item is then chosen.
		ListView list = settings.getListView();
		for (int i = 0; i < list.getCount(); i++) {
			Preference preference = (Preference) list.getItemAtPosition(i);
			// The i > 0 test sends the list preference at position 0 through its dialog instead of
			// setValue.
			if (preference instanceof ListPreference && i > 0) {
				CharSequence[] values = ((ListPreference) preference).getEntryValues();
				((ListPreference) preference).setValue(values[values.length - 1].toString());
				continue;
			}
			// performItemClick needs a row view, which is built from the adapter. The idle lets
			// the click handler and any dialog run.
			list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getItemIdAtPosition(i));
			ShadowLooper.idleMainLooper();
			if (preference instanceof ListPreference) {
				AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
				// Choosing the dialog's last item gives the same last-choice rule that setValue
				// gives the other lists.
				Shadows.shadowOf(dialog).clickOnItem(dialog.getListView().getCount() - 1);
				ShadowLooper.idleMainLooper();
			}
		}
	}

	@Test
	public void settingsEditWhatTheGameReads() throws Exception {
		LocalActivity local = LocalActivityTest.startLocal();
		// during a game its settings can't change the game mode
		GameActivity game = LocalSaveActivityTest.startGame(LocalActivityTest.go(local));
		LocalSaveActivityTest.gameMenu(game, R.id.settings);
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
				Shadows.shadowOf(game).getNextStartedActivity()).setup().get();
		ListView list = settings.getListView();
		assertEquals("game_mode", ((Preference) list.getItemAtPosition(0)).getKey());
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		ShadowLooper.idleMainLooper();
		// The game mode row, clicked during a game, opens no dialog, while the next row stays
		// enabled.
		assertNull(ShadowDialog.getLatestDialog());
		assertTrue(((Preference) list.getItemAtPosition(1)).isEnabled());
		// from the local menu every setting changes what the game reads
		settings = Robolectric.buildActivity(SettingsActivity.class, started(local, "Settings")).setup().get();
		changeAll(settings);
		// Each expected value below is the last entry of its list, or the opposite of the check
		// box's earlier state.
		assertEquals(SettingsManager.GAME_MODE_CAPITAL, SettingsManager.gameMode());
		// The deployment value is two flags combined with a bitwise OR.
		assertEquals(SettingsManager.DEPLOYMENT_OWN_RANDOM | SettingsManager.DEPLOYMENT_PLACE_EVEN, SettingsManager.deploymentMethod());
		assertFalse(SettingsManager.randomStart());
		assertTrue(SettingsManager.alwaysReinforce());
		assertTrue(SettingsManager.fogOfWar());
		assertFalse(SettingsManager.supplyLines());
		assertEquals(SettingsManager.CARD_STYLE_FIXED, SettingsManager.cardStyle());
		assertEquals(SettingsManager.COMBAT_1FOR1, SettingsManager.combatResolution());
		assertEquals(SettingsManager.AI_STYLE_RANDOM_ALL, SettingsManager.aiStyle());
		assertEquals(SettingsManager.AI_SPEED_INSTANT, SettingsManager.aiSpeed());
		assertFalse(SettingsManager.skynetMode());
		assertFalse(SettingsManager.quickAll());
		assertFalse(SettingsManager.quickSetup());
		assertTrue(SettingsManager.quickAttack());
		assertFalse(SettingsManager.quickCenter());
		assertFalse(SettingsManager.shakeAttack());
		assertFalse(SettingsManager.enablePanZoom());
		assertFalse(SettingsManager.resetTroopCycle());
		assertTrue(SettingsManager.showAnimations());
		assertEquals(SettingsManager.SOUND_NEVER, SettingsManager.playSound());
		assertEquals(SettingsManager.DRAW_STYLE_MAP, SettingsManager.boardStyle());
		assertEquals(SettingsManager.MAP_ORIENTATION_PORTRAIT, SettingsManager.mapOrientation());
		// The last entry of the player icons list reads back as 6.
		assertEquals(6, SettingsManager.playerIcons());
	}
}

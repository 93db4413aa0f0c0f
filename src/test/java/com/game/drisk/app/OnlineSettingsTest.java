/*
 * Tests that the online settings screen and the multiplayer game settings screen hold exactly the
 * preferences the app reads through SettingsManager. They also check that editing each preference
 * changes what its getter returns. start logs in a fixed account and opens MainOnlineActivity,
 * whose Options button starts SettingsActivityOnline. editsWhatIsRead walks a map from key to
 * getter, using click and choose to tap preference rows and dialog entries, and idles the main
 * looper after each tap. Other tests check side effects of an edit: the polling alarm interval,
 * the vibration preview and the sound preview.
 */
package com.game.drisk.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Vibrator;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.game.drisk.R;
import com.game.drisk.SettingsManager;
import com.game.drisk.TestUtil;
import com.game.drisk.account.Account;
import com.game.drisk.services.TurnNotificationReceiver;

@RunWith(RobolectricTestRunner.class)
public class OnlineSettingsTest {
	/**
	 * Kept as a controller so a test can pause and resume the online screen after a setting
	 * changes.
	 */
	private ActivityController<MainOnlineActivity> online;

	@Before
	public void start() {
		TestUtil.freshDatabase();
		DipActivity.dipActivityCreate(RuntimeEnvironment.getApplication());
		SettingsManager.putAccount(new Account(100, 1, "me", "me@example.org"));
		online = Robolectric.buildActivity(MainOnlineActivity.class).setup();
	}

	@Test
	public void onlineSettingsEditWhatTheAppReads() {
		// A LinkedHashMap keeps insertion order, so the preferences are edited in a fixed order.
		Map<String, Supplier<Object>> read = new LinkedHashMap<String, Supplier<Object>>();
		read.put("notify_push", SettingsManager::notifyPush);
		read.put("notify_frequency", SettingsManager::notifyFrequency);
		read.put("notify_type_update", SettingsManager::notifyTypeUpdate);
		read.put("notify_type_invite", SettingsManager::notifyTypeInvite);
		read.put("notify_type_message", SettingsManager::notifyTypeMessage);
		read.put("notify_type_friends", SettingsManager::notifyTypeFriends);
		read.put("notify_light", SettingsManager::notifyLight);
		read.put("notify_sound", SettingsManager::notifySound);
		read.put("notify_sound_index", SettingsManager::notifySoundIndex);
		read.put("notify_vibrate", SettingsManager::notifyVibrate);
		read.put("notify_vibrate_pattern", SettingsManager::notifyVibratePattern);
		read.put("multi_use_persistent", SettingsManager::usePersistent);
		read.put("turn_replay", SettingsManager::showTurnReplay);
		read.put("turn_replay_fast", SettingsManager::fastForwardReplay);
		SettingsActivityOnline settings = openOnlineSettings();
		// editsWhatIsRead has already picked the last frequency entry, yet the alarm keeps the
		// interval set when the online screen opened; it changes only when that screen resumes.
		editsWhatIsRead(settings, read);

		// a new frequency resets the polling alarm when the online screen is back
		ShadowAlarmManager alarms = shadowOf((AlarmManager) settings.getSystemService(Context.ALARM_SERVICE));
		// The interval is in milliseconds, the frequency in minutes times 60000; the default of 30
		// gives 1,800,000.
		assertEquals(30 * 60000, alarms.peekNextScheduledAlarm().interval);
		choose(settings, "notify_frequency", "1 hour");
		assertEquals(60, SettingsManager.notifyFrequency());
		online.pause().resume();
		// Only one alarm is scheduled after the resume, so the new alarm replaces the old one
		// instead of adding to it; its interval is 60 times 60000, or 3,600,000.
		assertEquals(1, alarms.getScheduledAlarms().size());
		assertEquals(60 * 60000, alarms.peekNextScheduledAlarm().interval);
	}

	@Test
	public void notifyPreferencePlaysOrVibratesTheChoice() {
		SettingsActivityOnline settings = openOnlineSettings();
		Vibrator vibrator = (Vibrator) settings.getSystemService(Context.VIBRATOR_SERVICE);
		click(settings, "notify_vibrate_pattern");
		// Cancelling the pattern dialog with the negative button plays no preview, so the vibrator
		// has no pattern.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertNull(shadowOf(vibrator).getPattern());
		choose(settings, "notify_vibrate_pattern", "Long short long");
		// Choosing the entry stores index 7 and vibrates the pattern stored at that index.
		assertEquals(7, SettingsManager.notifyVibratePattern());
		assertArrayEquals(TurnNotificationReceiver.VIBRATE_PATTERNS[7], shadowOf(vibrator).getPattern());

		Uri dice = Uri.parse("android.resource://com.game.drisk/" + R.raw.dice);
		// Registers a 500 ms duration for the dice sound's data source so the shadow player can
		// prepare and start it; the create listener collects every player made after this.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(settings, dice), new ShadowMediaPlayer.MediaInfo(500, 0));
		final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		choose(settings, "notify_sound_index", "Dice");
		assertEquals(1, SettingsManager.notifySoundIndex());
		// Choosing Dice stores index 1 and creates exactly one player, which is started on the
		// dice resource.
		assertEquals(1, players.size());
		assertEquals(DataSource.toDataSource(settings, dice), players.get(0).getDataSource());
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
	}

	@Test
	public void multiGameSettingsEditWhatTheGameReads() {
		Map<String, Supplier<Object>> read = new LinkedHashMap<String, Supplier<Object>>();
		read.put("quick_all", SettingsManager::quickAll);
		read.put("quick_setup", SettingsManager::quickSetup);
		read.put("quick_attack", SettingsManager::quickAttack);
		read.put("quick_center", SettingsManager::quickCenter);
		read.put("shake_attack", SettingsManager::shakeAttack);
		read.put("enable_pan_zoom", SettingsManager::enablePanZoom);
		read.put("reset_troop_cycle", SettingsManager::resetTroopCycle);
		read.put("show_animations", SettingsManager::showAnimations);
		read.put("play_sound", SettingsManager::playSound);
		read.put("board_style", SettingsManager::boardStyle);
		read.put("map_orientation", SettingsManager::mapOrientation);
		read.put("player_icons", SettingsManager::playerIcons);
		read.put("turn_replay", SettingsManager::showTurnReplay);
		read.put("turn_replay_fast", SettingsManager::fastForwardReplay);
		// opened as the board's menu opens it in an online game
		SettingsActivityMultiGame settings = Robolectric.buildActivity(SettingsActivityMultiGame.class,
				new Intent(RuntimeEnvironment.getApplication(), SettingsActivityMultiGame.class)).setup().get();
		editsWhatIsRead(settings, read);
	}

	/**
	 * The screen holds one preference for each setting read, showing what the app reads when nothing was set;
	 * each check box flips it, each list's last choice is read back.
	 */
	private static void editsWhatIsRead(PreferenceActivity settings, Map<String, Supplier<Object>> read) {
		// Snapshots every getter once the screen is open, after it has written its defaults.
		Map<String, Object> unset = new LinkedHashMap<String, Object>();
		for (String key : read.keySet()) unset.put(key, read.get(key).get());
		// the screen writes its defaults when it opens
		assertEquals(read.size(), settings.getPreferenceScreen().getPreferenceCount());
		for (String key : read.keySet()) {
			// Checking each key again just before its own edit shows that no earlier edit changed
			// a later setting.
			assertEquals(key, unset.get(key), read.get(key).get());
			Preference p = settings.findPreference(key);
			if (p instanceof CheckBoxPreference) {
				click(settings, key);
				// A check box tap must flip the stored boolean.
				assertEquals(key, !(Boolean) unset.get(key), read.get(key).get());
			} else {
				// Any preference that is not a check box is expected to be a ListPreference;
				// another type fails the cast.
				android.preference.ListPreference list = (android.preference.ListPreference) p;
				CharSequence[] values = list.getEntryValues();
				assertEquals(key, list.getEntries().length, values.length);
				// Picks the last entry and expects the getter to return that entry's value parsed
				// as an int.
				choose(settings, key, list.getEntries()[values.length - 1].toString());
				assertEquals(key, Integer.parseInt(values[values.length - 1].toString()), read.get(key).get());
			}
		}
	}

	private SettingsActivityOnline openOnlineSettings() {
		TestUtil.click(online.get(), "Options");
		// Robolectric records the started intent instead of launching it, so the settings screen
		// is built from that intent.
		Intent options = shadowOf(online.get()).getNextStartedActivity();
		return Robolectric.buildActivity(SettingsActivityOnline.class, options).setup().get();
	}

	/** Taps the preference's row. */
	private static void click(PreferenceActivity settings, String key) {
		ListView list = settings.getListView();
		// Looks for a Preference row whose key matches; if none is found, it fails with an
		// AssertionError.
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
				// Clicks with a freshly built row view at that position and then idles the looper
				// so the preference's dialog or toggle takes effect.
				list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
				ShadowLooper.idleMainLooper();
				return;
			}
		}
		throw new AssertionError("no preference " + key);
	}

	/** Taps the list preference's row, then the entry in its dialog. */
	private static void choose(PreferenceActivity settings, String key, String entry) {
		click(settings, key);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Reads the entries from the latest dialog's shadow; if no entry text matches, it fails
		// with an AssertionError.
		CharSequence[] items = shadowOf(dialog).getItems();
		for (int i = 0; i < items.length; i++) {
			if (items[i].toString().equals(entry)) {
				shadowOf(dialog).clickOnItem(i);
				ShadowLooper.idleMainLooper();
				return;
			}
		}
		throw new AssertionError("no entry " + entry + " for " + key);
	}
}

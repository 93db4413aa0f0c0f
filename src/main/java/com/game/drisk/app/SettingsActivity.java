/*
 * Runs the shared set-up, then shows the settings preferences, disabling the game mode preference
 * when the intent's flag is true.
 */
package com.game.drisk.app;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.game.drisk.R;

public class SettingsActivity extends PreferenceActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		DipActivity.dipActivityCreate(this);
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);
		// the mode of a running game can't change
		if (getIntent().getBooleanExtra("SettingsActivity.disableGameMode", false)) {
			findPreference("game_mode").setEnabled(false);
		}
	}
}

/*
 * Runs the shared process set-up, then shows the multiplayer game preferences.
 */
package com.game.drisk.app;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.game.drisk.R;

public class SettingsActivityMultiGame extends PreferenceActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		DipActivity.dipActivityCreate(this);
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings_multi_game);
	}
}

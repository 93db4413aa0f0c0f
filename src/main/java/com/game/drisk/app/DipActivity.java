/*
 * Does process-wide set-up before each activity's super.onCreate and converts density-independent
 * pixels with the stored display density. density starts at 1 and only dipActivityCreate sets it,
 * so dip returns unscaled values before that call.
 */
package com.game.drisk.app;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;

import com.game.drisk.SettingsManager;
import com.game.drisk.db.DatabaseAdapter;

public class DipActivity extends FragmentActivity {
	private static float density = 1f;

	// process-wide set-up: density, preferences, database, app statics
	public static void dipActivityCreate(Context context) {
		Context app = context.getApplicationContext();
		// Example: with density 2.0, dip(16) returns 32, and with 1.5, dip(3) rounds 4.5 to 5.
		density = app.getResources().getDisplayMetrics().density;
		SettingsManager.setPreferences(PreferenceManager.getDefaultSharedPreferences(app));
		if(DatabaseAdapter.getInstance() == null)
			DatabaseAdapter.create(app);
		Drisk.init(app);
	}

	public static int dip(int dips) {
		return Math.round(dips * density);
	}

	public static float dip(float dips) {
		return dips * density;
	}

	public static float getDensity() {
		return density;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		dipActivityCreate(this);
		super.onCreate(savedInstanceState);
	}
}

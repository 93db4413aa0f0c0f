/*
 * Shows a screen of locally kept game counters for the player and the AI, and lets the user reset
 * them. onCreate inflates the layout and fills it. populateStats pairs each stat key with a
 * TextView id, and populateStat reads that count through SettingsManager and writes it as text.
 * launchReset clears the same sixteen keys and then refills the views, so the screen shows the
 * stored values without being reopened.
 */
package com.game.drisk.app;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.game.drisk.R;
import com.game.drisk.SettingsManager;

public class LocalStatsActivity extends DipActivity {
	/**
	 * These keys name the counters in SettingsManager. populateStats and launchReset each list all
	 * sixteen, so a new stat needs a line in both, plus a matching view id.
	 */
	public static final String STAT_KEY_GAMES_STARTED = "games_started";
	public static final String STAT_KEY_GAMES_FINISHED = "games_finished";
	public static final String STAT_KEY_PLAYER_WINS = "player_wins";
	public static final String STAT_KEY_PLAYER_LOSSES = "player_losses";
	public static final String STAT_KEY_PLAYER_TROOPS_RECRUITED = "player_troops_recruited";
	public static final String STAT_KEY_PLAYER_TROOPS_KILLED = "player_troops_killed";
	public static final String STAT_KEY_PLAYER_TROOPS_LOST = "player_troops_lost";
	public static final String STAT_KEY_PLAYER_TERRITORY_CONQUERED = "player_territory_conquered";
	public static final String STAT_KEY_PLAYER_TERRITORY_LOST = "player_territory_lost";
	/**
	 * The AI keys mirror the player keys above, from wins through territory lost.
	 */
	public static final String STAT_KEY_AI_WINS = "ai_wins";
	public static final String STAT_KEY_AI_LOSSES = "ai_losses";
	public static final String STAT_KEY_AI_TROOPS_RECRUITED = "ai_troops_recruited";
	public static final String STAT_KEY_AI_TROOPS_KILLED = "ai_troops_killed";
	public static final String STAT_KEY_AI_TROOPS_LOST = "ai_troops_lost";
	public static final String STAT_KEY_AI_TERRITORY_CONQUERED = "ai_territory_conquered";
	public static final String STAT_KEY_AI_TERRITORY_LOST = "ai_territory_lost";
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before populateStats, because findViewById only searches the
		// inflated content. If it ran earlier, each lookup would return null.
		setContentView(R.layout.local_stats);
		populateStats();
	}
	private void populateStats() {
		populateStat(STAT_KEY_GAMES_STARTED, R.id.stat_value_games_started);
		populateStat(STAT_KEY_GAMES_FINISHED, R.id.stat_value_games_finished);
		populateStat(STAT_KEY_PLAYER_WINS, R.id.stat_value_player_wins);
		populateStat(STAT_KEY_PLAYER_LOSSES, R.id.stat_value_player_losses);
		populateStat(STAT_KEY_PLAYER_TROOPS_RECRUITED, R.id.stat_value_player_troops_recruited);
		populateStat(STAT_KEY_PLAYER_TROOPS_KILLED, R.id.stat_value_player_troops_killed);
		populateStat(STAT_KEY_PLAYER_TROOPS_LOST, R.id.stat_value_player_troops_lost);
		populateStat(STAT_KEY_PLAYER_TERRITORY_CONQUERED, R.id.stat_value_player_territory_conquered);
		populateStat(STAT_KEY_PLAYER_TERRITORY_LOST, R.id.stat_value_player_territory_lost);
		populateStat(STAT_KEY_AI_WINS, R.id.stat_value_ai_wins);
		populateStat(STAT_KEY_AI_LOSSES, R.id.stat_value_ai_losses);
		populateStat(STAT_KEY_AI_TROOPS_RECRUITED, R.id.stat_value_ai_troops_recruited);
		populateStat(STAT_KEY_AI_TROOPS_KILLED, R.id.stat_value_ai_troops_killed);
		populateStat(STAT_KEY_AI_TROOPS_LOST, R.id.stat_value_ai_troops_lost);
		populateStat(STAT_KEY_AI_TERRITORY_CONQUERED, R.id.stat_value_ai_territory_conquered);
		populateStat(STAT_KEY_AI_TERRITORY_LOST, R.id.stat_value_ai_territory_lost);
	}
	/**
	 * The id must name a TextView in local_stats, or the cast fails or setText runs on null. The
	 * int is shown in plain decimal, so a count of 1200 appears as "1200" with no grouping.
	 */
	private void populateStat(String item, int id) {
		TextView target = (TextView) findViewById(id);
		target.setText(Integer.toString(SettingsManager.getLocalStat(item)));		
	}
	/**
	 * The View parameter lets this serve as a click handler; the method never reads it.
	 */
	public void launchReset(View view) {
		SettingsManager.clearLocalStat(STAT_KEY_GAMES_STARTED);
		SettingsManager.clearLocalStat(STAT_KEY_GAMES_FINISHED);
		SettingsManager.clearLocalStat(STAT_KEY_PLAYER_WINS);
		SettingsManager.clearLocalStat(STAT_KEY_PLAYER_LOSSES);
		SettingsManager.clearLocalStat(STAT_KEY_PLAYER_TROOPS_RECRUITED);
		SettingsManager.clearLocalStat(STAT_KEY_PLAYER_TROOPS_KILLED);
		SettingsManager.clearLocalStat(STAT_KEY_PLAYER_TROOPS_LOST);
		SettingsManager.clearLocalStat(STAT_KEY_PLAYER_TERRITORY_CONQUERED);
		SettingsManager.clearLocalStat(STAT_KEY_PLAYER_TERRITORY_LOST);
		SettingsManager.clearLocalStat(STAT_KEY_AI_WINS);
		SettingsManager.clearLocalStat(STAT_KEY_AI_LOSSES);
		SettingsManager.clearLocalStat(STAT_KEY_AI_TROOPS_RECRUITED);
		SettingsManager.clearLocalStat(STAT_KEY_AI_TROOPS_KILLED);
		SettingsManager.clearLocalStat(STAT_KEY_AI_TROOPS_LOST);
		SettingsManager.clearLocalStat(STAT_KEY_AI_TERRITORY_CONQUERED);
		SettingsManager.clearLocalStat(STAT_KEY_AI_TERRITORY_LOST);
		// Re-reads every stat so the visible numbers show the cleared store right away, instead of
		// the values loaded in onCreate.
		populateStats();
	}
}

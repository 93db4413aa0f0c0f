/*
 * Tab host for the online social screens. doMainLayout wires each tab to selectTab and picks the
 * starting tab, and loginComplete then shows it. Lifecycle calls, the back key, loading results
 * and button callbacks all go to the current tab. currentTab must therefore be set in doMainLayout
 * before any of these run.
 */
package com.game.drisk.app;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import com.game.drisk.R;
import com.game.drisk.services.TurnNotificationReceiver;
import com.game.drisk.ui.tabs.Tab;

/**
 * Social hub: invites, messages, tournaments, friends, profile and leaderboards tabs
 */
public class FriendsActivity extends OnlineListActivity {
	private static final int[] TABS = {R.id.tab_invites, R.id.tab_messages, R.id.tab_tournaments,
			R.id.tab_friends, R.id.tab_profile, R.id.tab_leaderboards};

	private Tab currentTab;
	private Bundle restore;

	@Override
	public void doMainLayout() {
		setContentView(R.layout.friends);

		for (int id : TABS) {
			final Tab tab = (Tab) findViewById(id);
			tab.setParent(this);
			tab.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					selectTab(tab);
				}
			});
		}

		// A bundle from getInstance wins over the launch intent. A notification asking for
		// messages opens the messages tab, and otherwise the friends tab is shown.
		restore = getInstance();
		int current = R.id.tab_friends;
		if (restore != null) {
			current = restore.getInt("tab");
		} else if (getIntent().getIntExtra(TurnNotificationReceiver.INTENT_EXTRA_LAUNCH, 0) == TurnNotificationReceiver.INTENT_LAUNCH_MESSAGES) {
			current = R.id.tab_messages;
		}
		currentTab = (Tab) findViewById(current);
	}

	@Override
	public void loginComplete() {
		selectTab(currentTab);
		if (restore != null) {
			// Restoring after selectTab lets the tab apply its saved state to the content it just
			// built. Clearing the bundle stops a later login from restoring again.
			currentTab.onRestore(restore);
			restore = null;
		}
	}

	private void selectTab(Tab tab) {
		// Only a real switch pauses and un-highlights the old tab. Selecting the same tab again
		// rebuilds it into the content frame and resumes it.
		if (tab != currentTab) {
			currentTab.setCurrent(false);
			currentTab.onPause();
			currentTab.invalidate();
			currentTab = tab;
		}
		tab.setCurrent(true);
		tab.invalidate();
		tab.doTab((FrameLayout) findViewById(R.id.tabContent));
		tab.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		currentTab.onPause();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("tab", currentTab.getId());
		currentTab.onSaveInstanceState(outState);
	}

	@Override
	public void onBackPressed() {
		if (!currentTab.backKey()) {
			super.onBackPressed();
		}
	}

	@Override
	protected void populateList() {
		selectTab(currentTab);
	}

	@Override
	protected void gamesLoaded() {
		super.gamesLoaded();
		currentTab.doneLoading(getGames());
	}

	@Override
	protected void loadFail() {
		super.loadFail();
		currentTab.doneLoading(null);
	}

	public void launchRefresh(View v) {
		currentTab.launchRefresh(v);
	}

	public void launchSelect(View v) {
		currentTab.launchSelect(v);
	}

	public void launchButton(View v) {
		currentTab.launchButton(v);
	}
}

/*
 * Robolectric tests for the player card dialog opened from the hub's profile tab. One test seeds a
 * win and a loss for the signed-in player and checks the statistics the card shows; the other
 * stops the server to reach the error dialog, whose negative button closes the card and whose
 * positive button retries the load after the server is restarted.
 */
package com.game.drisk.ui;

import static com.game.drisk.ui.tabs.FriendsHubTest.login;
import static com.game.drisk.ui.tabs.FriendsHubTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.game.drisk.R;
import com.game.drisk.TestUtil;
import com.game.drisk.app.FriendsActivity;
import com.game.drisk.ui.tabs.FriendsHubTest.Peer;

@RunWith(RobolectricTestRunner.class)
public class PlayerCardTest {
	@Rule
	public final TestUtil.Server server = new TestUtil.Server();

	@Test
	public void showsStatistics() throws Exception {
		FriendsActivity hub = login("alice");
		Peer alice = Peer.as(hub.getAccount().getID(), "alice");
		alice.win();
		// One win and one loss give the card non-zero statistics to show.
		Peer.lose(alice);

		hub.findViewById(R.id.tab_profile).performClick();
		TestUtil.click(hub, "Player card");
		PlayerCard card = (PlayerCard) ShadowDialog.getLatestDialog();
		// The statistics view becomes visible only once the load finishes, after the loading view
		// is hidden.
		waitFor(() -> card.findViewById(R.id.playerCardStats).getVisibility() == View.VISIBLE);
		assertEquals("alice", shadowOf(card).getTitle());
		assertEquals(View.GONE, card.findViewById(R.id.playerCardLoading).getVisibility());
		// The three stat fields tagged 0 to 2 read 1, 0 and 1 after these games.
		String[] values = { "1", "0", "1" };
		for (int key = 0; key < values.length; key++) {
			assertEquals(values[key], ((TextView) card.findViewById(R.id.playerCardStats).findViewWithTag("" + key)).getText().toString());
		}
	}

	@Test
	public void offersRetryOnError() throws Exception {
		FriendsActivity hub = login("alice");
		hub.findViewById(R.id.tab_profile).performClick();
		// With the server down, opening the card fails and an error dialog shows the server error
		// text.
		server.stop();

		// cancel closes the card
		TestUtil.click(hub, "Player card");
		PlayerCard card = (PlayerCard) ShadowDialog.getLatestDialog();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(hub.getString(R.string.multi_server_error), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(card.isShowing());

		// retry loads the card once the server answers
		TestUtil.click(hub, "Player card");
		PlayerCard again = (PlayerCard) ShadowDialog.getLatestDialog();
		AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
		// Waits for the error dialog of the second failed attempt, different from the first one.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != first);
		server.restart();
		// alice is registered again with one win on the restarted server, so the retried load
		// shows 1 in field 0.
		Peer.register("alice").win();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> again.findViewById(R.id.playerCardStats).getVisibility() == View.VISIBLE);
		assertEquals("1", ((TextView) again.findViewById(R.id.playerCardStats).findViewWithTag("0")).getText().toString());
	}
}

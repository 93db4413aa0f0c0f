/*
 * Robolectric tests for the main screen. They check that its buttons start the right screens and
 * links, when the What's new dialog shows, that a logged GPU check runs once, and how
 * announcements behave. Announcements come from an HttpServer on the loopback address, and a
 * shared counter records every request it answers. The server is stopped after each test and
 * restarted by serve() whenever the body changes, while the counter keeps running within a test.
 */
package com.game.drisk.app;

import static com.game.drisk.TestUtil.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;

import com.game.drisk.R;
import com.game.drisk.SettingsManager;
import com.game.drisk.TestUtil;
import com.sun.net.httpserver.HttpServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * The announcement date shown is expected to equal this instant; the server provides it only
	 * through its Last-Modified header.
	 */
	private static final long MODIFIED = 1700000000000L;
	private HttpServer server;
	/**
	 * The counter is atomic because the handler runs on the server's threads while the test reads
	 * it.
	 */
	private final AtomicInteger requests = new AtomicInteger();

	@After
	public void stopServer() {
		if (server != null) {
			// stop(0) closes the server without waiting for open exchanges.
			server.stop(0);
		}
	}

	@Test
	public void buttonsOpenTheirScreens() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Each pair holds a button's text and the activity class its click must start; Tutorial
		// opens GameActivity.
		String[][] targets = { { "Local game", LocalActivity.class.getName() },
				{ "Online", MainOnlineActivity.class.getName() }, { "Help", HelpActivity.class.getName() },
				{ "Tutorial", GameActivity.class.getName() } };
		for (String[] target : targets) {
			TestUtil.click(main, target[0]);
			Intent started = Shadows.shadowOf(main).getNextStartedActivity();
			assertEquals(target[1], started.getComponent().getClassName());
			if (target[1].equals(HelpActivity.class.getName())) {
				HelpActivity help = Robolectric.buildActivity(HelpActivity.class, started).setup().get();
				ArrayList<View> found = new ArrayList<View>();
				// The Help screen must contain exactly one view with this text.
				help.getWindow().getDecorView().findViewsWithText(found, "Each turn has three stages",
						View.FIND_VIEWS_WITH_TEXT);
				assertEquals(1, found.size());
			}
		}
		// Link buttons must start ACTION_VIEW with an absolute URI.
		for (String link : new String[] { "Facebook", "Translate", "More games" }) {
			TestUtil.click(main, link);
			Intent started = Shadows.shadowOf(main).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, started.getAction());
			assertTrue(started.getData().isAbsolute());
		}
	}

	@Test
	public void whatsNewShowsOnFirstStartAndAfterAnUpdateAndTheGpuCheckRunsOnce() {
		// With fresh preferences, the first start shows What's new, and closing it leaves one GPU
		// check in the log.
		Robolectric.buildActivity(MainActivity.class).setup();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("What's new", Shadows.shadowOf(dialog).getTitle().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertFalse(dialog.isShowing());
		assertEquals(1, gpuChecks());

		// Dialogs are reset so the next check sees only the second start. That start shows no
		// dialog and runs no second GPU check.
		ShadowDialog.reset();
		Robolectric.buildActivity(MainActivity.class).setup();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertNull(ShadowDialog.getLatestDialog());
		assertEquals(1, gpuChecks());

		// the update from 38 also clears the game list's filters
		for (String filter : new String[] { "mode", "deployment_own", "deployment_place", "fog", "supply", "cards", "combat" }) {
			// Filters are seeded, and a stored version_code of 38 makes the next start act as an
			// update. It must show the dialog and remove every multi_filter key.
			SettingsManager.setMultiFilter(filter, true, new String[] { "1" });
		}
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putInt("version_code", 38).commit();
		Robolectric.buildActivity(MainActivity.class).setup();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		for (String key : SettingsManager.getPreferences().getAll().keySet()) {
			assertFalse(key, key.startsWith("multi_filter"));
		}
	}

	@Test
	public void announcementServedOnLoopbackShowsThenIsDismissedForGood() throws Exception {
		// The body is written as key=value lines.
		serve("id=3\ntype=both\ntitle=Spring tournament\ndetail1=Starts Friday\ndetail2=Sign up in Online\n");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		final View box = main.findViewById(R.id.announcement);
		// The fetch runs in the background, so the test waits for the box to become visible.
		TestUtil.await(() -> box.getVisibility() == View.VISIBLE);
		assertEquals("Spring tournament", text(main, R.id.announce_title));
		assertEquals("Starts Friday", text(main, R.id.announce_detail1));
		assertEquals("Sign up in Online", text(main, R.id.announce_detail2));
		DateFormat format = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
		assertEquals(format.format(new Date(MODIFIED)), text(main, R.id.announce_date));

		// tapping one without a link dismisses it
		box.performClick();
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertEquals(View.GONE, box.getVisibility());
		assertNull(Shadows.shadowOf(main).getNextStartedActivity());

		// fetched again (long press on the logo): not shown again
		MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
		// A long press on the logo forces a new fetch. The count of 2 is the first start plus the
		// long press; the second start itself adds no request.
		again.findViewById(R.id.electrowolff_logo).performLongClick();
		TestUtil.await(() -> logged("already shown"));
		assertEquals(View.GONE, again.findViewById(R.id.announcement).getVisibility());
		assertEquals(2, requests.get());
	}

	@Test
	public void announcementLinkEditionAndDailyCheck() throws Exception {
		// The url line gives the announcement a link, so a tap opens it instead of dismissing it.
		serve("id=4\ntype=both\ntitle=New map\ndetail1=a\ndetail2=b\nurl=http://example.com/map\n");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		final View box = main.findViewById(R.id.announcement);
		TestUtil.await(() -> box.getVisibility() == View.VISIBLE);
		box.performClick();
		Intent view = Shadows.shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://example.com/map", view.getDataString());

		// within a day a new start does not fetch
		Robolectric.buildActivity(MainActivity.class).setup();
		// The sleep gives a background fetch time to happen; the count must stay at 1.
		Thread.sleep(200);
		assertEquals(1, requests.get());

		// an announcement for the free edition is not shown in the full one
		serve("id=5\ntype=free\ntitle=Free\n");
		MainActivity full = Robolectric.buildActivity(MainActivity.class).setup().get();
		full.findViewById(R.id.electrowolff_logo).performLongClick();
		// The shown id still reaches 5 even though the free-edition announcement is never
		// displayed.
		TestUtil.await(() -> PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
				.getInt("announcement_shown", 0) == 5);
		assertEquals(View.GONE, full.findViewById(R.id.announcement).getVisibility());
	}

	private void serve(final String body) throws Exception {
		stopServer();
		// A backlog of 0 lets HttpServer use the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 51890), 0);
		server.createContext("/announcement", exchange -> {
			requests.incrementAndGet();
			// The response length is the byte count of the UTF-8 body. Closing the body stream in
			// try-with-resources ends the exchange.
			byte[] bytes = body.getBytes("UTF-8");
			exchange.getResponseHeaders().set("Last-Modified", "Tue, 14 Nov 2023 22:13:20 GMT");
			exchange.sendResponseHeaders(200, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		server.start();
	}

	private static boolean logged(String message) {
		// Matches whole messages logged under the "drisk" tag.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("drisk")) {
			if (item.msg.equals(message)) {
				return true;
			}
		}
		return false;
	}

	private static int gpuChecks() {
		int count = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("drisk")) {
			// Each log message starting with "GPU rendering" counts as one check.
			if (item.msg.startsWith("GPU rendering")) {
				count++;
			}
		}
		return count;
	}
}

package com.game.drisk;

import static org.junit.Assert.assertTrue;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.game.drisk.account.Account;
import com.game.drisk.account.Encrypt;
import com.game.drisk.app.OnlineActivity;
import com.game.drisk.db.DatabaseAdapter;
import com.game.drisk.multi.ConnectionAccount;
import com.game.drisk.multi.LoaderAccount;
import com.game.drisk.multi.Protocol;
import com.game.drisk.server.DriskServer;

/**
 * Helpers shared by the Robolectric tests: finding views by text, one server per test, and raw
 * protocol calls that act as other devices.
 */
public class TestUtil {
	/** Clicks the first view of the activity's screen that shows the text. */
	public static void click(Activity activity, String text) {
		ArrayList<View> found = new ArrayList<View>();
		activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		// Matching is a case-insensitive substring match; when no view shows the text, get(0)
		// throws IndexOutOfBoundsException.
		found.get(0).performClick();
	}

	/** The text of the activity's view. */
	public static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The text of the view within. */
	public static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** The message of the alert dialog showing, else "". */
	public static String alertMessage() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// With no dialog yet, or only a dismissed one, this answers "", so await can poll it
		// without a null check.
		TextView message = d == null || !d.isShowing() ? null : (TextView) d.findViewById(android.R.id.message);
		return message == null ? "" : message.getText().toString();
	}

	/** Starts the stand-in server on loopback (DRISK_TEST_HOST, else 127.0.0.1) and points the app at it. */
	public static DriskServer startServer() throws Exception {
		String host = System.getenv("DRISK_TEST_HOST") == null ? "127.0.0.1" : System.getenv("DRISK_TEST_HOST");
		// The property is set before the server starts, so the app and the server use the same
		// host.
		System.setProperty("drisk.server", host);
		return DriskServer.start(host);
	}

	/** The stand-in server for each test of a class: {@code @Rule public final TestUtil.Server server = new TestUtil.Server();} */
	public static class Server extends ExternalResource {
		private DriskServer server;

		@Override
		protected void before() throws Exception {
			server = startServer();
		}

		@Override
		protected void after() {
			// after() runs even when the test fails, so no server outlives its test.
			server.stop();
		}

		public DriskServer get() {
			return server;
		}

		public void stop() {
			// If restart() does not follow, after() calls stop() again on this same server.
			server.stop();
		}

		/** Starts it again after a stop: a new server, knowing no one. */
		public void restart() throws Exception {
			server = startServer();
		}
	}

	/** The database of this test's app: the static adapter would keep the one a previous test opened. */
	public static void freshDatabase() {
		// Closing first makes create bind a new adapter to this test's application.
		if (DatabaseAdapter.getInstance() != null) DatabaseAdapter.close();
		DatabaseAdapter.create(RuntimeEnvironment.getApplication());
	}

	/** Stores the settings, given as key, value pairs ("true" and "false" as booleans, the rest as strings). */
	public static void prefs(String... prefs) {
		SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
		// Arguments must come in pairs; an odd count throws ArrayIndexOutOfBoundsException at
		// prefs[i + 1].
		for (int i = 0; i < prefs.length; i += 2) {
			// Only the exact lowercase "true" and "false" become booleans; "TRUE" is stored as a
			// string.
			if (prefs[i + 1].equals("true") || prefs[i + 1].equals("false")) {
				edit.putBoolean(prefs[i], Boolean.parseBoolean(prefs[i + 1]));
			} else {
				edit.putString(prefs[i], prefs[i + 1]);
			}
		}
		// commit() writes synchronously, so the values are in place when this returns.
		edit.commit();
	}

	/** Runs the main looper until the condition holds (network threads post their results there), for up to 20 s. */
	public static void await(BooleanSupplier condition) throws InterruptedException {
		await(condition, ShadowLooper::idleMainLooper);
	}

	/** Runs the step (the main looper, a frame) every 10 ms until the condition holds, for up to 20 s. */
	public static void await(BooleanSupplier condition, Runnable step) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			// The condition is checked before each step, so one that already holds runs no step at
			// all.
			Thread.sleep(10);
			step.run();
		}
		// The condition is checked once more, so a result that arrives during the last step still
		// passes.
		assertTrue(condition.getAsBoolean());
	}

	/** Registers name@domain (password "secret") through the app's own account connection, as a sign-up does. */
	public static Account signUp(OnlineActivity host, String name, String domain) throws Exception {
		Account a = new Account(1, name + "@" + domain, Encrypt.encrypt("secret"), name, -1, "");
		// run() on this thread, not start(): the account is filled in before the id check below.
		new ConnectionAccount(Protocol.getServerIP(), Protocol.getUIDPort(), a, new LoaderAccount(host, a)).run();
		// The test fails unless the server answered with an id of at least 100.
		assertTrue(a.getID() >= 100);
		return a;
	}

	// ---- the raw protocol, as other devices speak it to the stand-in server

	public interface Request {
		void write(DataOutputStream out) throws IOException;
	}

	/** Sends the requests on one connection and answers the whole reply. */
	public static DataInputStream call(Request request) throws IOException {
		try (Socket s = new Socket(Protocol.getServerIP(), DriskServer.PORT)) {
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
			request.write(out);
			out.flush();
			// Shutting down the output ends the request; readAllBytes then reads until the server
			// closes, so the whole reply is copied before the socket closes.
			s.shutdownOutput();
			return new DataInputStream(new ByteArrayInputStream(s.getInputStream().readAllBytes()));
		}
	}

	/** Sends one request and answers the int at the index of the reply. */
	public static int call(Request request, int index) throws IOException {
		DataInputStream in = call(request);
		int value = 0;
		// Reads index + 1 ints, so index 1 answers the second int; a shorter reply throws
		// EOFException.
		for (int i = 0; i <= index; i++) value = in.readInt();
		return value;
	}

	/** A request's head: its type and the app version. */
	public static void head(DataOutputStream out, int type) throws IOException {
		out.writeInt(type);
		out.writeInt(10000061);
	}

	public static void str(DataOutputStream out, String s) throws IOException {
		// writeBytes writes one byte per char (its low byte), so the count equals the bytes
		// written.
		out.writeInt(s.length());
		out.writeBytes(s);
	}

	/** An ACCOUNT request: mode 1 registers, 0 logs in; the password already encrypted. */
	public static void account(DataOutputStream out, int mode, String email, String password, String name) throws IOException {
		head(out, 65544);
		out.writeInt(mode);
		out.writeInt(0);
		str(out, email);
		str(out, password);
		str(out, name);
		str(out, "");
		out.writeInt(-1);
		str(out, "");
		// Unlike the strings before it, this ends as a newline-terminated line, not a
		// length-prefixed string.
		out.writeBytes("com.game.drisk\n");
	}

	/** Registers an account on the wire, as another device would; answers its user id. */
	public static int register(String email, String password, String name) throws Exception {
		String encrypted = Encrypt.encrypt(password);
		// The password is encrypted here because account() expects it already encrypted; index 1
		// reads the reply's second int.
		return call(out -> account(out, 1, email, encrypted, name), 1);
	}

	/** The user takes the lobby's slot. */
	public static void slot(int user, int game, int slot, String password) throws IOException {
		call(out -> {
			head(out, 65542);
			out.writeInt(game);
			out.writeInt(user);
			out.writeInt(slot);
			// The password goes as a newline-terminated line; an empty password sends only the
			// newline.
			out.writeBytes(password + "\n");
		}, 0);
	}

	/** The user withdraws from the game. */
	public static void withdraw(int user, int game) throws IOException {
		call(out -> {
			head(out, 65543);
			out.writeInt(user);
			out.writeInt(1);
			out.writeInt(game);
		}, 0);
	}
}

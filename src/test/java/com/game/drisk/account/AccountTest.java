/*
 * Drives the online screen's login dialog under Robolectric against a server started for each test
 * by the Server rule, checking e-mail log-in, field errors, registration, password reset, the
 * account-manager sign-in tab and cancelling. Each test gets a fresh database, opens
 * MainOnlineActivity, takes the latest dialog as the login dialog, fills its fields by id and
 * presses the positive button. Server answers come back on the main looper, so any check that
 * needs one goes through await, which idles the looper until the check holds. Accounts that must
 * already exist are registered directly on the wire by TestUtil.register, without the app.
 */
package com.game.drisk.account;

import static com.game.drisk.TestUtil.alertMessage;
import static com.game.drisk.TestUtil.await;
import static com.game.drisk.TestUtil.register;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.game.drisk.R;
import com.game.drisk.SettingsManager;
import com.game.drisk.TestUtil;
import com.game.drisk.app.MainActivity;
import com.game.drisk.app.MainOnlineActivity;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ShadowRealTabHost.class, ShadowRealTabHost.RealTabSpec.class })
public class AccountTest {
	// A new server is started before each test and stopped after it, so accounts registered in one
	// test are unknown in the next.
	@Rule
	public final TestUtil.Server server = new TestUtil.Server();
	private MainOnlineActivity activity;
	private Dialog login;

	@Before
	public void start() throws Exception {
		// The adapter is static, so without reopening it a test would see the database that an
		// earlier test's app opened.
		TestUtil.freshDatabase();
	}

	@Test
	public void logInWithEmailAndPassword() throws Exception {
		// id is the user id the server assigned on the wire; a successful log-in must store that
		// same id.
		int id = register("ann@example.org", "secret", "ann");
		openOnline();
		assertTrue(login.isShowing());
		type(R.id.login_email, "ann@example.org");
		type(R.id.login_password, "secret");
		ok();
		// await fails the test if the dialog is still showing after 20 s.
		await(() -> !login.isShowing());
		assertEquals(id, SettingsManager.getAccountID());
		assertEquals("ann", text(activity.findViewById(R.id.username)));
		assertEquals("ann (ann@example.org)", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void loginErrorsShowInTheDialog() throws Exception {
		register("ann@example.org", "secret", "ann");
		openOnline();
		type(R.id.login_email, "not-an-email");
		type(R.id.login_password, "abc");
		ok();
		// These are asserted right after the press, with no await, so both checks are expected to
		// run without a server answer.
		assertEquals("Invalid e-mail address", error(R.id.login_email_error));
		assertEquals("Password is too short", error(R.id.login_password_error));
		type(R.id.login_email, "ann@example.org");
		type(R.id.login_password, "wrong");
		ok();
		// An existing e-mail with a bad password is reported under the password field; an unknown
		// e-mail is reported under the e-mail field.
		await(() -> error(R.id.login_password_error).equals("Wrong password"));
		type(R.id.login_email, "bob@example.org");
		ok();
		await(() -> error(R.id.login_email_error).equals("No account with this e-mail"));
		assertTrue(login.isShowing());
		// -1 means no failed attempt stored an account.
		assertEquals(-1, SettingsManager.getAccountID());
	}

	@Test
	public void registerShowsTheActivationMessage() throws Exception {
		register("ann@example.org", "secret", "ann");
		openOnline();
		tab("Register");
		type(R.id.register_email, "ann@example.org");
		type(R.id.register_password, "secret");
		type(R.id.register_name, "bob");
		ok();
		// On the register tab, the server's refusals appear in the login_ error views. Each retry
		// changes only the field that failed.
		await(() -> error(R.id.login_email_error).equals("This e-mail is already registered"));
		type(R.id.register_email, "bob@example.org");
		type(R.id.register_name, "ann");
		ok();
		await(() -> error(R.id.login_username_error).equals("This username is taken"));
		type(R.id.register_name, "bob");
		ok();
		// alertMessage returns "" while no alert is showing, so this keeps idling until the
		// activation alert appears.
		await(() -> alertMessage().equals("An activation e-mail was sent to bob@example.org."));
		// registering does not log in
		assertEquals(-1, SettingsManager.getAccountID());
		assertTrue(login.isShowing());
	}

	@Test
	public void forgotPasswordSendsTheReset() throws Exception {
		register("ann@example.org", "secret", "ann");
		openOnline();
		type(R.id.login_email, "bob@example.org");
		click(login, "Forgot password?");
		// The confirmation is already showing after click, which idles the looper once, so nothing
		// is awaited here.
		assertEquals("Send a password reset e-mail to bob@example.org?", alertMessage());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		await(() -> error(R.id.login_email_error).equals("No account with this e-mail"));
		type(R.id.login_email, "ann@example.org");
		click(login, "Forgot password?");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		await(() -> alertMessage().equals("A password reset e-mail was sent to ann@example.org."));
		assertTrue(login.isShowing());
	}

	@Test
	public void googleSignInLogsIn() throws Exception {
		openOnline();
		tab("Google");
		ok();
		// Pressing the positive button before any sign-in fails locally with an error and no
		// alert.
		assertEquals("Please sign in", error(R.id.login_username_error));
		click(login, "Sign in with Google");
		ShadowLooper.idleMainLooper();
		// No platform account has been added yet, so this sign-in attempt ends in the failure
		// alert.
		assertEquals("Google sign-in failed.", alertMessage());
		Shadows.shadowOf(AccountManager.get(activity)).addAccount(new android.accounts.Account("zoë@gmail.com", "com.google"));
		// the user cancels Google's sign-in screen: no sign-in follows
		activity.onActivityResult(FragmentAccountGoogle.RC_SIGN_IN, Activity.RESULT_CANCELED, null);
		ShadowLooper.idleMainLooper();
		// After the cancelled result, the sign-in view is still visible for another attempt.
		assertEquals(View.VISIBLE, login.findViewById(R.id.dialog_register_google).getVisibility());
		click(login, "Sign in with Google");
		ShadowLooper.idleMainLooper();
		assertEquals("zoë (zoë@gmail.com)", text(login.findViewById(R.id.dialog_register_google_user)));
		ok();
		await(() -> !login.isShowing());
		// the name comes back from the server as it was sent
		assertEquals("zoë", SettingsManager.getAccountName());
		assertEquals(2, SettingsManager.getAccountMode());
		// Compared against 100, the same lower bound that TestUtil.signUp checks for ids the
		// server assigns.
		assertTrue(SettingsManager.getAccountID() >= 100);
	}

	@Test
	public void cancelReturnsToTheMainMenu() throws Exception {
		openOnline();
		// android.R.id.button2 is the view of the dialog's negative button.
		login.getWindow().getDecorView().findViewById(android.R.id.button2).performClick();
		assertTrue(activity.isFinishing());
		Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		// With this flag, Android clears the screens above an existing main menu instead of
		// stacking a new one.
		assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
	}

	/** Opens the online section as the main menu's Online button does, with no account stored. */
	private void openOnline() {
		activity = Robolectric.buildActivity(MainOnlineActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainOnlineActivity.class)).setup().get();
		// Lets work posted during start-up run, so the dialog it shows exists before the latest
		// dialog is taken.
		ShadowLooper.idleMainLooper();
		login = ShadowDialog.getLatestDialog();
		// Confirms that the latest dialog is the account dialog and not some other one.
		assertFalse(login.findViewById(R.id.account_content) == null);
	}

	/** Presses the dialog's positive button (Log in / Register). */
	private void ok() {
		((AlertDialog) login).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Lets posted results and validation messages appear before the caller asserts.
		ShadowLooper.idleMainLooper();
	}

	/** Selects the tab by its indicator. */
	private void tab(String text) {
		ArrayList<View> found = new ArrayList<View>();
		login.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		((View) found.get(0).getParent()).performClick();
		ShadowLooper.idleMainLooper();
	}

	private void type(int id, String text) {
		((EditText) login.findViewById(id)).setText(text);
	}

	private String error(int id) {
		View v = login.findViewById(id);
		// A hidden error reads as "", so an await on equals waits until the error is both visible
		// and set.
		return v.getVisibility() == View.VISIBLE ? text(v) : "";
	}

	private static String text(View v) {
		return ((TextView) v).getText().toString();
	}

	/** Clicks the first view of the dialog showing the text. */
	private static void click(Dialog dialog, String text) {
		ArrayList<View> found = new ArrayList<View>();
		dialog.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		// Only the first match is clicked, so the text should be unique within the dialog.
		found.get(0).performClick();
		ShadowLooper.idleMainLooper();
	}
}

/*
 * Base activity for screens that use the online account. On each resume it logs out when the
 * stored ID is below 100, then either shows the login dialog or rebuilds the Account from stored
 * settings and, outside GameActivity, syncs to it. Syncing schedules or cancels the turn-polling
 * alarm depending on whether push notifications are registered and enabled, refreshes the unread
 * invite, message and friend badges, closes the login dialog and calls the subclass's
 * loginComplete. Static helpers build the app's alert, confirm, retry, text-prompt and update
 * dialogs for any Context, and logout cancels the alarm and wipes local data.
 */
package com.game.drisk.app;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTabHost;
import android.text.InputFilter;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.game.drisk.R;
import com.game.drisk.SettingsManager;
import com.game.drisk.account.Account;
import com.game.drisk.account.FragmentAccountDialog;
import com.game.drisk.account.FragmentAccountGoogle;
import com.game.drisk.db.DatabaseAdapter;
import com.game.drisk.db.DatabaseHelper;
import com.game.drisk.multi.GameState;
import com.game.drisk.multi.MultiUtil;
import com.game.drisk.services.TurnNotificationReceiver;

import java.util.Calendar;

/**
 * An Activity with Drisk online features
 * 
 */
public abstract class OnlineActivity extends DipActivity {
	/**
	 * The single progress dialog opened by dialogDrisk; showDialog replaces it, clearDialog and
	 * onDestroy dismiss it, and isLoading reports whether it is showing.
	 */
	private ProgressDialog loadingDialog;
	
	/**
	 * Created while the activity is constructed, so it posts to that thread's looper; subclasses
	 * reach it through getHandler.
	 */
	private Handler handler = new Handler();
	/**
	 * Built once by showDriskLogin and reused on later resumes; syncToAccount dismisses it when an
	 * account becomes active.
	 */
	private AlertDialog mDialogLogin;
	/**
	 * Fragment that owns the login dialog's content; it receives the sign-in result forwarded from
	 * onActivityResult.
	 */
	private FragmentAccountDialog mFragmentLogin;
	
	/**
	 * Set by setAccount and null until a login or a resume with a stored account, which is why
	 * doSocialCounts checks it before reading the ID.
	 */
	private Account multiAccount;

	/**
	 * Bundle passed to onCreate, null on a fresh start; exposed through getInstance.
	 */
	private Bundle savedInstance;
	
	/**
	 * Shared by promptPassword and promptUser, so getPasswordInput and getUserInput both read
	 * whichever field was created last; call either only after its prompt has been shown.
	 */
	private static EditText promptInput;

	public static final String PLAY_SENDER_ID = "000000000000";
	public static final int PLAY_SERVICES_UNAVAILABLE = 1001;
	public static final int PLAY_SERVICES_OKAY = 1000;
	
	/**
	 * One shared runnable whose target activity and action live in static fields set by
	 * getOverrideRunnable.
	 */
	private static final Runnable overrideRunnable = new OverrideRunnable();

	/**
	 * Request code for the polling alarm; killAlarm, checkServices and logout all pair it with an
	 * intent to the same receiver, so they address the same alarm. Extras such as drisk_id are not
	 * compared when PendingIntents are matched, so the plain intents used for cancelling still
	 * find the scheduled one.
	 */
	private static final int ALARM_CODE = 1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Kept so subclasses can read it through getInstance once doMainLayout has run.
		savedInstance = savedInstanceState;

		// load layout
		doMainLayout();
	}

	@Override
	public void onSaveInstanceState (Bundle instance) {
		super.onSaveInstanceState(instance);
	}
	
	/**
	 * Get instance bundle
	 * @return the instance
	 */
	public Bundle getInstance() {
		return savedInstance;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		Log.v("drisk-m","mDialogLogin = " + mDialogLogin);
		if(mDialogLogin != null) {
			Log.v("drisk-m","mDialogLogin.isShowing = " + mDialogLogin.isShowing());
		}
		Log.v("drisk-m","mFragmentLogin = " + mFragmentLogin);
		
		// forward the login dialog's result to its fragment
		if(requestCode == FragmentAccountGoogle.RC_SIGN_IN && mDialogLogin != null && mDialogLogin.isShowing() && mFragmentLogin != null) {
			mFragmentLogin.onActivityResult(requestCode,resultCode,data);
		}

		Log.v("drisk-m","OnlineActivity.onActivityResult [" + requestCode + " = " + resultCode + "]");
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Game screens never show the login dialog and never call syncToAccount; they only restore
		// the account from settings.
		final boolean isGame = (this instanceof GameActivity);

		// does it need to login?
		if(SettingsManager.getAccountID() < 100) {
			logout(this);
		}
		
		// With no account outside a game, the login dialog opens, the username label is emptied
		// and the badges are refreshed, which hides all of them when no account is set.
		if(!isGame && SettingsManager.getAccountID() == -1) {		
			showDriskLogin();

			((TextView)findViewById(R.id.username)).setText("");
			doSocialCounts();
		} else {
			// setAccount must run before syncToAccount, because checkServices reads the account
			// ID.
			Account account = new Account(SettingsManager.getAccountID(),SettingsManager.getAccountMode(),SettingsManager.getAccountName(),SettingsManager.getAccountEmail());
			setAccount(account);	

			if(!isGame) {
				syncToAccount();
			}
		}
	}

	private void showDriskLogin() {
		// The dialog and its fragment wiring are built on the first call only; later calls show
		// the same dialog again.
		if(mDialogLogin == null) {
			// build dialog
			ContextThemeWrapper ctw = new ContextThemeWrapper( OnlineActivity.this, R.style.BorderSiege );	
			View layout = View.inflate(ctw, R.layout.account_dialog, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(ctw);
			builder.setView(layout);
			mDialogLogin = builder.create();

			// later on retrieve views and override listeners
			mFragmentLogin = (FragmentAccountDialog) getSupportFragmentManager().findFragmentById(R.id.account_content);
			mFragmentLogin.configureDialog(mDialogLogin);
			FragmentTabHost tabHost = (FragmentTabHost) layout;
			mFragmentLogin.initTabHost(tabHost);

			mDialogLogin.show(); // must be shown before end

			// Done after show because an AlertDialog creates its buttons when it is first shown.
			mFragmentLogin.overrideListeners(mDialogLogin);
		} else {
			mDialogLogin.show();
		}
		
		(mDialogLogin.getWindow()).clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Dismissing here keeps the dialogs from outliving the destroyed window.
		if(loadingDialog != null) {
			loadingDialog.dismiss();
		}
		
		if(mDialogLogin != null) {
			mDialogLogin.dismiss();
		}
	}
	
	/**
	 * FLAG_NO_CREATE makes getBroadcast return null instead of creating an intent, so nothing is
	 * cancelled when no alarm is registered.
	 */
	public static void killAlarm(Context context) {		
		// check active & kill if needed
		Intent intent = new Intent(context, TurnNotificationReceiver.class);

		PendingIntent sender = PendingIntent.getBroadcast(context, ALARM_CODE, intent, PendingIntent.FLAG_NO_CREATE);
		AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

		if(sender != null) {
			am.cancel(sender);
		}
	}
	
	/**
	 * Polling runs only when push has no registration ID or is turned off. The FLAG_NO_CREATE
	 * lookup tells whether an alarm exists, and the alarm is rebuilt only when none exists or the
	 * configured frequency differs from the one recorded when it was last set. The activity's
	 * account must be set, since its ID goes into the intent.
	 */
	public static void checkServices(OnlineActivity activity) {		
		Log.v("drisk-s", "check alarm -> " + SettingsManager.notifyFrequency() + " : " +
		SettingsManager.notifyFrequencyRunning());
		Log.v("drisk-s", "push avail = " + !SettingsManager.getPlayServiceReg().equals("") + " , enabled = " + SettingsManager.notifyPush());

		Intent intent = new Intent(activity,TurnNotificationReceiver.class);
		intent.putExtra("drisk_id", activity.getAccount().getID());
		
		AlarmManager am = (AlarmManager)activity.getSystemService(Context.ALARM_SERVICE);
		PendingIntent sender = PendingIntent.getBroadcast(activity, ALARM_CODE, intent, PendingIntent.FLAG_NO_CREATE);

		if(SettingsManager.getPlayServiceReg().equals("") || !SettingsManager.notifyPush()) {
			if(SettingsManager.notifyFrequency() != SettingsManager.notifyFrequencyRunning() || sender == null) {
				if(sender != null) {
					am.cancel(sender);
				}
				
				// FLAG_CANCEL_CURRENT replaces any earlier intent so the receiver gets the current
				// drisk_id extra.
				sender = PendingIntent.getBroadcast(activity, ALARM_CODE, intent, PendingIntent.FLAG_CANCEL_CURRENT);
				createNotificationAlarm(sender,am);
			}
		} else {
			// push notifications replace the polling alarm; without its intent, polling is set again when push ends
			if(sender != null) {
				am.cancel(sender);
				sender.cancel();
			}
		}
	}
	
	/**
	 * For a frequency of 30 the first broadcast fires 30 minutes from now, then repeats every
	 * notifyFrequencyInMS milliseconds and wakes the device (RTC_WAKEUP).
	 */
	private static void createNotificationAlarm(PendingIntent sender, AlarmManager am) {
		// set alarm for X minutes
		if(SettingsManager.notifyFrequency() != 0) {
			Calendar cal = Calendar.getInstance();
			cal.add(Calendar.MINUTE, SettingsManager.notifyFrequency());

			Log.v("drisk-s","setRepeating alarm @ " + SettingsManager.notifyFrequency());
			am.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), SettingsManager.notifyFrequencyInMS(), sender);
		} 
		
		// Recorded even when the frequency is 0 and no alarm was set; checkServices compares this
		// value with the setting to decide whether to rebuild.
		SettingsManager.putNotifyFrequencyRunning(SettingsManager.notifyFrequency());
	}

	public Handler getHandler() {
		return handler;
	}
	
	public void launchFriends(View v) {
		// Does nothing when already on the friends screen, so repeated taps don't stack copies.
		if(!(this instanceof FriendsActivity)) {
			Intent goFriends = new Intent(this,FriendsActivity.class);
			startActivity(goFriends);
		}
	}

	public abstract void doMainLayout();
	public abstract void loginComplete();
	
	/**
	 * Wraps driskLoginFail(null) so the failure alert can be posted as a Runnable, for example
	 * through getHandler.
	 */
	private Runnable driskLoginFailRunnable = new Runnable() {
		public void run() {
			driskLoginFail(null);
		}
	};
	
	public Runnable getDriskLoginFailRunnable() {
		return driskLoginFailRunnable;		
	}
	
	public void driskLoginFail(Exception e) {
		// The exception is not inspected; every failure shows the same server error alert.
		Log.v("drisk-m","drisk login fail");
		OnlineActivity.showDriskAlert(this, R.string.multi_server_error,null);
	}
	
	public static boolean hasMapLabel(Context context, String label) {
		// True when the label appears in map_names; linearSearch returns -1 for a miss.
		String[] list = context.getResources().getStringArray(R.array.map_names);
		return (MultiUtil.linearSearch(list, label) != -1);
	}
	
	public static boolean hasMapFile(Context context, String filename) {
		String[] list = context.getResources().getStringArray(R.array.map_files);
		return (MultiUtil.linearSearch(list, filename) != -1);
	}
	
	public void doSocialCounts() {
		// Counts come from the local database; with no account all three stay 0 and doCount hides
		// every badge.
		int countInvites = 0;
		int countMessages = 0;
		int countFriends = 0;

		if(getAccount() != null) {
			countInvites = DatabaseAdapter.getInstance().getCountInvites(GameState.GAME_INVITE_UNREAD);
			countMessages = DatabaseAdapter.getInstance().getCountMessage(DatabaseHelper.MESSAGE_UNREAD);
			countFriends = DatabaseAdapter.getInstance().getCountFriendInvites(getAccount().getID());
		}
		
		doCount(countInvites,R.id.newInviteCount,R.id.newInviteImage);
		doCount(countMessages,R.id.newMessageCount,R.id.newMessageImage);
		doCount(countFriends,R.id.newFriendCount,R.id.newFriendImage);
	}
	
	private void doCount(int num, int labelId, int imageId) {
		// A count of 3 shows the label "3" with its icon; 0 or a negative count hides both and
		// leaves the old text. Both views must exist in the current layout.
		Log.v("drisk-f","update count " + num);
		
		TextView label = ((TextView)findViewById(labelId));
		ImageView image = ((ImageView)findViewById(imageId));
		
		if(num >= 1) {
			label.setText(Integer.toString(num));	
		}
		
		label.setVisibility((num < 1) ? View.GONE : View.VISIBLE);
		image.setVisibility((num < 1) ? View.GONE : View.VISIBLE);
		
		label.invalidate();
		image.invalidate();
	}
	
	/**
	 * Clear dialog
	 */
	public void clearDialog() {	
		clearDialog(false);
	}
	
	protected void clearDialog(boolean button) {	
		// With button true, the apply button is also re-enabled if the layout has one, so the
		// screen can submit again after a request finishes.
		if(loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
		
		View apply = findViewById(R.id.applyButton);
		
		if(button && apply != null) {
			apply.setEnabled(true);
		}
	}
	
	protected boolean isLoading() {
		// False when no loading dialog was ever created.
		return (loadingDialog == null) ? false : loadingDialog.isShowing();
	}
	
	// Error messages
	
	protected static void alertNoGame(Context context, DialogInterface.OnClickListener listener) {
		showDriskAlert(context, R.string.multi_no_game,listener);
	}
	
	protected static void alertDeleted(Context context, android.content.DialogInterface.OnClickListener listener) {
		showDriskAlert(context, R.string.multi_deleted, listener);
	}
	
	protected static void alertDeletedList(Context context, android.content.DialogInterface.OnClickListener listener, int count) {
		// A count of 1 selects the singular string and any other count, 0 included, the plural;
		// the count is then substituted into it with String.format.
		String msg = context.getResources().getString((count == 1) ? R.string.multi_deleted_list_single : R.string.multi_deleted_list_plural);

		msg = String.format(msg, count);
		
		showDriskAlert(context, msg, listener);
	}
	
	protected static void alertInvitesSent(Context context, android.content.DialogInterface.OnClickListener listener, int count) {
		// Same singular/plural choice as alertDeletedList.
		String msg = context.getResources().getString((count == 1) ? R.string.multi_invited_list_single : R.string.multi_invited_list_plural);

		msg = String.format(msg, count);
		
		showDriskAlert(context, msg, listener);
	}
	
	protected static void alertSlotFull(Context context, android.content.DialogInterface.OnClickListener listener) {		
		showDriskAlert(context, R.string.multi_slot_full, listener);
	}
	
	protected static void alertGameStarted(Context context, android.content.DialogInterface.OnClickListener listener) {		
		showDriskAlert(context, R.string.multi_game_started, listener);
	}
	
	protected static void alertGameGone(Context context, android.content.DialogInterface.OnClickListener listener) {		
		// Shows the same text as alertNoGame.
		showDriskAlert(context, R.string.multi_no_game, listener);
	}
	
	public static void alertServerError(Context context, android.content.DialogInterface.OnClickListener listener) {		
		OnlineActivity.showDriskAlert(context, R.string.multi_server_error,listener);
	}
	
	protected static void alertMapError(Context context, android.content.DialogInterface.OnClickListener listener) {		
		showDriskAlert(context, R.string.error_map, listener);
	}
	
	protected static void alertMapUpdate(Context context, android.content.DialogInterface.OnClickListener listener) {		
		showDriskAlert(context, R.string.multi_map_update, listener);
	}
	
	protected static void alertStorageError(Context context, android.content.DialogInterface.OnClickListener listener) {		
		showDriskAlert(context, R.string.error_storage, listener);
	}
	
	protected static void alertConnectionError(Context context, android.content.DialogInterface.OnClickListener listener) {		
		// Shares the server error text with alertServerError and driskLoginFail.
		showDriskAlert(context, R.string.multi_server_error,listener);
	}
	
	public static void alertNoUser(Context context, android.content.DialogInterface.OnClickListener listener) {		
		showDriskAlert(context, R.string.multi_no_user, listener);
	}
	
	protected static void alertNotPlaying(Context context, android.content.DialogInterface.OnClickListener listener) {		
		showDriskAlert(context, R.string.multi_not_playing, listener);
	}

	protected static void alertNotTurn(Context context, android.content.DialogInterface.OnClickListener listener) {		
		showDriskAlert(context, R.string.multi_not_turn, listener);
	}

	protected static void alertYourTurn(Context context, android.content.DialogInterface.OnClickListener listener) {		
		showDriskAlert(context, R.string.multi_your_turn, listener);
	}

	protected static void alertWithdrawn(Context context, android.content.DialogInterface.OnClickListener listener) {		
		showDriskAlert(context, R.string.multi_withdrawn, listener);
	}

	protected static void alertNextGone(Context context, android.content.DialogInterface.OnClickListener listener, String name) {		
		// The player's name is formatted into the withdrawn-player string.
		String msg = context.getResources().getString(R.string.multi_player_withdrawn);
		showDriskAlert(context, String.format(msg, name), listener);
	}
	
	protected static void alertBadPassword(Context context, android.content.DialogInterface.OnClickListener listener, boolean cancel) {		
		// cancel decides whether back or an outside tap can close the alert; false leaves OK as
		// the only way out.
		showDriskAlert(context, R.string.multi_bad_password, listener).setCancelable(cancel);
	}
	
	public static void alertBadLogin(Context context, android.content.DialogInterface.OnClickListener listener) {		
		showDriskAlert(context, R.string.multi_bad_login, listener);
	}
	
	protected static void alertNeedPlayerSlot(Context context) {		
		showDriskAlert(context, R.string.multi_need_player_slot, null);
	}
	
	public static void alertBan(final Activity activity) {		
		// On OK the activity finishes and MainActivity starts with CLEAR_TOP, removing activities
		// above an existing MainActivity.
		OnlineActivity.showDriskAlert(activity, R.string.multi_banned, new DialogInterface.OnClickListener() {
		      public void onClick(DialogInterface dialog, int which) {
		   		// clear top
		   		Intent nextIntent =  new Intent(activity, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				activity.finish();
				activity.startActivity(nextIntent);
				
		      }
		   });
	}
	
	/**
	 * Show dialog with icon and progress bar
	 */
	public void dialogDrisk(int message) {
		// The dialog is modal and cannot be cancelled, so callers close it with clearDialog.
		showDialog(R.string.app_name,message,R.drawable.dialog_icon_drisk);
	}

	/**
	 * Shows the update prompt for TYPE_UPDATE, or the ban alert then logout for TYPE_BAN; any
	 * other type does nothing.
	 */
	public static class OverrideRunnable implements Runnable {
		public static final int TYPE_BAN = 1;
		public static final int TYPE_UPDATE = 0;

		/**
		 * Static, so every instance acts on the last values set; type defaults to 0, which is
		 * TYPE_UPDATE.
		 */
		private static int type;
		private static Activity activity;
		
		public static void setType(int t) {
			type = t;
		}
		
		public static void setActivity(Activity a) {
			activity = a;
		}
		
		public void run() {
			if(type == TYPE_UPDATE) {
				OnlineActivity.promptUpdate(activity);
			} else if(type == TYPE_BAN) {
				OnlineActivity.alertBan(activity);
				// Runs right away while the ban alert is still on screen, so local data is cleared
				// whether or not the user taps OK.
				OnlineActivity.logout(activity);
			}
		}
	};
	
	/**
	 * Show driskAlert with retry and cancel buttons
	 * 
	 * @param context application context
	 * @param message message number
	 * @param retryButton retry button listener
	 * @param cancelButton cancel button listener
	 */
	public static AlertDialog.Builder showDriskRetry(Context context, int message, DialogInterface.OnClickListener retryButton, DialogInterface.OnClickListener cancelButton) {
		// Uses the default retry and cancel labels.
		return showRetry(context,R.string.app_name,message,R.drawable.dialog_icon_drisk,retryButton,cancelButton);
	}
	
	public static AlertDialog.Builder showDriskRetry(Context context, int message, int retry, int cancel, DialogInterface.OnClickListener retryButton, DialogInterface.OnClickListener cancelButton) {
		// Same dialog with caller-chosen labels for both buttons.
		return showRetry(context,R.string.app_name,message,R.drawable.dialog_icon_drisk,retry,cancel,retryButton,cancelButton);
	}
	
	/**
	 * Show dialog with OK and Cancel buttons
	 * 
	 * @param context application context
	 * @param ok ok button listener
	 */
	protected static void confirmGPU(Context context, DialogInterface.OnClickListener ok) {
		showDriskConfirm(context,R.string.gpu_rendering,ok);
	}
	
	public static void confirmDelete(Context context, DialogInterface.OnClickListener ok) {
		showDriskConfirm(context,R.string.multi_confirm_delete,ok);
	}
	
	public static void confirmCreate(Context context, DialogInterface.OnClickListener ok) {
		showDriskConfirm(context,R.string.multi_confirm_create,ok);
	}
	
	public static void confirmRefresh(Context context, DialogInterface.OnClickListener ok) {
		showDriskConfirm(context,R.string.multi_confirm_refresh,ok);
	}
	
	/**
	 * Show dialog
	 */
	private void showDialog(int title, int message, int icon) {
		// Dismisses a visible loading dialog first so only one is on screen.
		if(loadingDialog != null) {
			clearDialog();
		}

		loadingDialog = new ProgressDialog(this);
		loadingDialog.setTitle(title);
		loadingDialog.setMessage(getResources().getText(message));
		loadingDialog.setIcon(icon);
		loadingDialog.setCancelable(false);
		loadingDialog.setIndeterminate(true);
		loadingDialog.show();
	}
	
	/**
	 * Show alert dialog
	 */ 
	public static AlertDialog showDriskAlert(Context context, int message, DialogInterface.OnClickListener button) {
		// Resolves the string resource, then delegates to the String overload.
		return showDriskAlert(context,context.getResources().getString(message),button);
	}
	
	/**
	 * Show alert dialog
	 */ 
	public static AlertDialog showDriskAlert(Context context, String message, DialogInterface.OnClickListener button) {
		return showAlert(context,message,button,R.string.app_name,R.drawable.dialog_icon_drisk);
	}
	
	/**
	 * Show alert dialog
	 */ 
	private static AlertDialog showAlert(Context context, String message, DialogInterface.OnClickListener button, int title, int icon) {
		// Each alert has one OK button; a null listener just closes it. The shown dialog is
		// returned so callers can adjust it, as alertBadPassword does.
		AlertDialog.Builder alert = new AlertDialog.Builder(context);
		alert.setTitle(title);
		alert.setIcon(icon);
		alert.setMessage(message);
		
		alert.setPositiveButton(R.string.dialog_ok, button);
		return alert.show();
	}
	
	public static void showDriskConfirm(Context context, int message, DialogInterface.OnClickListener button) {
		showDriskConfirm(context,context.getResources().getString(message),button);
	}
	
	public static void showDriskConfirm(Context context, String message, DialogInterface.OnClickListener button) {
		// The cancel button has no listener, so button runs only when OK is pressed.
		AlertDialog.Builder alert = new AlertDialog.Builder(context);
		alert.setTitle(R.string.app_name);
		alert.setIcon(R.drawable.dialog_icon_drisk);
		alert.setMessage(message);
		alert.setPositiveButton(R.string.dialog_ok, button);
		alert.setNegativeButton(R.string.dialog_cancel, null);
		alert.show();
	}
	
	private static AlertDialog.Builder showRetry(Context context, int title, int message, int icon, DialogInterface.OnClickListener retry, DialogInterface.OnClickListener cancel) {
		return showRetry(context,title,message,icon,R.string.dialog_retry, R.string.dialog_cancel,retry,cancel);
	}
	
	private static AlertDialog.Builder showRetry(Context context, int title, int message, int icon, int retry, int cancel, DialogInterface.OnClickListener retryButton, DialogInterface.OnClickListener cancelButton) {
		// Shows the dialog but returns the builder, not the shown dialog.
		AlertDialog.Builder alert = new AlertDialog.Builder(context);
		alert.setTitle(title);
		alert.setIcon(icon);
		alert.setMessage(message);
		
		alert.setPositiveButton(retry, retryButton);
		alert.setNegativeButton(cancel, cancelButton);
		alert.show();
		
		return alert;
	}
	
	public static void promptPassword(Context context, DialogInterface.OnClickListener ok, DialogInterface.OnClickListener cancel) {
		promptInput = new EditText(context);
		InputFilter[] FilterArray = new InputFilter[1];
		// Passwords are limited to 10 characters.
		FilterArray[0] = new InputFilter.LengthFilter(10);
		promptInput.setFilters(FilterArray);	
		prompt(context,R.string.dialog_prompt_password, R.string.dialog_ok,promptInput, ok, cancel);
	}
	
	public static String getPasswordInput() {
		return promptInput.getText().toString();
	}
	
	public static void promptUser(Context context, DialogInterface.OnClickListener ok, DialogInterface.OnClickListener cancel) {
		promptInput = new EditText(context);
		InputFilter[] FilterArray = new InputFilter[1];
		// Usernames are limited to 255 characters.
		FilterArray[0] = new InputFilter.LengthFilter(255);
		promptInput.setFilters(FilterArray);	
		prompt(context,R.string.dialog_prompt_user, R.string.dialog_ok,promptInput, ok, cancel);
	}
	
	public static String getUserInput() {
		return promptInput.getText().toString();
	}
	
	public static AlertDialog prompt(Context context, int message, int button, EditText input, DialogInterface.OnClickListener ok, DialogInterface.OnClickListener cancel) {
		AlertDialog.Builder alert = new AlertDialog.Builder(context);
		alert.setTitle(R.string.app_name);
		alert.setIcon(R.drawable.dialog_icon_drisk);
		alert.setMessage(message);
		alert.setView(input);

		alert.setPositiveButton(button, ok);
		alert.setNegativeButton(R.string.dialog_cancel, cancel);
		// Not cancelable, so the dialog closes only through one of its two buttons.
		alert.setCancelable(false);
		
		return alert.show();
	}
	
	public static Intent getUpdateIntent(int dist, Resources resources) {
		// Opens the market_uri address with a view action.
		return new Intent( Intent.ACTION_VIEW, Uri.parse(resources.getString(R.string.market_uri)) );
	}
	
	/**
	 * Prompt the user to exit the application for an upgrade dialog
	 * @param activity the activity calling this method
	 */
	public static void promptUpdate(final Activity activity) {
		promptUpdate(activity, R.drawable.dialog_icon_market);
	}
	
	/**
	 * Prompt the user to exit the application for an upgrade dialog
	 * @param activity the activity calling this method
	 * @param icon dialog icon
	 */
	public static void promptUpdate(final Activity activity, int icon) {
		// The store intent is built up front so the Buy or Update button can start it.
		final Intent intent = getUpdateIntent(0, activity.getResources());

		// Build alert
		AlertDialog.Builder alert = new AlertDialog.Builder(activity);
		alert.setTitle(R.string.app_name);
		alert.setIcon(icon);
		// Free builds are told the feature needs the full version and offered Buy; other builds
		// are offered Update.
		alert.setMessage((Drisk.isFreeVersion()) ? R.string.dialog_only_full : R.string.dialog_update_available);
		// Not cancelable, so the user must pick one of the two buttons.
		alert.setCancelable(false);

		alert.setPositiveButton((Drisk.isFreeVersion()) ? R.string.dialog_buy : R.string.dialog_update, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				activity.startActivity(intent);
			}
		});

		alert.setNegativeButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// OK closes the activity only in the full version; free users stay on the current
				// screen.
				if(!Drisk.isFreeVersion()) {
					activity.finish();
				}
			}
		});

		alert.show();
	}
	
	public void setAccount(Account account) {
		// Persisted through SettingsManager so the next onResume can rebuild the account; the
		// username view is optional in the layout.
		this.multiAccount = account;
		SettingsManager.putAccount(account);
		
		View name = findViewById(R.id.username);
		
		if(name != null) {
			((TextView)name).setText(multiAccount.getUsername());
		}
	}
	
	public void syncToAccount() {
		// Call only after setAccount, because checkServices and the toast read the account. The
		// toast and dismissal happen only when the login dialog is open, so a plain resume syncs
		// silently before loginComplete.
		checkServices(this);
		doSocialCounts();
		
		if(mDialogLogin != null && mDialogLogin.isShowing()) {
			Toast.makeText(this, multiAccount.getUsername() + " (" + multiAccount.getEmail() + ")", Toast.LENGTH_SHORT).show();
			mDialogLogin.dismiss();
		}
		
		loginComplete();
	}
	
	public Account getAccount() {
		return multiAccount;
	}

	public static Runnable getOverrideRunnable(Activity activity, int type) {
		// Configures the shared static runnable and returns it; a second call before it runs
		// replaces the activity and type the first caller set.
		OverrideRunnable.setActivity(activity);
		OverrideRunnable.setType(type);
		
		return overrideRunnable;
	}
	
	public static void logout(Activity activity) {
		// clear notification
		TurnNotificationReceiver.clearNotification(activity);
		
		AlarmManager alarmManager = (AlarmManager)activity.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(activity, TurnNotificationReceiver.class);
		PendingIntent pendingAlarmIntent = PendingIntent.getBroadcast(activity, ALARM_CODE, intent, PendingIntent.FLAG_NO_CREATE);
		
		if(pendingAlarmIntent != null) {
			alarmManager.cancel(pendingAlarmIntent);
		}
		
		DatabaseAdapter.getInstance().clearAll();
		SettingsManager.clearAccount();
	}
}

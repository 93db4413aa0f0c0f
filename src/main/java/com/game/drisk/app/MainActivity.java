/*
 * Runs the app's main menu: it builds the main layout, opens the other screens, and handles the
 * license and announcement state shared through SettingsManager. The main layout runs doUpdated,
 * which shows a what's-new dialog and edits stored settings when the stored version code differs
 * from the resource version. When no update is found, runGPUCheck runs at once; otherwise it waits
 * until that dialog is confirmed. An announcement fetch runs on a background thread at most once a
 * day, and populateAnnouncement fills the banner. License status moves between checking, valid and
 * invalid, and licenseUI swaps the whole content view to match.
 */
package com.game.drisk.app;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.vending.licensing.AESObfuscator;
import com.android.vending.licensing.LicenseChecker;
import com.android.vending.licensing.ServerManagedPolicy;
import com.game.drisk.Game;
import com.game.drisk.R;
import com.game.drisk.SettingsManager;
import com.game.drisk.license.DriskLicenseCallback;
import com.google.android.gms.plus.PlusOneButton;

import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Date;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class MainActivity extends DipActivity {


	// version after which the animation preference is turned off
	private static final int ANIMATIONS_SET_OFF_VERSION = 36;
	// versions on which the settings are cleared
	private static final int[] CLEAR_SETTINGS_ON_VERSION = {};

	/**
	 * Request code handed to the +1 button each time it is initialized, in onResume and licenseUI.
	 */
	private static final int PLUS_ONE_REQUEST_CODE = 935;
	/**
	 * Stored versions at or below this one have their multiplayer filter cleared by doUpdated.
	 */
	private static final int RESET_FILTER_VERSION = 38;

	// Views.
	private PlusOneButton mPlusOneButton;

	// Announcement
	private Announcement mAnnouncement;

	// License objects
	private static final int LICENSE_CHECKING = 0;
	/**
	 * The three license states are distinct ints, and licenseUI picks a layout from them; any
	 * other value leaves the screen unchanged.
	 */
	private static final int LICENSE_VALID = 1;
	private static final int LICENSE_INVALID = 2;
	private LicenseChecker licenseChecker;
	/**
	 * Starts at LICENSE_CHECKING (0) by default, and setLicenseStatus also saves whether it is
	 * LICENSE_VALID.
	 */
	private int licenseStatus;

	// License UI helpers
	private final Handler handler = new Handler();
	/**
	 * Lets licenseUI be posted to the handler, so the license screen is redrawn on the thread that
	 * built this activity.
	 */
	private final Runnable licenseRunnable = new Runnable(){
		public void run(){
			licenseUI();
		}
	};
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		doMainLayout();
	}

	@Override
	public void onResume() {
		super.onResume();

		// The button can be null before any layout holding it is set, or while a license screen is
		// showing.
		if(mPlusOneButton != null)
			mPlusOneButton.initialize(getString(R.string.plus_one_url), PLUS_ONE_REQUEST_CODE);
	}

	/**
	 * Retry a user after a license has failed the first time
	 */
	public void launchRetry(View v){
		Log.v("drisk","license retry");
		// The license status is set (LICENSE_CHECKING unless already licensed) before the screen
		// is redrawn to match it.
		doLicensing();
		licenseUI();
	}

	public void launchAnnouncement(View v) {
		Log.v("drisk", "launchAnnouncement");
		// Acts only on an announcement newer than the last one marked shown; opening the link does
		// not mark it shown, so the banner stays until it is dismissed.
		if(mAnnouncement != null && SettingsManager.announcementShown() < mAnnouncement.getID()) {
			if(!mAnnouncement.getUrl().equals("")) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(mAnnouncement.getUrl()));
				startActivity(i);
			}
			else {
				cancelAnnouncement(v);
			}
		}
	}
	public void cancelAnnouncement(View v) {
		Log.v("drisk", "cancelAnnouncement");
		if(mAnnouncement != null && SettingsManager.announcementShown() < mAnnouncement.getID()) {
			// The id is recorded before the fade, so repeat taps during the animation fail the
			// check above and do nothing.
			SettingsManager.putAnnouncementShown(mAnnouncement.getID());
			Animation animation = AnimationUtils.loadAnimation(this, R.anim.fade_out);
			animation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationEnd(Animation arg0) {
					// Hiding only at the end of the fade lets the animation play on a visible
					// view, then removes the banner from the layout.
					findViewById(R.id.announcement).setVisibility(View.GONE);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationStart(Animation animation) {
				}
			});
			findViewById(R.id.announcement).startAnimation(animation);
		}
	}


	@Override
	protected void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);

		outState.putInt("licenseStatus", licenseStatus);
	}

	@Override
	protected void onDestroy(){
		super.onDestroy();
		if(licenseChecker != null)
			licenseChecker.onDestroy();
	}


	public void launchLocal(View v){
		Intent local = new Intent(this, LocalActivity.class);
		startActivity(local);
	}

	public void launchOnline(View v){
		if(Drisk.isFreeVersion())
			OnlineActivity.promptUpdate(this);
		else {
			Intent online = new Intent(this, MainOnlineActivity.class);
			startActivity(online);
		}
	}

	public void launchHelp(View v){
		Intent help = new Intent(this, HelpActivity.class);
		startActivity(help);
	}

	public void launchTutorial(View v){
		Intent tutorial = new Intent(this, GameActivity.class);
		tutorial.putExtra(GameActivity.MAP_FILE, "earth");
		// A six-slot player map of all zeros is passed for the tutorial game.
		tutorial.putExtra(GameActivity.PLAYER_MAP, new int[6]);
		tutorial.putExtra(GameActivity.TUTORIAL, true);
		startActivity(tutorial);
	}

	public void launchFacebook(View v){
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse("http://www.facebook.com/examplestudio"));
		startActivity(i);
	}

	public void launchLocalization(View v){
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse("http://www.getlocalization.com/drisk/"));
		startActivity(i);
	}

	public void launchMore(View v) {
		Intent i = new Intent(Intent.ACTION_VIEW);
		// store selection: 0 market, 1 amazon, 2 and 3 show nothing
		switch (Game.DISTRIBUTE) {
			case Game.DISTRIBUTE_GOOGLE: {
				i.setData(Uri.parse(getResources().getString(R.string.market_uri_more)));
			}
			break;
			case Game.DISTRIBUTE_AMAZON: {
				i.setData(Uri.parse(getResources().getString(R.string.amazon_uri_more)));
			}
			break;
			case Game.DISTRIBUTE_MOBIROO:
			case Game.DISTRIBUTE_SPRINT: {
				// These builds leave without starting any activity.
				return;
			}
			default:
				break;
		}
		startActivity(i);
	}

	/**
	 * Check if there has been any kind of update to the application
	 * and if present: remove or update the preferences that might have changed
	 *
	 * @return true if there was an update
	 */
	private boolean doUpdated(){
		int versionCode;
		boolean updated;

		updated = false;

		// Example: a stored code of 36 against a resource code of 40 turns animations off (the
		// stored code equals 36) and clears the filter (36 <= 38). With the list empty, the loop
		// below clears nothing.
		versionCode = Integer.parseInt(getResources().getString(R.string.recent_version));
		if(versionCode != SettingsManager.versionCode()){
			updated = true;

			if(SettingsManager.versionCode() == ANIMATIONS_SET_OFF_VERSION){
				SettingsManager.putShowAnimations(false);
			}

			if(SettingsManager.versionCode() <= RESET_FILTER_VERSION){
				SettingsManager.clearMultiFilter();
			}


			// Clears all settings when the update crosses a listed version, meaning the old code
			// is below it and the new code is at or above it.
			for(int i = 0; i < CLEAR_SETTINGS_ON_VERSION.length; i++){
				if(SettingsManager.versionCode() < CLEAR_SETTINGS_ON_VERSION[i]
						&& versionCode >= CLEAR_SETTINGS_ON_VERSION[i]){
					SettingsManager.clear();
				}
			}

			AlertDialog.Builder builder;
			AlertDialog alert;
			TextView updatedPoints;
			ScrollView scrollView;

			builder = new AlertDialog.Builder(this);
			builder.setIcon(R.drawable.dialog_icon_drisk);
			builder.setTitle(R.string.recent_title);
			scrollView = new ScrollView(this);
			updatedPoints = new TextView(this);
			int padding = dip(16);
			updatedPoints.setPadding(padding, padding, padding, padding);
			updatedPoints.setText(R.string.recent_details);
			updatedPoints.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
			scrollView.addView(updatedPoints);
			builder.setView(scrollView);
			builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
					// After an update, the GPU check is chained to the dialog's OK button, so the
					// two dialogs never appear together.
					runGPUCheck();
				}
			});

			alert = builder.create();
			alert.show();


			// The new code is stored right away, so the dialog and migrations run only once per
			// version change.
			SettingsManager.putVersionCode(versionCode);
		}

		return updated;
	}

	/**
	 * Tests GPU issue on the first load of the app
	 * If issue found, prompt the user with a dialog to let them disable GPU render.
	 */
	private void runGPUCheck(){
		if(!SettingsManager.GPUChecked()){
			Handler handler;
			handler = new Handler();
			// The flag is set before the delayed check runs, so the check is attempted at most
			// once, even if the activity goes away within the 500 ms.
			handler.postDelayed(gpuChecker, 500);
			SettingsManager.putGPUChecked(true);
		}
	}

	private final Runnable gpuChecker = new Runnable(){
		public void run(){
			gpuCheck();
		}

		@SuppressLint("NewApi")
		private boolean gpuCheck(){
			boolean on = false;

			try{
				// test for hardware rendering settings
				View.class.getMethod("isHardwareAccelerated");

				if(findViewById(R.id.mainFrame).isHardwareAccelerated()){
					Log.v("drisk","GPU rendering enabled");
					OnlineActivity.confirmGPU(MainActivity.this, new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which){
							Intent intent;
							intent = new Intent(Settings.ACTION_SETTINGS);
							intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
							startActivity(intent);
						}
					});
					on = true;
				}else{
					Log.v("drisk","GPU rendering disabled");
				}
			}catch(NoSuchMethodException e){
				Log.v("drisk","no GPU setting");
			}
			// The result is not used by run.
			return on;
		}
	};

	private void licenseUI(){
		if(licenseStatus == LICENSE_CHECKING){
			setContentView(R.layout.license_checking);
		} else if(licenseStatus == LICENSE_VALID){
			// Rebuilding the main layout also reruns the update, GPU and announcement checks
			// before the +1 button is set up.
			doMainLayout();
			mPlusOneButton.initialize(getString(R.string.plus_one_url), PLUS_ONE_REQUEST_CODE);
		} else if(licenseStatus == LICENSE_INVALID){
			setContentView(R.layout.license_denied);
		}
	}

	private void doMainLayout(){
		setContentView(R.layout.main);

		mPlusOneButton = (PlusOneButton) findViewById(R.id.plus_one_button);

		ImageView logo;
		logo = (ImageView) findViewById(R.id.electrowolff_logo);
		logo.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				checkForAnnouncement(true);
				return true;
			}
		});

		// check if updated or run GPU check
		if(!doUpdated())
			runGPUCheck();
		checkForAnnouncement(false);
	}
	private void checkForAnnouncement(boolean force) {
		// check for announcements
		// once every 24 hours
		if(((System.currentTimeMillis() - SettingsManager.announcementChecked()) / 1000 / 60 / 60) >= 24 || force){
			// The time is stored before the fetch, so a failed fetch is not retried until another
			// 24 hours pass, unless a long press forces it.
			SettingsManager.putAnnouncementChecked(System.currentTimeMillis());

			Thread thread = new Thread(new Runnable() {
				public void run() {
					try {
						// Network work stays on this new thread; any exception is only printed.
						URL url = new URL(getResources().getString(R.string.announcement_url));
						HttpURLConnection connection = (HttpURLConnection) url.openConnection();

						Announcement announcement = new Announcement();
						announcement.setUpdated(connection.getLastModified());
						announcement.setActivity(MainActivity.this);
						announcement.read(connection.getInputStream());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			thread.start();
		}
	}
	public void populateAnnouncement(Announcement announcement) {
		Log.v("drisk", "check announce [shown: " + SettingsManager.announcementShown() + " vs loaded: " + announcement.getID() + "]");
		if(announcement.getID() > SettingsManager.announcementShown()) {
			LinearLayout layout;
			DateFormat dateTime;
			TextView textView;

			mAnnouncement = announcement;
			// The banner shows if the announcement targets both editions, or if its free flag
			// matches this build. Otherwise it is marked shown at once so it is skipped next time.
			if(mAnnouncement.isTypeBoth() || mAnnouncement.isTypeFree() == Drisk.isFreeVersion()) {
				layout = (LinearLayout) findViewById(R.id.announcement);
				dateTime = SimpleDateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.getDefault());

				textView = (TextView) layout.findViewById(R.id.announce_title);
				textView.setText(announcement.getTitle());
				textView = (TextView) layout.findViewById(R.id.announce_detail1);
				textView.setText(announcement.getDetail1());
				textView = (TextView) layout.findViewById(R.id.announce_detail2);
				textView.setText(announcement.getDetail2());
				textView = (TextView) layout.findViewById(R.id.announce_date);
				// The date shown is the server's Last-Modified time, set in the fetch.
				textView.setText(dateTime.format(new Date(announcement.getUpdated())));

				layout.setVisibility(View.VISIBLE);
			} else {
				SettingsManager.putAnnouncementShown(mAnnouncement.getID());
			}
		}
		else {
			Log.v("drisk", "already shown");
		}
	}

	private void licenseCheckerInit() {
		AESObfuscator aes;
		ServerManagedPolicy policy;

		// The policy's stored data is keyed to the salt, this package name and a device id, so
		// cached license data from another app or device cannot be read back.
		aes = new AESObfuscator(DriskLicenseCallback.getSALT(), getPackageName(), DriskLicenseCallback.getDevice(getContentResolver()));
		policy = new ServerManagedPolicy(this, aes);
		licenseChecker = new LicenseChecker(this, policy, DriskLicenseCallback.getKey());
	}
	private void doLicensing() {
		if(SettingsManager.licensed()){
			licenseStatus = LICENSE_VALID;
		} else{
			licenseStatus = LICENSE_CHECKING;
			// The callback gets this activity and can report back through setLicenseStatus, the
			// handler and the license runnable.
			licenseChecker.checkAccess(new DriskLicenseCallback(this));	
		}
	}


	public void setLicenseStatus(int licenseStatus){
		this.licenseStatus = licenseStatus;
		// Saving the flag lets later doLicensing calls skip the server check.
		SettingsManager.putLicensed(licenseStatus == LICENSE_VALID);
	}
	public Runnable getLicenseRunnable(){
		return licenseRunnable;
	}
	public Handler getHandler(){
		return handler;
	}
}

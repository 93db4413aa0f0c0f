package com.game.drisk.account;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.TextView;

import com.game.drisk.R;
import com.game.drisk.SettingsManager;
import com.game.drisk.app.OnlineActivity;
import com.game.drisk.multi.ConnectionListener;
import com.game.drisk.multi.LoaderAccount;
import com.game.drisk.multi.Protocol;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

/**
 * Base for the login, register and Google fragments. The host must be an OnlineActivity. A
 * subclass that already showed its own message for an error passes -1 to onFail(int).
 */
public abstract class FragmentAccount extends Fragment implements ConnectionListener {
	
	// validation results
	public static final int INPUT_VALID = 0;
	public static final int INPUT_VALIDATE_SHORT = 1;
	public static final int INPUT_VALIDATE_CHARACTERS = 2;
	
	protected Account mAccount;
	private String mMessagingID;
	private int mMessagingType;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * Login dialog triggers okay.
	 */
	public abstract void onOkay();
	
	protected OnlineActivity getOnlineActivity() {
		// Throws ClassCastException if the host is not an OnlineActivity; getActivity() is null
		// once the fragment is detached.
		return (OnlineActivity) getActivity();
	}
	
	/**
	 * Called when the "login running" dialog should be posted.
	 */
	protected void showLoginDialog() {
		getOnlineActivity().dialogDrisk(R.string.login_wait);
	}
	
	/**
	 * The wait dialog is posted on the calling thread. GCM registration and the lookup then run on
	 * a new thread, because both make blocking network calls.
	 */
	protected void doLogin(final int mode, final String userEmail, final String userPassword, final String userName) {
		// post login dialog
		showLoginDialog();
		
		// we need to do some communication, so spawn a background thread
		new Thread(new Runnable() {

			@Override
			public void run() {
				// Must run before loginSend, which copies mMessagingType and mMessagingID into the
				// new Account.
				getGCM();
		        loginSend(mode, userEmail, userPassword, userName);
			}
			
		}).start();
	}
		
	/**
	 * Execute the login via the LoaderAccount to synchronize
	 * with the server user information.
	 */
	private void loginSend(int mode, String userEmail, String userPassword, String userName) {
        // encrypt the password for account sync
        String encryptedPassword = null;
        try {
        	encryptedPassword = Encrypt.encrypt(userPassword);
        } catch (final Exception e) {
        	e.printStackTrace();
        	// This runs on the background thread, so the failure is moved to the UI thread. No
        	// Account is created and no lookup is sent.
        	getOnlineActivity().runOnUiThread(new Runnable() {
        		public void run() {
        			onFail(e);
        		}
        	});
        	return;
        }
        
        // generate the account for lookup
        mAccount = new Account(mode, userEmail, encryptedPassword, userName, mMessagingType, mMessagingID);
        LoaderAccount loader = new LoaderAccount(getOnlineActivity(), mAccount);
        loader.setConnectionListener(this);
        // The result comes back through onSuccess or onFail on this fragment.
        loader.lookup();
	}
	
	// nothing happens here yet
	@Override
	public void setResponse(Object response) {}

	@Override
	public void onSuccess(int result) {
		Log.v("drisk-m", "tab onSuccess");
		getOnlineActivity().clearDialog();
		
		// update the login status in the online activity
		getOnlineActivity().setAccount(mAccount);
		
		// sync the activity to the new account
		getOnlineActivity().syncToAccount();
	}

	@Override
	public void onFail(int error) {
		Log.v("drisk-m", "login onFail " + error);
		
		// clear the dialog and immediately fail for account login
		getOnlineActivity().clearDialog();
		
		// -1 marks an error already shown by a subclass
		if (error != -1
				&& error != Protocol.TYPE_VERSION
				&& error != Protocol.USER_STATUS_BANNED)
		{
			// No alert here for -1, TYPE_VERSION or USER_STATUS_BANNED; this method only clears
			// the dialog for those.
			String errorMsg = getResources().getString(R.string.account_generic_error, error);
			OnlineActivity.showDriskAlert(getOnlineActivity(), errorMsg, null);
		}
	}

	@Override
	public void onFail(Exception e) {
		Log.v("drisk-m", "login onFail " + e.getMessage());
		
		// clear the dialog and immediately fail for account login
		getOnlineActivity().clearDialog();
		// The exception text is only logged; the activity's login-fail runnable decides what the
		// user sees.
		getOnlineActivity().getHandler().post(getOnlineActivity().getDriskLoginFailRunnable());
	}
	
	/**
	 * Get the Google Cloud Messaging ID for this device.
	 */
	private void getGCM() {
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(getActivity());
		// If register throws, the ID stays "" and the type drops to none. The ID is saved to
		// settings only after a successful register.
		mMessagingID = "";
		mMessagingType = Protocol.MESSAGING_ID_TYPE_GCM;
        try {
			mMessagingID = gcm.register("YOUR_GCM_SENDER_ID");
			SettingsManager.putPlayServiceReg(mMessagingID);
		} catch (IOException e) {
			e.printStackTrace();
			mMessagingType = Protocol.MESSAGING_ID_TYPE_NONE;
		}
        Log.v("drisk-m", "GCM id = " + mMessagingID);
	}
	
	/**
	 * Displays the error String message in the TextView
	 * resource.
	 * 
	 * @param viewResource the TextView to show the error in
	 * @param string the error string resource
	 */
	protected void showViewError(int viewResource, int string) {
		// getView() is null before onCreateView and after onDestroyView. viewResource must be a
		// TextView in this fragment's layout.
		TextView view = (TextView) getView().findViewById(viewResource);
		view.setText(string);
		view.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Hide the indicated view resource.
	 */
	protected void clearErrorView(int viewResource) {
		View v = getView().findViewById(viewResource);
		v.setVisibility(View.GONE);
	}
	
	/**
	 * Determine whether the password is valid.
	 */
	public static int isValidPassword(CharSequence passwordInput) {
		// Null or fewer than 4 characters gives SHORT, before the pattern is tried; "abc" is SHORT
		// even if its characters are allowed.
		int status = 0;
		if (passwordInput == null
				|| passwordInput.length() < 4) {
			status = INPUT_VALIDATE_SHORT;
		} else {
			boolean valid = Protocol.ACCOUNT_INPUT_PATTERN.matcher(passwordInput.toString()).matches();
			status = (valid ? INPUT_VALID : INPUT_VALIDATE_CHARACTERS);
		}
		return status;
	}
	
	/**
	 * Determine whether the name is valid.
	 */
	public static int isValidName(CharSequence nameInput) {
		// Same rule as passwords, but the minimum is 3 characters.
		int status = 0;
		if (nameInput == null
				|| nameInput.length() < 3) {
			status = INPUT_VALIDATE_SHORT;
		} else {
			boolean valid = Protocol.ACCOUNT_INPUT_PATTERN.matcher(nameInput.toString()).matches();
			status = (valid ? INPUT_VALID : INPUT_VALIDATE_CHARACTERS);
		}
		return status;
	}
	
	/**
	 * Determines whether the email is valid.
	 */
	public static int isValidEmail(CharSequence emailInput) {
		int status = 0;
		// Null or empty gives SHORT; any other text that fails the email pattern gives CHARACTERS.
		if (TextUtils.isEmpty(emailInput)) {
			status = INPUT_VALIDATE_SHORT;
		} else {
			boolean valid = Patterns.EMAIL_ADDRESS.matcher(emailInput).matches();
			status = (valid ? INPUT_VALID : INPUT_VALIDATE_CHARACTERS);
		}
		return status;
	}
}

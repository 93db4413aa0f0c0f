/*
 * Handles email and password login and the password reset request for server accounts. onOkay
 * checks the email and password fields and, when both pass, starts the shared doLogin of
 * FragmentAccount. The forgot-password link asks for confirmation and then sends a reset request
 * through LoaderProfile. Both requests report to this fragment's onSuccess and onFail, which tell
 * them apart by result code and map known server errors to messages beside the fields.
 */
package com.game.drisk.account;

import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.game.drisk.R;
import com.game.drisk.app.OnlineActivity;
import com.game.drisk.multi.LoaderProfile;
import com.game.drisk.multi.ProfileRequest;
import com.game.drisk.multi.Protocol;

public class FragmentAccountLogin extends FragmentAccount
		implements View.OnClickListener {
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.account_login, parent, false);
		v.findViewById(R.id.login_password_forgot).setOnClickListener(this);
		
		// once it's set in XML we can re-setup password typeface
		EditText passText = (EditText) v.findViewById(R.id.login_password);
		// The typeface is reset to the default and the password transformation applied again, so
		// the field keeps masking characters in the normal font.
		passText.setTypeface(Typeface.DEFAULT);
		passText.setTransformationMethod(new PasswordTransformationMethod());
		
		return v;
	}
	
	/**
	 * Launches an alert dialog to confirm that the user wants
	 * to reset their account password. If they confirm
	 * then a password reset request will be sent.
	 */
	public void launchForgotPassword(View view) {
		Log.v("drisk-m", "launchForgotPassword");

		EditText emailText = (EditText) getView().findViewById(R.id.login_email);
		final String email = emailText.getText().toString();
		
		// Any non-valid status, empty or malformed, gets the same bad-email message; a reset is
		// offered only for an address that passes the pattern.
		if (FragmentAccount.isValidEmail(email) != FragmentAccount.INPUT_VALID) {
			showViewError(R.id.login_email_error, R.string.account_email_bad);
		} else {
			clearErrorView(R.id.login_email_error);
			String message = getResources().getString(R.string.account_password_send_confirm, email);
			// The reset request is sent only when the confirm dialog calls this listener.
			OnlineActivity.showDriskConfirm(getOnlineActivity(), message, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					sendPasswordReset(email);
				}
			});
		}
	}
	
	/**
	 * Load the LoaderProfile with a ProfileRequest to attempt
	 * a remote password reset.
	 */
	private void sendPasswordReset(String email) {
		getOnlineActivity().dialogDrisk(R.string.password_wait);
		LoaderProfile loader = new LoaderProfile(getOnlineActivity());
		loader.setConnectionListener(this);
		// This fragment listens to both LoaderProfile and LoaderAccount, so onSuccess compares the
		// result with PROFILE_REQUEST_PASSWORD_RESET to tell a reset reply from a login reply.
		loader.load(new ProfileRequest(0, Protocol.PROFILE_REQUEST_PASSWORD_RESET, email));
	}
	
	/**
	 * Password reset succeeded, if the code was 0.
	 */
	public void onSuccess(int result) {
		Log.v("drisk-m", "tab onSuccess");
		
		// The email in the message is read again from the field, so it matches the one sent unless
		// the field was edited while the request ran.
		if (result == Protocol.PROFILE_REQUEST_PASSWORD_RESET) { // remote password reset event
			// show the confirmation and remove the wait dialog
			EditText emailText = (EditText) getView().findViewById(R.id.login_email);
			String email = emailText.getText().toString();
			String message = getResources().getString(R.string.account_password_sent, email);
			OnlineActivity.showDriskAlert(getOnlineActivity(), message, null);
			getOnlineActivity().clearDialog();
		} else {
			// Any other result counts as login success: the mode is stored before the base
			// onSuccess clears the dialog, hands mAccount to the activity and syncs.
			mAccount.setMode(Protocol.ACCOUNT_TYPE_BORDER_SIEGE);
			super.onSuccess(result);
		}
	}
	
	/**
	 * Catch some specific error codes for account login. Otherwise,
	 * pass the error call onto the more general FragmentAccount.
	 */
	public void onFail(int error) {
		
		// Each recognised code shows its own message and is then replaced by -1, so the base
		// onFail still clears the wait dialog but skips its generic alert. Unmatched codes reach
		// it unchanged and get that alert, except the version and banned codes.
		if (error == Protocol.ACCOUNT_ERROR_NOT_FOUND) {
			error = -1;
			showViewError(R.id.login_email_error, R.string.account_email_missing);
		} else if (error == Protocol.ACCOUNT_ERROR_INACTIVE) {
			error = -1;
			showViewError(R.id.login_email_error, R.string.account_email_inactive);
		} else if (error == Protocol.ACCOUNT_ERROR_PASSWORD) {
			error = -1;
			showViewError(R.id.login_password_error, R.string.account_password_bad);
		} else if (error == Protocol.ACCOUNT_ERROR_WRONG_TYPE) {
			error = -1;
			showViewError(R.id.login_email_error, R.string.account_email_google);
		} else if (error == Protocol.ACCOUNT_ERROR_PASSWORD_EMAIL) {
			error = -1;
			OnlineActivity.showDriskAlert(getOnlineActivity(), R.string.account_password_reset_error, null);
		} else if (error == 3) {
			error = -1;
			OnlineActivity.showDriskAlert(getOnlineActivity(), R.string.account_password_reset_exists, null);
		}
		
		super.onFail(error);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.login_password_forgot:
			launchForgotPassword(v);
			break;
		default:
			break;
		}
	}
	
	// validate the input and log in
	@Override
	public void onOkay() {
		Log.v("drisk-m", "L onOkay");

		EditText emailText = (EditText) getView().findViewById(R.id.login_email);
		String email = emailText.getText().toString();
		
		EditText passwordText = (EditText) getView().findViewById(R.id.login_password);
		String password = passwordText.getText().toString();
		boolean error = false;
		
		// Both fields are checked before anything returns, so every invalid field shows its error
		// at once and any valid field has an old error hidden.
		int errorVal = FragmentAccount.isValidEmail(email);
		if (errorVal != FragmentAccount.INPUT_VALID) {
			showViewError(R.id.login_email_error, R.string.account_email_bad);
			error = true;
		} else {
			clearErrorView(R.id.login_email_error);
		}
		
		errorVal = FragmentAccount.isValidPassword(password);
		if (errorVal != FragmentAccount.INPUT_VALID) {
			// A password shorter than 4 characters and one failing the character pattern get
			// different messages; the email check uses one message for both cases.
			int errorMsg = (errorVal == FragmentAccount.INPUT_VALIDATE_SHORT ?
					R.string.account_password_short : R.string.account_input_characters);
			showViewError(R.id.login_password_error, errorMsg);
			error = true;
		} else {
			clearErrorView(R.id.login_password_error);
		}
		
		if (!error) {
			// Login passes an empty name, since only the email and password are entered here.
			super.doLogin(Protocol.ACCOUNT_REQUEST_LOGIN, email, password, "");
		}
	}
}

/*
 * Registers a new server account from the email, password and name fields. onOkay checks all three
 * and calls the shared doLogin of FragmentAccount with the register request, which posts this
 * class's own wait dialog. On success the user is told an activation message was sent rather than
 * being logged in. Known register errors show next to the matching field.
 */
package com.game.drisk.account;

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
import com.game.drisk.multi.Protocol;

public class FragmentAccountRegister extends FragmentAccount
		implements View.OnClickListener {

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.account_register, parent, false);
		
		// set up password typeface
		EditText passText = (EditText) v.findViewById(R.id.register_password);
		passText.setTypeface(Typeface.DEFAULT);
		passText.setTransformationMethod(new PasswordTransformationMethod());
		
		return v;
	}
	
	/**
	 * Registration succeeded, display the procedure to
	 * complete activation.
	 */
	@Override
	public void onSuccess(int result) {
		// Unlike the base onSuccess, this does not pass mAccount to the activity or sync to it; it
		// only clears the dialog and shows the activation message with the email that was sent.
		getOnlineActivity().clearDialog();
		String message = getResources().getString(R.string.account_activation_sent, mAccount.getEmail());
		OnlineActivity.showDriskAlert(getOnlineActivity(), message, null);
	}
	
	/**
	 * Attempt to catch some register errors, otherwise
	 * fail through to the general FragmentAccount.
	 */
	@Override
	public void onFail(int error) {
		// Codes handled here become -1, so the base onFail clears the dialog without adding its
		// generic alert.
		if (error == Protocol.ACCOUNT_ERROR_EMAIL_USED) {
			error = -1;
			showViewError(R.id.login_email_error, R.string.account_email_used);
		} else if (error == Protocol.ACCOUNT_ERROR_NAME_USED) {
			error = -1;
			showViewError(R.id.login_username_error, R.string.account_username_used);
		} else if (error == Protocol.ACCOUNT_ERROR_ACTIVATING) {
			error = -1;
			OnlineActivity.showDriskAlert(getOnlineActivity(), R.string.account_activation_error, null);
		}
		super.onFail(error);
	}
	
	/**
	 * Post a registration-specific wait dialog.
	 */
	protected void showLoginDialog() {
		// doLogin calls showLoginDialog, so this override changes the wait text for registration.
		getOnlineActivity().dialogDrisk(R.string.register_wait);
	}
	
	// validate the input and register
	@Override
	public void onOkay() {
		Log.v("drisk-m", "Register onOkay");

		EditText emailText = (EditText) getView().findViewById(R.id.register_email);
		String email = emailText.getText().toString();
		
		EditText passwordText = (EditText) getView().findViewById(R.id.register_password);
		String password = passwordText.getText().toString();

		EditText nameText = (EditText) getView().findViewById(R.id.register_name);
		String name = nameText.getText().toString();
		
		boolean error = false;
		
		// Errors go to the login_ error view IDs while the inputs use register_ IDs, so the
		// register layout has to provide views with those error IDs.
		int errorVal = FragmentAccount.isValidEmail(email);
		if (errorVal != FragmentAccount.INPUT_VALID) {
			showViewError(R.id.login_email_error, R.string.account_email_bad);
			error = true;
		} else {
			clearErrorView(R.id.login_email_error);
		}
		
		errorVal = FragmentAccount.isValidPassword(password);
		if (errorVal != FragmentAccount.INPUT_VALID) {
			int errorMsg = (errorVal == FragmentAccount.INPUT_VALIDATE_SHORT ?
					R.string.account_password_short : R.string.account_input_characters);
			showViewError(R.id.login_password_error, errorMsg);
			error = true;
		} else {
			clearErrorView(R.id.login_password_error);
		}
		
		// The name must be at least 3 characters and match the shared input pattern; a null or
		// 2-character name gets the short-name message.
		errorVal = FragmentAccount.isValidName(name);
		if (errorVal != FragmentAccount.INPUT_VALID) {
			int errorMsg = (errorVal == FragmentAccount.INPUT_VALIDATE_SHORT ?
					R.string.account_username_short : R.string.account_input_characters);
			showViewError(R.id.login_username_error, errorMsg);
			error = true;
		} else {
			clearErrorView(R.id.login_username_error);
		}
		
		if (!error) {
			// The name is sent with the request, unlike login, which passes an empty one.
			super.doLogin(Protocol.ACCOUNT_REQUEST_REGISTER, email, password, name);
		}
	}

	@Override
	public void onClick(View v) {}
}

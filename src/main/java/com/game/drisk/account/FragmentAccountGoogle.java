/*
 * Lets a player sign in to the game server with a Google account, using a GoogleApiClient with the
 * Plus API. A tap on the sign-in button connects the client. On connection, the view shows the
 * signed-in name and email. A failed connection either starts Google's resolution flow under
 * RC_SIGN_IN or shows an alert. Once connected, onOkay passes the Google email and display name to
 * the shared doLogin of FragmentAccount, and onSuccess marks the account as Google before the base
 * class hands it to the activity.
 */
package com.game.drisk.account;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.game.drisk.R;
import com.game.drisk.app.OnlineActivity;
import com.game.drisk.multi.Protocol;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;

public class FragmentAccountGoogle extends FragmentAccount
		implements GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener,View.OnClickListener {
	
	/**
	 * Request code for the resolution intent; onActivityResult acts only when the returned code
	 * equals it and the result is RESULT_OK.
	 */
	public static final int RC_SIGN_IN = 346864;
	
	/**
	 * Built once in onCreate and shared by every callback below; onDestroy disconnects it.
	 */
	private GoogleApiClient mGoogleApiClient;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The fragment registers itself for both callbacks, so each connect() below ends in
		// onConnected, onConnectionFailed or onConnectionSuspended.
		GoogleApiClient.Builder builder = new GoogleApiClient.Builder(getActivity());
        builder.addConnectionCallbacks(this);
        builder.addOnConnectionFailedListener(this);
        builder.addApi(Plus.API);
        builder.addScope(Plus.SCOPE_PLUS_LOGIN);
        mGoogleApiClient = builder.build();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.account_google, parent, false);
		v.findViewById(R.id.dialog_register_google).setOnClickListener(this);
		return v;
	}
	
	@Override
	public void onStart() {
        super.onStart();
        // When the client is already connected, onConnected is called directly so the new view
        // shows the signed-in user without another connect().
        if (mGoogleApiClient.isConnected()) {
			onConnected(null);
		}
    }
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mGoogleApiClient.isConnected()) {
			mGoogleApiClient.disconnect();
		}
	}
	
	@Override
	public void onSuccess(int result) {
		Log.v("drisk-m", "tab onSuccess");
		
		// Mode must be set before super.onSuccess, because the base method passes mAccount to the
		// activity and syncs to it.
		mAccount.setMode(Protocol.ACCOUNT_TYPE_GOOGLE);
		
		super.onSuccess(result);
	}

	@Override
	public void onFail(int error) {
		super.onFail(error);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.v("drisk-m", "FragmentAccountGoogle.onActivityResult [" + requestCode + " = " + resultCode + "]");
		// Only a successful resolution continues: connect if idle, or replay onConnected if
		// already connected; a client still connecting is left to call back itself.
		if (requestCode == RC_SIGN_IN && resultCode == Activity.RESULT_OK) {
			if (!mGoogleApiClient.isConnected() && !mGoogleApiClient.isConnecting()) {
				mGoogleApiClient.connect();
			} else if (mGoogleApiClient.isConnected()) { // if we're connected, then fake a connection success
				onConnected(null);
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Taps are ignored while a connection attempt is in progress.
		if (!mGoogleApiClient.isConnecting()) {
			switch (v.getId()) {
			case R.id.dialog_register_google:
				// connect the account
				mGoogleApiClient.connect();
				break;
			}
		}
	}
	
	/**
	 * Google is connected now, show the signed in user.
	 */
	@Override
	public void onConnected(Bundle connectionHint) {
		Log.v("drisk-m", "onConnected " + connectionHint);
		Person person = Plus.PeopleApi.getCurrentPerson(mGoogleApiClient);
		String email = Plus.AccountApi.getAccountName(mGoogleApiClient);
		
		// hide the button and show the username / email
		getView().findViewById(R.id.dialog_register_google).setVisibility(View.GONE);
		TextView v = (TextView) getView().findViewById(R.id.dialog_register_google_user);
		// The label needs both the person and the account name; if either is null,
		// onConnectionFailed(null) shows the Google failure alert.
		if (person != null && email != null) {
			v.setText(Html.fromHtml("<b>" + person.getDisplayName()
					+ "</b> (" + email + ")"));
			v.setVisibility(View.VISIBLE);
		} else {
			onConnectionFailed(null);
		}
	}

	/**
	 * Google connection failed, try to resolve it or show an alert.
	 */
	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		Log.v("drisk-m", "onConnectionFailed " + connectionResult);
		// A null result, as passed from onConnected and onOkay, has no resolution and falls
		// through to the alert.
		if (connectionResult != null
				&& connectionResult.hasResolution()) {
			try {
				Log.v("drisk-m", "startResolution");
				connectionResult.startResolutionForResult(getActivity(), RC_SIGN_IN);
			} catch (IntentSender.SendIntentException e) {
				// Try connecting again.
				Log.v("drisk-m", "SendIntentException connect");
				mGoogleApiClient.connect();
			}
		} else {
			OnlineActivity.showDriskAlert(getOnlineActivity(), R.string.account_google_fail, null);
		}
	}

	@Override
	public void onConnectionSuspended(int cause) {
		Log.v("drisk-m", "onConnectionFailed " + cause);
		mGoogleApiClient.connect();
	}
	
	@Override
	public void onOkay() {
		Log.v("drisk-m", "Google onOkay");
		
		// Login needs a connected client; otherwise the sign-in error shows under the username
		// field and nothing is sent.
		if (!mGoogleApiClient.isConnected()) {
			// if google has not yet signed us in, show an error here
			showViewError(R.id.login_username_error, R.string.account_signin_required);
		} else { // we can login and complete the account process
			clearErrorView(R.id.login_username_error);

			// get the info from the Google accounts
			Person person = Plus.PeopleApi.getCurrentPerson(mGoogleApiClient);
			String email = Plus.AccountApi.getAccountName(mGoogleApiClient);
			
			if (person != null) {
				// The password argument is empty for Google login; the email and display name come
				// from the connected client.
				super.doLogin(Protocol.ACCOUNT_REQUEST_GOOGLE, email, "", person.getDisplayName());
			} else {
				onConnectionFailed(null);
			}
		}
	}
}

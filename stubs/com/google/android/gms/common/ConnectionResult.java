// Stand-in for Google Play services: a failed sign-in, which has no resolution.
package com.google.android.gms.common;

import android.app.Activity;
import android.content.IntentSender;

public class ConnectionResult {
	public boolean hasResolution() {
		return false;
	}

	public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
		throw new IntentSender.SendIntentException();
	}

	@Override
	public String toString() {
		return "ConnectionResult{SIGN_IN_REQUIRED}";
	}
}

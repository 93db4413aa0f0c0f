// Stand-in for Google Play services: the sign-in stand-in is always there.
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {
	public static int isGooglePlayServicesAvailable(Context context) {
		return 0;
	}
}

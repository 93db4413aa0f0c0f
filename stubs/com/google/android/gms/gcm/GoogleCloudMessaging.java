// Stand-in for Google Cloud Messaging: no push service exists here, so registering always fails.
package com.google.android.gms.gcm;

import java.io.IOException;

import android.content.Context;

public class GoogleCloudMessaging {
	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging();
	}

	public String register(String... senderIds) throws IOException {
		throw new IOException("SERVICE_NOT_AVAILABLE");
	}
}

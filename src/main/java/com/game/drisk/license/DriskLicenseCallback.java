/*
 * Receives the outcome of a licensing check and hands it to MainActivity. Each callback sets a
 * numeric status on the app, then posts the app's license runnable to its handler, so the
 * follow-up runs on that handler's thread rather than the caller's. Static helpers return the key,
 * the salt and the device's android_id.
 */
package com.game.drisk.license;

import android.content.ContentResolver;
import android.provider.Settings;
import android.util.Log;

import com.android.vending.licensing.LicenseCheckerCallback;
import com.game.drisk.app.MainActivity;

public class DriskLicenseCallback implements LicenseCheckerCallback {
    private static final String KEY = "YOUR_BASE64_LICENSE_PUBLIC_KEY";
    private static final byte[] SALT = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    private MainActivity app;

    public DriskLicenseCallback(MainActivity app) {
        this.app = app;
    }

    @Override
    public void allow() {
        Log.v("drisk", "license ALLOW");
        // The status is set before posting, so the runnable sees the new value.
        this.app.setLicenseStatus(1);
        this.app.getHandler().post(this.app.getLicenseRunnable());
    }

    @Override
    public void dontAllow() {
        Log.v("drisk", "license DONTALLOW");
        this.app.setLicenseStatus(2);
        this.app.getHandler().post(this.app.getLicenseRunnable());
    }

    @Override
    public void applicationError(LicenseCheckerCallback.ApplicationErrorCode errorCode) {
        Log.v("drisk", "license ERROR " + errorCode);
        // Errors also store status 2, so later code cannot tell them apart from a refusal.
        this.app.setLicenseStatus(2);
        this.app.getHandler().post(this.app.getLicenseRunnable());
    }

    public static byte[] getSALT() {
        return SALT;
    }

    public static String getKey() {
        return KEY;
    }

    public static String getDevice(ContentResolver resolver) {
        // Settings.Secure.getString returns null when the setting is absent.
        return Settings.Secure.getString(resolver, "android_id");
    }
}

// Stand-in for the Google Play licensing library (LVL), which can't be had here.
package com.android.vending.licensing;

public interface LicenseCheckerCallback {
	/**
	 * Only NOT_MARKET_MANAGED here; the LVL enum has more codes.
	 */
	enum ApplicationErrorCode { NOT_MARKET_MANAGED }

	void allow();

	void dontAllow();

	void applicationError(ApplicationErrorCode errorCode);
}

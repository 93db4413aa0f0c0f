// Stand-in for Google Play services' sign-in: signs in the device's Google account
// (AccountManager, type com.google) and fails without a resolution when there is none.
package com.google.android.gms.common.api;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

public class GoogleApiClient {
	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	public static class Builder {
		private GoogleApiClient client;

		public Builder(Context context) {
			client = new GoogleApiClient(context);
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
			client.callbacks = callbacks;
			return this;
		}

		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
			client.failedListener = listener;
			return this;
		}

		/**
		 * The API is ignored in this stub, whereas the real Builder adds it to the client it
		 * builds.
		 */
		public Builder addApi(Object api) {
			return this;
		}

		public Builder addScope(String scope) {
			return this;
		}

		public GoogleApiClient build() {
			return client;
		}
	}

	private Context context;
	private ConnectionCallbacks callbacks;
	private OnConnectionFailedListener failedListener;
	private String accountName;
	private boolean connecting;

	private GoogleApiClient(Context context) {
		this.context = context;
	}

	public boolean isConnected() {
		return accountName != null;
	}

	public boolean isConnecting() {
		return connecting;
	}

	public void connect() {
		connecting = true;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				connecting = false;
				// This stub signs in the device's first com.google account instead of connecting
				// to Play services as the real client does.
				Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
				if (accounts.length > 0) {
					accountName = accounts[0].name;
					callbacks.onConnected(null);
				} else {
					failedListener.onConnectionFailed(new ConnectionResult());
				}
			}
		});
	}

	public void disconnect() {
		accountName = null;
	}

	public String getAccountName() {
		return accountName;
	}
}

// Stand-in for Google Play services (com.google.android.gms), which is not served: the Google+ sign-in
// client. There is no Google account on the device unless a test sets one with setTestAccount, so
// connect() reports a failed connection (onConnectionFailed); with an account set, connect() calls
// onConnected and getCurrentPerson/getAccountName answer. Callbacks arrive on the main thread, as in
// Play services.
package com.google.android.gms.plus;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient.ConnectionCallbacks;
import com.google.android.gms.common.GooglePlayServicesClient.OnConnectionFailedListener;
import com.google.android.gms.plus.model.people.Person;

public class PlusClient {
	private static Person testPerson;
	private static String testAccountName;

	private final ConnectionCallbacks callbacks;
	private final OnConnectionFailedListener failedListener;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean connected;

	/** Stand-in only, called by tests: the Google account on the device (null id: none). */
	public static void setTestAccount(String id, String displayName, String email) {
		testPerson = id == null ? null : new Person(id, displayName);
		testAccountName = id == null ? null : email;
	}

	public static boolean hasTestAccount() {
		return testPerson != null;
	}

	PlusClient(ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
		this.callbacks = callbacks;
		this.failedListener = failedListener;
	}

	public boolean isConnected() {
		return connected;
	}

	public void connect() {
		handler.post(new Runnable() {
			public void run() {
				if (testPerson != null) {
					connected = true;
					callbacks.onConnected(null);
				} else {
					connected = false;
					failedListener.onConnectionFailed(new ConnectionResult(PlusClient.this));
				}
			}
		});
	}

	public void disconnect() {
		connected = false;
	}

	public Person getCurrentPerson() {
		return connected ? testPerson : null;
	}

	public String getAccountName() {
		return connected ? testAccountName : null;
	}

	public static class Builder {
		private final ConnectionCallbacks callbacks;
		private final OnConnectionFailedListener failedListener;

		/**
		 * The context goes unused, unlike Play services.
		 */
		public Builder(Context context, ConnectionCallbacks callbacks,
				OnConnectionFailedListener failedListener) {
			this.callbacks = callbacks;
			this.failedListener = failedListener;
		}

		/**
		 * The actions are dropped, where Play services records them for app activities.
		 */
		public Builder setVisibleActivities(String... actions) {
			return this;
		}

		public PlusClient build() {
			return new PlusClient(callbacks, failedListener);
		}
	}
}

// Stand-in for Google Play services (com.google.android.gms), which is not served: the result of a
// failed PlusClient connection. Resolving it (the account picker) connects the client when a stand-in
// Google account is set (PlusClient.setTestAccount), and does nothing otherwise (as if the person cancelled).
package com.google.android.gms.common;

import android.app.Activity;
import android.content.IntentSender;

import com.google.android.gms.plus.PlusClient;

public class ConnectionResult {
	public static final int SIGN_IN_REQUIRED = 4;

	private final PlusClient client;

	public ConnectionResult(PlusClient client) {
		this.client = client;
	}

	public int getErrorCode() {
		// Always SIGN_IN_REQUIRED here, whatever failed; the real class reports the actual error
		// code.
		return SIGN_IN_REQUIRED;
	}

	public boolean hasResolution() {
		return true;
	}

	public void startResolutionForResult(Activity activity, int requestCode)
			throws IntentSender.SendIntentException {
		if (PlusClient.hasTestAccount()) {
			client.connect();
		}
	}
}

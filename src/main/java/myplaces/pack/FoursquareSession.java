package myplaces.pack;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/*
 * Keeps the Foursquare account linked to the application (preference FoursquareAccount).
 */
public class FoursquareSession {
	private SharedPreferences prefs;

	public FoursquareSession(Context context) {
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	// the linked Foursquare account, or null when none is linked
	public String getUsername() {
		return prefs.getString(EditPreferences.Foursquare_Account, null);
	}
}

/*
 * Shows the settings screen from the preferences resource and keeps it consistent with the stored
 * account state. The key constants are shared with other screens, which read the sharing checkbox
 * and the account email under these names. setDepedencies runs on creation and on every resume, so
 * summaries and enabled states reflect changes made elsewhere.
 */
package myplaces.pack;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

public class EditPreferences extends PreferenceActivity  {
	
	public static final String Account_Preference_Name= "Account_Name";
	/**
	 * Key of the boolean preference that the account, Twitter and Foursquare entries depend on.
	 */
	public static final String Account_Preference_Check = "Account_preference";
	public static final String Account_Email = "UserMail";
	public static final String Account_Password = "UserPassword";
	public static final String Account_Name = "UserName";
	public static final String Foursquare_Preference = "Foursquare_Account";
	public static final String Twitter_Preference = "Twitter_Account";
	public static final String Foursquare_Account = "FoursquareAccount";
	public static final String Foursquare_Shared = "FoursquareShared";
	public static final String Twitter_Name = "TwitterAccount";
	public static final String Twitter_Shared = "TwitterShared";
	public static final String GoogleCode = "Google_code";
	public static final String FsqTime = "Fsq_Time";
	private FoursquareSession mSession;

	public static final String Friends_List ="Friends_List";
	public static final String Sharing_List ="Sharing_List";
	public static final String Signout ="Signout";
	public static final String Delete_account ="Delete_account";
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		setContentView(R.layout.preferences_screen);

		this.setDepedencies();
	}

	protected void onResume() {
		this.setDepedencies();
		super.onResume();
	}
	
	public void setDepedencies() {
		// A new session is made on every call, so the Foursquare summary shows the latest stored
		// username.
		mSession =  new FoursquareSession(this);
		
		PreferenceScreen preferences= this.getPreferenceScreen();
		
		Preference name=preferences.findPreference(EditPreferences.Account_Preference_Name);

		Preference twitter=preferences.findPreference(EditPreferences.Twitter_Preference);
		Preference foursquare=preferences.findPreference(EditPreferences.Foursquare_Preference);

		// With setDependency, these three entries are disabled while the Account_Preference_Check
		// preference is off.
		name.setDependency(EditPreferences.Account_Preference_Check);
		twitter.setDependency(EditPreferences.Account_Preference_Check);
		foursquare.setDependency(EditPreferences.Account_Preference_Check);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		// Each summary shows the stored value when present, otherwise the hint string.
		name.setSummary(prefs.getString(Account_Email, this.getString(R.string.userhint_account)));
		twitter.setSummary(prefs.getString(Twitter_Name, this.getString(R.string.userhint_twitter)));
		String fsq_account = mSession.getUsername();
		if ( fsq_account != null) {
			foursquare.setSummary(fsq_account);
		}
		else {
			foursquare.setSummary(this.getString(R.string.userhint_foursquare));
		}
		
		
		//check if any account is created
		if("".equals(prefs.getString(Account_Email, ""))) {
			preferences.findPreference(EditPreferences.Sharing_List).setEnabled(false);
			preferences.findPreference(EditPreferences.Delete_account).setEnabled(false);
			preferences.findPreference(EditPreferences.Signout).setEnabled(false);
		}
		else {
			preferences.findPreference(EditPreferences.Sharing_List).setEnabled(true);
			preferences.findPreference(EditPreferences.Delete_account).setEnabled(true);
			preferences.findPreference(EditPreferences.Signout).setEnabled(true);
		
		}
	}

	
}

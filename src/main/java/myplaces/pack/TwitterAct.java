/*
 * Reads the saved Twitter name and sharing flag into the form, and on save writes both back to the
 * default preferences, then shows a toast and closes.
 */
package myplaces.pack;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

/*
 * Links a Twitter account name to the application
 * (preferences TwitterAccount and TwitterShared, read by EditPreferences).
 * An empty name removes the link.
 */
public class TwitterAct extends Activity {

	EditText EditTwitterName;
	CheckBox checkShared;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.twitter_account);

		// These are the default shared preferences, the same store EditPreferences reads its
		// Twitter keys from.
		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getBaseContext());
		EditTwitterName = (EditText) findViewById(R.id.twitter_name);
		checkShared = (CheckBox) findViewById(R.id.twitter_shared);
		EditTwitterName.setText(prefs.getString(EditPreferences.Twitter_Name, ""));
		checkShared.setChecked(prefs.getBoolean(EditPreferences.Twitter_Shared, false));

		Button saveButton = (Button) findViewById(R.id.twitter_save);
		saveButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Trimming makes a name of only spaces count as empty.
				String name = EditTwitterName.getText().toString().trim();

				SharedPreferences.Editor prefsEditor = prefs.edit();
				// With no name the key is removed and sharing is forced off, so the shared flag is
				// never left true without a name.
				if (name.equals("")) {
					prefsEditor.remove(EditPreferences.Twitter_Name);
					prefsEditor.putBoolean(EditPreferences.Twitter_Shared, false);
				} else {
					prefsEditor.putString(EditPreferences.Twitter_Name, name);
					// The checkbox is read only at save time; ticking it alone saves nothing.
					prefsEditor.putBoolean(EditPreferences.Twitter_Shared,
							checkShared.isChecked());
				}
				// commit writes before finish, so the new values are stored by the time the screen
				// closes.
				prefsEditor.commit();
				Toast.makeText(getBaseContext(),
						getString(R.string.twitter_saved), Toast.LENGTH_SHORT)
						.show();
				finish();
			}
		});
	}
}

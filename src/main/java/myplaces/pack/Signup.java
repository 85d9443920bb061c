/*
 * Turns the login screen into a sign-up screen by reusing all of LoginActivity's setup and opening
 * its new-user dialog straight away. Closing the screen sends the user home only when an account
 * mail was saved.
 */
package myplaces.pack;

import android.content.Intent;
import android.os.Bundle;

/*
 * Sign-up screen, opened by the sign up button of the login screen.
 * The new account is made by the new user dialog of LoginActivity
 * (user added online, then the places on the phone with their private tags).
 * Once the account is made the home screen is shown again,
 * the login screen below has no profile view to update.
 */
public class Signup extends LoginActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// dialogNew is made from builderNew here, before addNewUser runs.
		dialogNew = builderNew.create();
		addNewUser();
	}

	// Google sign in belongs to the login screen
	@Override
	public void onConnected(Bundle connectionHint) {
	}

	// the account was made: go home, the login screen is closed too
	@Override
	public void finish() {
		// UserMail stays empty when the dialog is cancelled, so the activity just closes back to
		// the login screen. CLEAR_TOP makes MyPlaces come back as the top of the stack, dropping
		// the login screen above it.
		if (!pref.getString("UserMail", "").equals("")) {
			Intent intent = new Intent(this, MyPlaces.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
		super.finish();
	}
}

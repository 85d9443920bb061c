/*
 * Confirms sign-out in a dialog and, if the user accepts, clears the stored account fields and
 * returns to MyPlaces; choosing No or cancelling the dialog just closes the activity. The activity
 * sets no layout of its own, only the dialog built in onCreate.
 */
package myplaces.pack;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

public class Signout extends Activity {
	AlertDialog.Builder signoutBuilder;
	AlertDialog signoutDialog;
	String usermail;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		usermail = prefs.getString("UserMail", "");
		signoutBuilder = new AlertDialog.Builder(this);
		signoutBuilder.setMessage(getString(R.string.signout_message));
		
		signoutBuilder.setTitle(R.string.signout);
		signoutBuilder.setPositiveButton(getString(R.string.signout), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				signout();
				
			}
		});
		signoutBuilder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();				
			}
		});
		// Cancelling with Back also finishes, so the activity does not stay open without its
		// dialog.
		signoutBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		});
		
		signoutDialog = signoutBuilder.create();
		signoutDialog.show();
	}
	
	
	/**
	 * Writes null for the mail, name and password keys and turns Account_preference off; commit
	 * saves these synchronously before MyPlaces starts. FLAG_ACTIVITY_CLEAR_TOP closes the
	 * activities above an existing MyPlaces in the task, this one included.
	 */
	public void signout(){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		final SharedPreferences.Editor prefsEditor = prefs.edit();
		
		prefsEditor.putString("UserMail",null);
		prefsEditor.putString("UserName",null);
		prefsEditor.putString("UserPassword",null);	
		prefsEditor.putBoolean("Account_preference", false);
		prefsEditor.commit();
		
    	Intent intent = new Intent(this,MyPlaces.class);
    	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	startActivity(intent); 
	}

}

/*
 * Asks the user to confirm deleting their account. On confirmation it sends a delete request for
 * the stored user mail on a background thread. Back on the UI thread, it clears the saved login
 * preferences and returns to MyPlaces. Declining or cancelling the dialog just finishes the
 * activity. The worker reports to the UI only through a Handler message whose what is
 * ACCOUNT_DELETED or CONNECTION_ERROR.
 */
package myplaces.pack;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class DeleteAccount extends Activity{
	
	AlertDialog.Builder deleteAccountBuilder;
	AlertDialog deleteAccountDialog;
	String usermail;

	// Those are the messages received from the Handler
	int ACCOUNT_DELETED = 0;
	int CONNECTION_ERROR = 1; // the server could not be reached

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Empty string when no user mail is stored; it is still sent as the usermail parameter.
		usermail = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("UserMail", "");

		deleteAccountBuilder = new AlertDialog.Builder(this);
		deleteAccountBuilder.setMessage(getString(R.string.delete_account_message));
		deleteAccountBuilder.setTitle(R.string.delete_account);
		deleteAccountBuilder.setPositiveButton(getString(R.string.delete_account), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				deleteAccount();
				
			}
		});
		deleteAccountBuilder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		deleteAccountBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		});
		deleteAccountDialog = deleteAccountBuilder.create();
		deleteAccountDialog.show();
	}
	
	public void deleteAccount(){
		// the result of the deletion, shown on the UI thread
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == CONNECTION_ERROR) {
					Toast.makeText(getBaseContext(), getString(R.string.connection_error), Toast.LENGTH_LONG).show();
					finish();
					return;
				}
				// Any message other than CONNECTION_ERROR is treated as success.
				Toast t = Toast.makeText(getBaseContext(), "All your data has been deleted", Toast.LENGTH_SHORT);
				t.show();
		
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
				SharedPreferences.Editor prefsEditor = prefs.edit();
				// Sets the stored credentials to null and turns Account_preference off. commit
				// writes synchronously before the next activity starts.
				prefsEditor.putString("UserMail", null);
				prefsEditor.putString("UserName", null);
				prefsEditor.putString("UserPassword", null);
				prefsEditor.putBoolean("Account_preference", false);
				prefsEditor.commit();
		
				Intent intent = new Intent(DeleteAccount.this, MyPlaces.class);
				// CLEAR_TOP returns to an existing MyPlaces instance in the task and removes the
				// activities above it.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		};
		new Thread() {
			public void run() {
				HttpClient httpclient = new DefaultHttpClient();
				// Uri.encode escapes the mail so characters such as '@' or '+' keep their meaning
				// in the query string.
				HttpGet httpget = new HttpGet(BuildConfig.SERVER + "/deleteaccount.php?usermail="+Uri.encode(usermail));
				try {
					// Any HTTP response, whatever its status, counts as success; only a thrown
					// exception reports CONNECTION_ERROR.
					httpclient.execute(httpget);
					handler.sendEmptyMessage(ACCOUNT_DELETED);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					handler.sendEmptyMessage(CONNECTION_ERROR);
				} catch (IOException e) {
					e.printStackTrace();
					handler.sendEmptyMessage(CONNECTION_ERROR);
				}
			}
		}.start();
	}

}

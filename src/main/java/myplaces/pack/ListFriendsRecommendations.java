/*
 * Lets the user pick friends and type extra addresses as recipients of a recommendation, and hands
 * the combined list back to the caller as an activity result. onCreate loads friends from the
 * server on a background thread, and a Handler fills a multiple-choice list on the UI thread. Done
 * joins the checked friends' mails with the addresses parsed from a text field and returns them
 * under "mailsFriends" with RESULT_OK. Cancel returns RESULT_CANCELED with no data.
 */
package myplaces.pack;

import android.app.Activity;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONException;

public class ListFriendsRecommendations extends ListActivity {

	ListView list;
	String [] array;
	/**
	 * Mails parallel by index to array; getmailsFriends reads them through the checked row ids.
	 */
	String [] arraymails;
	SharedPreferences prefs;
	String usermail;
	JSONArray jsonarr;
	Handler handler;
	ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.recommend_layout);
		
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		usermail = prefs.getString("UserMail", "");
		final MyPlaces myPlaces = new MyPlaces();
		
		list = (ListView) findViewById(android.R.id.list);
		list.setItemsCanFocus(false);
		list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		registerForContextMenu(getListView());
		
		progressDialog = ProgressDialog.show(ListFriendsRecommendations.this,
    			"", "Loading. Please wait...", true);
		Thread thread = new Thread() {
			public void run(){
				jsonarr = listFriends(myPlaces);
				if(jsonarr != null){
					array = new String[jsonarr.length()]; 
					arraymails = new String [jsonarr.length()];
					fillArrays();
				} else {
					array = new String[0];
					arraymails = new String [0];
				}
				// The list is filled in the Handler on the UI thread, after the network thread has
				// set the arrays.
				handler.sendEmptyMessage(0);
			}
		};
		handler = new Handler(){
			@Override
			public void handleMessage(Message msg){
				progressDialog.dismiss();	
				// An empty reply hides the list, but the adapter is still set.
				if(array.length == 0){
					list.setVisibility(View.INVISIBLE);
				}
					fillFriends(array);
			}
		};
		thread.start();
		
		Button done = (Button) findViewById(R.id.BT_done_reco);
		done.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				String mails[] = getmailsFriends();
				int countMails = mails.length;
				String newEmails[] = getOtherEmails();
				// Checked friends come first and typed addresses after: with 2 checked and 1
				// typed, emails has length 3 and emails[2] = newEmails[0].
				String emails[] = new String[(mails.length + newEmails.length)];
				for (int i=0; i<emails.length; i++){
					if(i<countMails){
					emails[i] = mails[i];
					} else {
					emails[i] = newEmails[i - countMails];
					}
				}
				Intent back = new Intent();
				back.putExtra("mailsFriends", emails);
				setResult(Activity.RESULT_OK, back);
				finish();
			}
		});
		
		Button cancel = (Button) findViewById(R.id.BT_cancel_reco);
		cancel.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				setResult(Activity.RESULT_CANCELED);
				finish();
			}
		});
		
		super.onCreate(savedInstanceState);
	}
	
	public JSONArray listFriends(MyPlaces myPlaces){
		return myPlaces.callWebPage(myPlaces.urlRequest, "?do=listFriends&username=" + Uri.encode(usermail) ); 			
	}
	
	public void fillArrays(){
	    // array full of all friends usernames	    
	    // Array full of emails
			// fill in the arrays
			for (int i = 0; i<jsonarr.length(); i++){
				try {
					array[i] = jsonarr.getJSONObject(i).getString("username");
					arraymails[i]= jsonarr.getJSONObject(i).getString("usermail");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
	    
	}
	
	public String [] getOtherEmails(){
		EditText newEmailsET = (EditText) findViewById(R.id.ET_recommend_emails);
		String mailsString = newEmailsET.getText().toString().toLowerCase();
		// Removes trailing spaces and commas one at a time and stops at the first other character.
		for (int i = 0; i < mailsString.length(); i++){
			int length = mailsString.length();
			String lastChar = mailsString.substring(length-1, length);
			if(lastChar.equals(" ") || lastChar.equals(",")){
				mailsString = mailsString.substring(0, length-1);
			} else {
				break;
			}
		}
		mailsString = mailsString.replace(";", " ");
		mailsString = mailsString.replace(",", " ");
		String[] emails = new String[0];
		if(mailsString.length() > 0){
		emails = mailsString.split(" ");
		}
		// Empty tokens from doubled separators are counted out, so emailsToSend is sized exactly.
		int count = emails.length;
		for (int i =0; i<emails.length; i++){
			if(emails[i].equals("")){
				count--;
			}
		}
		String[] emailsToSend = new String[count];
		int index = 0;
		for (int j = 0; j<emails.length; j++){
			if(!emails[j].equals("")){
				emailsToSend[index] = emails[j];
				index++;
				if(index == count){
					break;
				}
			}
		}
		return emailsToSend;
	}
	
	public String [] getmailsFriends(){
		// Each checked id minus one indexes arraymails, so id 3 maps to arraymails[2]; with
		// nothing checked an empty array is returned.
		long[] arrayOfIds = list.getCheckItemIds();
		int count = arrayOfIds.length;
		String [] mails = new String[count];
		
		if(count>0){
			
			for (int i=0; i<count; i++){
					mails[i] = arraymails[(int)arrayOfIds[i] - 1];
					Log.i("reco_mails", mails[i]);
			}
		} 
		return mails;
	}
	
	public void fillFriends(String [] data_display){
		SeparatedListAdapter friendsAdapter = new SeparatedListAdapter(this.getBaseContext());
		friendsAdapter.addSection("Friends", new ArrayAdapter<String>(this.getBaseContext(), android.R.layout.simple_list_item_multiple_choice, data_display));
		
		list.setAdapter(friendsAdapter);
	}
	
}

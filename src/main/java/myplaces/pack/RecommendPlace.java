/*
 * Lets the user recommend the place passed in the launching intent's extras to friends and to
 * typed email addresses. A worker thread fetches the friend list, fills the parallel name and
 * address arrays, and signals the UI thread through the handler, which builds a multiple-choice
 * list under a "Friends" header. On Done, checked friends' addresses and the addresses typed in
 * the text field are merged and confirmed in a dialog. The recommendation is then posted as JSON
 * on a second worker thread. The handler's message code reports the result: 0 means the list is
 * loaded, 1 means the server answered "true", and 2 means any failure.
 */
package myplaces.pack;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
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
import android.widget.Toast;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecommendPlace extends ListActivity{
	SharedPreferences prefs;
	private static final String urlReco = BuildConfig.SERVER + "/app/test/reco_place.php";
	Bundle extras;
	String usermail;
	ListView list;
	ProgressDialog progressDialog;
	Handler handler;
	JSONArray jsonarr;
	/**
	 * array holds display names and arraymails holds addresses at the same index, so a checked row
	 * maps to one address; both are written by the worker thread and read on the UI thread only
	 * after message 0.
	 */
	String[] array;
	String[] arraymails;
	/**
	 * Merged recipient list built by the Done click and read later by the confirmation dialog's OK
	 * handler.
	 */
	String[] emails;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.setContentView(R.layout.recommend_layout);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		usermail = prefs.getString("UserMail", "");

		final MyPlaces myplaces = new MyPlaces();
		extras = getIntent().getExtras();


		list = (ListView) findViewById(android.R.id.list);
		list.setItemsCanFocus(false);
		// Multiple-choice mode lets getCheckItemIds return several rows at once.
		list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		registerForContextMenu(getListView());


		progressDialog = ProgressDialog.show(this,"", "Loading. Please wait...", true);

		// run dereferences handler, which is assigned below; the thread is started only after that
		// assignment, so it must not be moved above it.
		Thread thread = new Thread(){
			public void run(){
				jsonarr = listFriends(myplaces);
				if(jsonarr != null)
				{
					array = new String[jsonarr.length()];
					arraymails = new String[jsonarr.length()];
					fillArrays();
				}
				else
				{
					// Empty arrays on a failed fetch keep the handler's length check and
					// fillFriends from meeting null.
					array = new String[0]; 
					arraymails = new String[0];
				}

				handler.sendEmptyMessage(0);
			}
		};

		handler = new Handler(){
			public void handleMessage(Message msg){
				progressDialog.dismiss();
				if(msg.what == 0)
				{
					if(array.length == 0)
					{
						// The adapter is still set below, so a later fetch or layout code sees a
						// valid, empty list.
						list.setVisibility(View.INVISIBLE);
					}
					fillFriends(array);
				}
				else if(msg.what == 1)	// recommendation sent
				{
					Toast.makeText(getBaseContext(), getResources().getString(R.string.reco_success), Toast.LENGTH_SHORT).show();
					finish();
				}
				else	// not sent
				{
					Toast.makeText(getBaseContext(), getResources().getString(R.string.error), Toast.LENGTH_SHORT).show();
				}
			}
		};
		thread.start();


		Button done = (Button) findViewById(R.id.BT_done_reco);
		done.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Checked friends come first, then typed addresses; with 2 checked and 1 typed,
				// emails has length 3, with slots 0 to 1 from mails and slot 2 from newEmails[0].
				String[] mails = getmailsFriends();
				int countMails = mails.length;
				String[] newEmails = getOtherEmails();
				if(mails.length + newEmails.length > 0)
				{
					emails = new String[mails.length + newEmails.length];
					for(int i=0; i<emails.length; i++)
					{
						if(i<countMails)
						{
							emails[i] = mails[i];
						}
						else
						{
							emails[i] = newEmails[i-countMails];
						}
					}
					AlertDialog alertReco = new AlertDialog.Builder(RecommendPlace.this).create();
					alertReco.setTitle(R.string.alert_reco_place_title);
					alertReco.setMessage(getResources().getString(R.string.alert_reco_place_message_beg)+extras.getString("name")+getResources().getString(R.string.alert_reco_place_message_end));
					alertReco.setButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// A null result happens only when building the JSON threw, so nothing
							// is sent in that case.
							final JSONObject jsonReco = createJSONReco(emails);
							if(jsonReco != null)
							{
								progressDialog = ProgressDialog.show(RecommendPlace.this,"", "Loading. Please wait...", true);
								Thread thread = new Thread(){
									public void run(){
										try {
											Object test = addRecoWeb(urlReco,"?data=true",jsonReco);
											// Only a response body of exactly "true" counts as
											// success; any other text, including surrounding
											// whitespace, sends code 2.
											if(test.toString().equals("true"))
											{
												handler.sendEmptyMessage(1);
											}
											else
											{
												handler.sendEmptyMessage(2);
											}
										} catch (ClientProtocolException e) {
											handler.sendEmptyMessage(2);
											e.printStackTrace();
										} catch (IOException e) {
											handler.sendEmptyMessage(2);
											e.printStackTrace();
										} catch (URISyntaxException e) {
											handler.sendEmptyMessage(2);
											e.printStackTrace();
										}
									}
								};
								thread.start();
							}
							else
							{
								Toast.makeText(getBaseContext(), getResources().getString(R.string.error), Toast.LENGTH_SHORT).show();
							}
						}
					});
					alertReco.setButton2(getResources().getString(R.string.Cancel), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					alertReco.setIcon(android.R.drawable.ic_dialog_alert);
					alertReco.show();
				}
				else
				{
					Toast.makeText(getBaseContext(), getResources().getString(R.string.no_friend_selected), Toast.LENGTH_SHORT).show();
				}
			}});

		Button cancel = (Button) findViewById(R.id.BT_cancel_reco);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				setResult(RESULT_CANCELED);
				finish();
			}});		


		super.onCreate(savedInstanceState);
	}

	public JSONArray listFriends(MyPlaces myplaces)
	{		
		// The user's address is URI-encoded into the query; a null result is handled by the caller
		// as an empty list.
		return myplaces.callWebPage(myplaces.urlRequest, "?do=listFriends&username="+Uri.encode(usermail));
	}

	public void fillArrays(){
		// A row that throws JSONException leaves null at that index in both arrays, and the loop
		// continues with the next row.
		for(int i=0; i<jsonarr.length(); i++)
		{
			try {
				array[i] = jsonarr.getJSONObject(i).getString("username");
				arraymails[i] = jsonarr.getJSONObject(i).getString("usermail");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public String[] getOtherEmails(){

		EditText newEmailsET = (EditText) findViewById(R.id.ET_recommend_emails);
		String mailsString = newEmailsET.getText().toString().toLowerCase();

		// Strip trailing spaces and commas
		int pos = mailsString.length();
		String lastChar;
		for(int i=0; i<mailsString.length(); i++)
		{
			pos = mailsString.length();
			lastChar = mailsString.substring(pos-1, pos);
			if(lastChar.equals(" ") || lastChar.equals(","))
			{
				mailsString = mailsString.substring(0, pos-1);
			}
			else
			{
				break;
			}
		}

		mailsString = mailsString.replace(";"," ");
		mailsString = mailsString.replace(","," ");
		String[] emails = new String[0];

		if(mailsString.length()>0)
			emails = mailsString.split(" ");

		int count = emails.length;
		for(int i=0; i<emails.length; i++)
		{
			if(emails[i].equals(""))
			{
				count--;
			}
		}
		// Sized to the non-empty count, so the copy loop fills every slot and can stop as soon as
		// index reaches count.
		String[] emailsToSend = new String[count];
		int index = 0;
		for(int i=0; i<emails.length; i++)
		{
			if(!emails[i].equals(""))
			{
				emailsToSend[index] = emails[i];
				index++;
				if(index == count)
				{
					break;
				}
			}
		}
		return emailsToSend;
	}

	public String[] getmailsFriends(){
		long[] checked = list.getCheckItemIds();
		int count = checked.length;
		int pos;
		// With nothing checked this returns an empty array, never null, which the Done handler
		// relies on when summing lengths.
		String[] mails = new String[count];
		if(count>0)
		{
			for(int i=0; i<count; i++)
			{
				// Item ids are offset by one for the section header
				pos = (int) checked[i];
				mails[i] = arraymails[pos-1];
				Log.i("reco_mails", mails[i]);
			}
		}
		return mails;
	}

	public void fillFriends(String[] data_display){
		// The section adapter puts the "Friends" header at position 0, which is why
		// getmailsFriends subtracts one from each checked id.
		SeparatedListAdapter friendsAdapter = new SeparatedListAdapter(getBaseContext());
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getBaseContext(), android.R.layout.simple_list_item_multiple_choice, data_display);
		friendsAdapter.addSection("Friends", adapter);
		list.setAdapter(friendsAdapter);
	}

	public JSONObject createJSONReco(String[] emails){
		JSONObject json = new JSONObject();
		try {
			// The place fields come from the extras keys "_id", "name", "address_city" and "type";
			// the sender's address and the recipient array complete the payload.
			json.put("id", extras.getLong("_id"));
			json.put("name", extras.getString("name"));
			json.put("city", extras.getString("address_city"));
			json.put("type", extras.getString("type"));
			json.put("usermail", usermail);
			JSONArray array = new JSONArray();
			for(int i=0; i<emails.length; i++)
			{
				array.put(emails[i]);
			}
			json.put("friends", array);
			return json;
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Posts the JSON text as the body with JSON Accept and Content-type headers.
	 * BasicResponseHandler returns the body as a String for 2xx statuses and throws for error
	 * statuses, which the caller maps to code 2.
	 */
	public Object addRecoWeb(String URLstring, String parameters, JSONObject json) throws ClientProtocolException, IOException, URISyntaxException {
		HttpClient httpclient = new DefaultHttpClient();
		// parameters is appended verbatim, so it must already be a valid query string such as
		// "?data=true", or URISyntaxException is thrown.
		URI uri = new URI(URLstring+parameters);
		HttpPost httpost = new HttpPost("");
		httpost.setURI(uri);
		StringEntity se = new StringEntity(json.toString());
		httpost.setEntity(se);
		httpost.setHeader("Accept", "application/json");
		httpost.setHeader("Content-type", "application/json");
		ResponseHandler<?> responseHandler = new BasicResponseHandler();
		Object response = httpclient.execute(httpost, responseHandler);
		Log.d("reco_online", response.toString());
		return response;
	}
}

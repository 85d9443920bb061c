/*
 * Shows the signed-in user's friends and their unanswered friend requests in one sectioned list,
 * and lets the user delete either one through a long-press menu. onCreate reads the user's mail
 * from preferences. A background thread then fetches both lists from the server through MyPlaces
 * and signals a Handler, which dismisses the progress dialog and builds the adapter on the UI
 * thread. The thread fills array, arraymails and pending, and the context-menu code later reads
 * them by list position. A confirmed delete is posted by deleteLinks, and a positive reply reruns
 * onCreate to reload everything.
 */
package myplaces.pack;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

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

public class ListFriends extends ListActivity {
	private ListView list;
	private DBAdapter db;
	private TextView noFriends;
	/**
	 * Display names, parallel by index to arraymails, so array[i] and arraymails[i] describe the
	 * same friend.
	 */
	String [] array;
	String [] arraymails;
	/**
	 * Mails of requests with no reply yet, shown as a second section after the friends.
	 */
	String [] pending;
	ImageButton searchFriends;
	Boolean flag;
	SharedPreferences prefs;
	JSONArray jsonarr;
	/**
	 * Endpoint that deleteLinks posts to, with "?data=true" appended.
	 */
	String urlDeleteFriends = BuildConfig.SERVER + "/deletefriends.php";
	String usermail;
	Handler handler;
	ProgressDialog progressDialog;
	/**
	 * Menu item ids that tell onContextItemSelected whether a friend link or a pending request was
	 * long-pressed.
	 */
	private static final int DELETE_Friend_ID = 1;
	private static final int DELETE_Request_ID = 2;
	/**
	 * One dialog is shared by both delete kinds; each selection resets its message, icon and
	 * buttons before showing it.
	 */
	AlertDialog alertDialog_delete;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_friend);

		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		flag = false;
		db = new DBAdapter(this);
		final MyPlaces myPlaces = new MyPlaces();
		usermail = prefs.getString("UserMail", "");
		
		// Starts as an empty array rather than null; the background thread replaces it with the
		// server's list.
		pending = new String[0];
        
        // confirmation dialog for deleting a link or a request
        alertDialog_delete = new AlertDialog.Builder(this).create();
        
		/**
		 * get list of friends via service
		 */
		list = (ListView) findViewById(android.R.id.list);
		list.setItemsCanFocus(false);
		list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		registerForContextMenu(getListView());
		noFriends = (TextView) findViewById(R.id.noFriends);
		
		progressDialog = ProgressDialog.show(ListFriends.this,
    			"", getResources().getString(R.string.loading_waiting), true);
		// Network calls run off the UI thread; a null friends reply becomes empty arrays so the
		// handler's length checks still work.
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
				pending = pendingFriends(myPlaces);
				// The Handler runs on the UI thread, so all view changes happen there rather than
				// in this thread.
				handler.sendEmptyMessage(0);
			}
		};
		handler = new Handler(){
			@Override
			public void handleMessage(Message msg){
				progressDialog.dismiss();	
				// The placeholder text shows only when both lists are empty; the adapter is still
				// set below either way.
				if(array.length == 0 & pending.length == 0){
					noFriends.setVisibility(View.VISIBLE);
					list.setVisibility(View.INVISIBLE);
				}
					fillFriends(array);
			}
		};
		// handler is assigned before the thread starts, so run() never sees it unset.
		thread.start();
	}
	

	// resets the request state when the back key is pressed
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		// Before the default back handling, the stored request state is reset to "none" in the
		// local database.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			db.open();
			db.updateRequest("none");
			db.close();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	  @Override
	  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
	    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
	    // Rows 1 to array.length are friends (index position-1); later rows are requests, one row
	    // further on. With 3 friends, position 2 gives array[1] and position 5 gives
	    // pending[5-2-3] = pending[0].
	    if(info.position < array.length +1){
	    	menu.setHeaderTitle(array[info.position-1]);
	    	menu.add(0, DELETE_Friend_ID, 0, "Delete link");
	    	
	    }else{
	    	menu.setHeaderTitle(pending[info.position-2-array.length]);
	    	menu.add(0, DELETE_Request_ID, 0, "Delete request");
	    }
	  }
	
	  @Override
	  public boolean onContextItemSelected(final MenuItem item) {
	    final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
	    switch (item.getItemId()) {
	        case DELETE_Friend_ID:
	        	alertDialog_delete.setMessage(getResources().getString(R.string.delete_link_message));
	            alertDialog_delete.setTitle(getResources().getString(R.string.delete));
	            alertDialog_delete.setIcon(R.drawable.ic_dialog_alert_holo_light);
	            alertDialog_delete.setCancelable(false);
	            alertDialog_delete.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
	             	public void onClick(DialogInterface dialog, int id) {
	             		// The friend's mail is looked up with the same position-1 offset used for
	             		// the menu title.
	             		new deleteLinks().execute(new String[]{arraymails[info.position-1]});
	             	}
	            });
	            alertDialog_delete.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.Cancel), new DialogInterface.OnClickListener() {
	             	public void onClick(DialogInterface dialog, int id) {
	             		dialog.cancel();
	             	}
	            });
	            alertDialog_delete.show();
	            return true;
	            
	        case DELETE_Request_ID:
	        	alertDialog_delete.setMessage(getResources().getString(R.string.delete_request));
	            alertDialog_delete.setTitle(getResources().getString(R.string.delete));
	            alertDialog_delete.setIcon(android.R.drawable.ic_dialog_alert);
	            alertDialog_delete.setCancelable(false);
	            alertDialog_delete.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
	             	public void onClick(DialogInterface dialog, int id) {
	             		// pending already holds mails, so the request entry itself is sent for
	             		// deletion.
	             		new deleteLinks().execute(new String[]{pending[info.position-2-array.length]});
	             	}
	            });
	            alertDialog_delete.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.Cancel), new DialogInterface.OnClickListener() {
	             	public void onClick(DialogInterface dialog, int id) {
	             		dialog.cancel();
	             	}
	            });
	            alertDialog_delete.show();
	            return true;
	    }
	    return super.onContextItemSelected(item);
	  }

	
	/**
	 * Sends {"friends":[{"friendmail":mail}],"usermail":usermail} as a JSON POST; the server's
	 * reply text is read as the number of rows deleted.
	 */
	private class deleteLinks extends AsyncTask<String, Void,  String>{
		@Override
		protected String doInBackground(String... params) {
			
		JSONArray friendsMailsDelete = new JSONArray();
		JSONObject jsonfriend = new JSONObject();
		try {
			jsonfriend.put("friendmail", params[0]);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		friendsMailsDelete.put(jsonfriend);
		
		JSONObject json = new JSONObject();
		try {
			json.put("friends", friendsMailsDelete);
			json.put("usermail", usermail);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String responseweb = null;
		try {
			HttpPost httpost = new HttpPost("");
			HttpClient httpclient = new DefaultHttpClient();
			// A malformed URL lands in URISyntaxException, which leaves responseweb null and so
			// returns "0".
			URI uri = new URI(urlDeleteFriends + "?data=true");
			httpost.setURI(uri);
			StringEntity se = new StringEntity(json.toString());
			httpost.setEntity(se);
			httpost.setHeader("Accept", "application/json");
			httpost.setHeader("Content-type", "application/json");
			ResponseHandler<String> responseHandler = new BasicResponseHandler();
			responseweb = httpclient.execute(httpost, responseHandler);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		// no response on failure: report nothing deleted
		return responseweb != null ? responseweb : "0";
		}
		
		protected void onPostExecute(String result) {
			// A positive count reloads the screen by calling onCreate(null), which fetches both
			// lists again and rebuilds the adapter.
			if(Integer.parseInt(result)>0){
				onCreate(null);
			}
			super.onPostExecute(result);
		}
	}
	
	
	
	
	/**
	 * Builds the same request body as deleteLinks but sends it on the calling thread through
	 * SettingsFriends with MyPlaces' URL, and does not refresh the list.
	 */
	public void deleteLink(String contactInfo){
		JSONArray friendsMailsDelete = new JSONArray();
		JSONObject jsonfriend = new JSONObject();
		try {
			jsonfriend.put("friendmail", contactInfo);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		friendsMailsDelete.put(jsonfriend);
		
		JSONObject json = new JSONObject();
		try {
			json.put("friends", friendsMailsDelete);
			json.put("usermail", usermail);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		SettingsFriends setting = new SettingsFriends();
		MyPlaces myplace = new MyPlaces();
		try {
			setting.deleteFriendsWeb(myplace.urlDeleteFriends, "?data=true", json);
			// the result is not used
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The friends section is always added, even when empty, and the requests section only when it
	 * has entries; the context-menu offsets follow this layout.
	 */
	public void fillFriends(String [] data_display){
		SeparatedListAdapter friendsAdapter = new SeparatedListAdapter(this.getBaseContext());
		friendsAdapter.addSection(getResources().getString(R.string.Friends_Title), new ArrayAdapter<String>(this.getBaseContext(), R.layout.list_item, data_display));
		if(pending != null && pending.length > 0){
			friendsAdapter.addSection(getResources().getString(R.string.request_no_reply), new ArrayAdapter<String>(this.getBaseContext(), R.layout.list_item_small, pending));
		}
		list.setAdapter(friendsAdapter);
	}
	
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onStop() {
		super.onStop();		
	}
	
	// takes array from friends of Web server	
	public JSONArray listFriends(MyPlaces myPlaces){
		// The mail is URL-encoded so characters such as '@' and '+' survive in the query string.
		return myPlaces.callWebPage(myPlaces.urlRequest, "?do=listFriends&username=" + Uri.encode(usermail) ); 			
	}
	
	public void fillArrays(){
	    // array full of all friends usernames	    
	    // Array full of emails
			// fill in the arrays
			for (int i = 0; i<jsonarr.length(); i++){
				try {
					//First Letter of username in caps
					array[i] = jsonarr.getJSONObject(i).getString("username").substring(0, 1).toUpperCase()+jsonarr.getJSONObject(i).getString("username").substring(1).toLowerCase();
					arraymails[i]= jsonarr.getJSONObject(i).getString("usermail");
				} catch (JSONException e) {
					// On a parse failure this entry stays null while the loop goes on with the
					// next one.
					e.printStackTrace();
				}
			}
	    
	}
	
	public String [] pendingFriends (MyPlaces myPlaces){
		// The local array shadows the field; a null reply yields an empty array, never null.
		JSONArray jsonarray = myPlaces.callWebPage(myPlaces.urlRequest, "?do=listPendingFriends&username=" + Uri.encode(usermail));
	    String [] array;
        if(jsonarray != null){
	    array = new String[jsonarray.length()]; 
			for (int i=0; i<jsonarray.length(); i++){
				try {
					// Only the friendmail value is kept for each pending request.
					array[i] = jsonarray.getJSONObject(i).getString("friendmail");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
        }else{
	    array = new String[0]; 
        } 
        return array;
	}

	/**
	 *  for the Actionbar
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_list_friends, menu);
		return true;
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
	        case R.id.add_friend_btn:
	        	// Opens SearchFriends on top of this screen.
	        	Intent i = new Intent(this, SearchFriends.class);
				startActivity(i);
				return true;
			default:
				return super.onOptionsItemSelected(item);
        }
    }
}

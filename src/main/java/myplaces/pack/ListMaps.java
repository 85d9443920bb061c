/*
 * Lists the user's maps fetched from the server, with an action-bar entry that opens CreateMap.
 * onCreate records whether an active network exists. fillList then posts the user's mail as JSON
 * to the maps endpoint off the UI thread. Back on the UI thread, the reply is parsed into a
 * JSONArray and shown through mapsJSONAdapter.
 */
package myplaces.pack;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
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

public class ListMaps extends ListActivity implements AdapterView.OnItemSelectedListener {
	private boolean connected;
	private ListView list;
	private JSONArray mapsInfo;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_maps);

		// The list and the connected flag must be set before the task starts, because the task
		// reads the flag and later writes to list.
		initVariables();	
		
		new fillList().execute(connected);
		
	}

	// for the Actionbar	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_list_maps, menu);
		return true;
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
	        case R.id.add_maps_btn:
	        	Intent i = new Intent(this, CreateMap.class);
				startActivity(i);
				return true;
			default:
				return super.onOptionsItemSelected(item);
        }
    }

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
	}
	
	@Override
	public void onNothingSelected(AdapterView<?> parent) {		
	}

	private void initVariables(){
		list = (ListView) findViewById(android.R.id.list);
		list.setItemsCanFocus(false);
		list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		
		// Checked once at creation; the task does not check the network again.
		connected = isNetworkAvailable();
	}
	
	private class fillList extends AsyncTask<Boolean, Void, String>{

		@Override
		protected String doInBackground(Boolean... params) {
			// params[0] is the connected flag; without a network no request is made, and "no
			// connection" later fails parsing, so the connection-error toast appears.
			if(params[0]){
				final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ListMaps.this);
				// If no mail is stored, the user-hint string resource is sent in its place.
				String usermail = prefs.getString("UserMail", getString(R.string.userhint_account));
				String responseWeb = null;
					HttpPost httpost = new HttpPost("");
					HttpClient httpclient = new DefaultHttpClient();
					try {
						JSONObject json = new JSONObject();
						json.put("usermail", usermail);
						StringEntity se = new StringEntity(json.toString());
						httpost.setEntity(se);
						httpost.setHeader("Accept", "application/json");
						httpost.setHeader("Content-type", "application/json");						
												
						URI uri = new URI(BuildConfig.SERVER + "/app/v5_3/getMaps.php");
						httpost.setURI(uri);
						ResponseHandler<String> responseHandler = new BasicResponseHandler();
						// BasicResponseHandler returns the body for success statuses and throws
						// for status 300 or above, which lands in the ClientProtocolException
						// branch.
						responseWeb = httpclient.execute(httpost, responseHandler);
					} catch (URISyntaxException e1){
						// Every failure returns a plain error string instead of JSON.
						// onPostExecute then fails to parse it, shows a connection error and leaves the list as it was.
						responseWeb = "error URI";
					}catch (JSONException e) {
						responseWeb = "error JSON";
						e.printStackTrace();
					} catch (UnsupportedEncodingException e) {
						responseWeb = "error Encoding";
						e.printStackTrace();
					} catch (ClientProtocolException e) {
						responseWeb = "error ClientProtocolException";
						e.printStackTrace();
					} catch (IOException e) {
						responseWeb = "error IOException";
						e.printStackTrace();
					}
				return responseWeb;
			} else {
				return "no connection";
			}
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// A literal "[]" reply leaves the list without an adapter, and no toast is shown.
			if(!result.equals("[]")){
				try {
					mapsInfo = new JSONArray(result);
					mapsJSONAdapter info = new mapsJSONAdapter(getBaseContext(), mapsInfo);
					list.setAdapter(info);
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(ListMaps.this, R.string.connection_error, Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
	
    /**
     *  check the network connection
     */
	private boolean isNetworkAvailable() {
		ConnectivityManager connectMgr = (ConnectivityManager) 
				getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectMgr.getActiveNetworkInfo();
		// Returns true whenever an active network object exists; its connection state is not
		// checked.
		return networkInfo != null;
	}

}

/*
 * Lets the user create a shareable map. A place picked from a Places autocomplete is looked up for
 * its viewport, which frames a square map. The accept menu item then sends the visible region,
 * name, description, friends flag and chosen tags as JSON to the app server. getPlaceDetail must
 * finish and run initMap before accept does anything; until then a toast asks for a place. The
 * JSON is kept in jsonMap and passes from the menu handler to the tag dialog and then to getLink,
 * whose reply gives a map id that is shared through an email chooser.
 */
package myplaces.pack;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;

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

public class CreateMap extends FragmentActivity {

	/**
	 * Request body built on accept. The tag dialog adds its "tags" array and getLink posts it, so
	 * it must be set before getLink runs.
	 */
	JSONObject jsonMap;

	ProgressDialog pDialog;

	/**
	 * Null until initMap first runs after a place lookup; accept checks it to know whether a
	 * region has been chosen.
	 */
	GoogleMap mapViewDescription;

	/**
	 * Viewport of the picked place, set by getPlaceDetail.onPostExecute just before initMap reads
	 * it.
	 */
	private LatLngBounds latlngmap;
	private LatLng sw;
	private LatLng ne;

	DBAdapter db;

	/**
	 * Kept as a field because the neutral button's listener reads the checked rows from this
	 * dialog's list view, which is only possible after create() assigns it.
	 */
	AlertDialog alertTags;
	AlertDialog.Builder alertTagsBuilder;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.map_creation);

		initInfo();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	public void initInfo(){
		AutoCompleteTextView autoCompView = (AutoCompleteTextView) findViewById(R.id.add_map_search_autocomplete);
		final PlacesAutoCompleteAdapter adapter = new PlacesAutoCompleteAdapter(this, R.layout.list_item);
		autoCompView.setAdapter(adapter);
		autoCompView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					// The "reference" is taken from the adapter's resultArray at the clicked row's
					// position, so the list and the array must stay in step.
					String reference = adapter.resultArray.getJSONObject(position).getString("reference");
					// The lookup runs off the UI thread, and its result moves the map in
					// onPostExecute.
					new getPlaceDetail().execute(new String[] {reference});
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});

		CheckedTextView chkBox = (CheckedTextView) findViewById(R.id.checked_TV_map_create);
		// CheckedTextView does not flip its own state on click, so this listener toggles it; the
		// checked state is later sent as "friends".
		chkBox.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				((CheckedTextView) v).toggle();
			}
		});

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflate = getMenuInflater();
		inflate.inflate(R.menu.menu_map_creation, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean flag = false;
		switch(item.getItemId()){
		case R.id.accept_map_creation:
			if(mapViewDescription == null){
				Toast.makeText(this, R.string.label_search_place, Toast.LENGTH_SHORT).show();
				return true;
			}
			// The region actually on screen is what gets saved, not the place's viewport, so
			// panning or zooming after the lookup changes the map's bounds.
			LatLngBounds latlngbounds = mapViewDescription.getProjection().getVisibleRegion().latLngBounds;

			Double ne_lat = latlngbounds.northeast.latitude;
			Double ne_lng = latlngbounds.northeast.longitude;
			Double sw_lat = latlngbounds.southwest.latitude;
			Double sw_lng = latlngbounds.southwest.longitude;

			EditText nameET = (EditText) findViewById(R.id.map_name_creation);
			String name = nameET.getText().toString();

			EditText descET = (EditText) findViewById(R.id.add_map_description_et);
			String description = descET.getText().toString();

			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			// Falls back to the account hint string when no mail is saved.
			String usermail = prefs.getString("UserMail", getString(R.string.userhint_account));

			jsonMap = new JSONObject();

			try {
				jsonMap.put("usermail", usermail);
				jsonMap.put("nelat", ne_lat);
				jsonMap.put("nelng", ne_lng);
				jsonMap.put("swlat", sw_lat);
				jsonMap.put("swlng", sw_lng);
				jsonMap.put("name", name);
				jsonMap.put("description", description);

				CheckedTextView check = (CheckedTextView) findViewById(R.id.checked_TV_map_create);
				jsonMap.put("friends", check.isChecked());

			} catch (JSONException e1) {
				e1.printStackTrace();
			}

			db = new DBAdapter(this);
			db.open();

			// The tag dialog appears only when stored places fall inside the region. With zero
			// places nothing is sent, and the item simply reports the event as handled.
			if(db.numberPlacesBound(ne_lat, ne_lng, sw_lat, sw_lng) >0){
				final String[] tagsInBound = db.tagsInBound(ne_lat, ne_lng, sw_lat, sw_lng);
				alertTagsBuilder = new AlertDialog.Builder(this);
				alertTagsBuilder.setTitle(R.string.map_title_alert);
				// No checked array is passed, so every tag starts unchecked.
				alertTagsBuilder.setMultiChoiceItems(tagsInBound, null, null);
				// Neutral sends only the tags whose rows are checked; for example, tags [a, b, c]
				// with only b checked gives tags [{tag: b}].
				alertTagsBuilder.setNeutralButton(R.string.map_alert_neutral, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						JSONArray tags = new JSONArray();
						for(int i = 0; i < tagsInBound.length; i++){
							if(alertTags.getListView().isItemChecked(i)){
								JSONObject temp = new JSONObject();
								try {
									temp.put("tag", tagsInBound[i]);
									tags.put(temp);
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}
						try {
							jsonMap.put("tags", tags);
							new getLink().execute(new Boolean[]{false});
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});

				// Positive ignores the check marks and sends every tag in the region.
				alertTagsBuilder.setPositiveButton(R.string.map_alert_positive, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						JSONArray tags = new JSONArray();
						for(int i = 0; i < tagsInBound.length; i++){
							JSONObject temp = new JSONObject();
							try {
								temp.put("tag", tagsInBound[i]);
								tags.put(temp);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}	
						try {
							jsonMap.put("tags", tags);
							new getLink().execute(new Boolean[]{false});
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});

				// Negative closes the dialog without sending anything.
				alertTagsBuilder.setNegativeButton(R.string.none, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

				alertTags = alertTagsBuilder.create();
				alertTags.show();
			}
			// The database is closed here, before any button is pressed, so the listeners rely
			// only on the tagsInBound array.
			db.close();

			flag = true;
			break;
		default: 
			flag = super.onOptionsItemSelected(item);
			break;
		}
		return flag;
	}

	public void initMap(){

		LinearLayout mapFrag = (LinearLayout) findViewById(R.id.ll_frag_map_creation);
		Display display = getWindowManager().getDefaultDisplay();
		int widthMap = display.getWidth();

		// Makes the map container a square whose side equals the screen width.
		mapFrag.setLayoutParams(new LinearLayout.LayoutParams(widthMap, widthMap));
		mapFrag.setVisibility(View.VISIBLE);

		if(mapViewDescription == null)
			mapViewDescription = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map_creation)).getMap();

		// Passing the width and height lets newLatLngBounds fit the viewport before the map
		// fragment has been laid out; padding is 0.
		mapViewDescription.moveCamera(CameraUpdateFactory.newLatLngBounds(latlngmap, widthMap, widthMap, 0));
	}

	/**
	 * Collects each friend's "usermail". An empty input gives an empty array, and an entry without
	 * that key becomes "unknow"; for example, [{usermail: a}, {}] gives [a, unknow].
	 */
	public String[] createArray(JSONArray json){
		String[] array = new String[0];
		if(json.length() > 0){
			array = new String[json.length()];
			for(int i = 0; i< json.length(); i++){
				try {
					array[i] = json.getJSONObject(i).getString("usermail");
				} catch (JSONException e) {
					array[i] = "unknow";
				}
			}
		}
		return array;
	}


	/**
	 * Posts jsonMap to the server and turns the reply into a share email; result stays null on any
	 * failure.
	 */
	private class getLink extends AsyncTask<Boolean, Void, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog = new ProgressDialog(CreateMap.this);
			pDialog.setMessage(getResources().getString(R.string.loading_waiting));
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(false);
		}

		@Override
		protected String doInBackground(Boolean... params) {
			// Create a new HttpClient and Post Header
			HttpClient httpclient = new DefaultHttpClient();
			String result = null;

			try {
				URI uri = new URI(BuildConfig.SERVER + "/app/v5_3/create_map.php");

				HttpPost httpost = new HttpPost("");
				httpost.setURI(uri);

				//passes the map JSON to a string entity
				StringEntity se = new StringEntity(jsonMap.toString());

				//sets the post request as the resulting string
				httpost.setEntity(se);
				//sets a request header so the page receving the request
				//will know what to do with it
				httpost.setHeader("Accept", "application/json");
				httpost.setHeader("Content-type", "application/json");

				// Create a response handler
				ResponseHandler<?> responseHandler = new BasicResponseHandler();
				// BasicResponseHandler returns the body as a string and throws for a status of 300
				// or more. That exception falls into the ClientProtocolException catch and leaves
				// result null.
				String response = (String) httpclient.execute(httpost, responseHandler);
				Log.d("getLink", response.toString());
				result = response.toString();

			} catch (URISyntaxException e) {

			} catch (UnsupportedEncodingException e) {

			} catch (ClientProtocolException e) {

			} catch (IOException e) {

			}
			return result;
		}

		@Override
		protected void onPostExecute (String result){
			super.onPostExecute(result);
			// Null covers URI, encoding, protocol and I/O failures alike.
			if(result == null){
				Toast.makeText(CreateMap.this, R.string.connection_error, Toast.LENGTH_SHORT).show();
				return;
			}

			// The name is read from the field again, so edits made while the request runs appear
			// in the email.
			EditText nameET = (EditText) findViewById(R.id.map_name_creation);
			String name = nameET.getText().toString();

			try {
				JSONObject json = new JSONObject(result);

				Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
				String text = getResources().getString(R.string.share_map_text1) +
						name + 
						getResources().getString(R.string.share_map_text2) +
						json.getString("mapid") +
						getResources().getString(R.string.share_map_text3);

				// The reply's "friends" is either a value ending in "none" or an array of objects
				// that carry usermail. Only the array form fills the recipients, and an empty
				// array leaves them unset.
				if(!json.get("friends").toString().endsWith("none")){
					JSONArray jarrayFriends = json.getJSONArray("friends");
					String arrayEmails[] = createArray(jarrayFriends);
					if(arrayEmails.length > 0)
						emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, arrayEmails);
				}

				emailIntent.setType("message/rfc822");
				emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources().getString(R.string.share_map_title));
				emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);

				// Request code 1 brings the outcome back to onActivityResult.
				startActivityForResult(Intent.createChooser(emailIntent, "Email"), 1);

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Fetches place details for a suggestion's reference and frames the map on the returned
	 * viewport.
	 */
	public class getPlaceDetail extends AsyncTask<String, Void, String> {


		@Override
		protected String doInBackground(String... params) {
			String jsonResult = null;
			String idPlace = params[0];
			StringBuilder stringBuilder = new StringBuilder();
			try {
				// Results come back in the device's language, and the reference is appended
				// exactly as given.
				URL url = new URL(BuildConfig.PLACES + "/maps/api/place/details/json?reference="+idPlace+"&"+"sensor=true&"+"key="+"YOUR_PLACES_API_KEY&"+"language="+Locale.getDefault().getLanguage());

				URLConnection urlConnection = url.openConnection();
				BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()), 8);

				String inputLine;
				// Lines are joined without separators, which does not affect the JSON parse.
				while ((inputLine = bufferedReader.readLine()) != null) {
					stringBuilder.append(inputLine);
				}
				bufferedReader.close();
				return stringBuilder.toString();

			} catch (MalformedURLException me) {
				me.printStackTrace();
			} catch (UnsupportedEncodingException ue) {
				ue.printStackTrace();
			} catch (IOException ie) {
				ie.printStackTrace();
			}
			// Reached only after an exception, so the null result tells onPostExecute to do
			// nothing.
			return jsonResult;
		}

		@Override
		protected void onPostExecute (String result){

			if(result != null){
				try {
					JSONObject json = new JSONObject(result);
					// Expects result.geometry.viewport; a missing key throws JSONException and the
					// map stays as it was.
					JSONObject viewport = json.getJSONObject("result")
							.getJSONObject("geometry")
							.getJSONObject("viewport");

					sw = new LatLng(viewport.getJSONObject("southwest").getDouble("lat"), viewport.getJSONObject("southwest").getDouble("lng"));
					ne = new LatLng(viewport.getJSONObject("northeast").getDouble("lat"), viewport.getJSONObject("northeast").getDouble("lng"));


					// LatLngBounds takes southwest first, then northeast.
					latlngmap = new LatLngBounds(sw, ne);
					initMap();

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// A cancelled chooser or send shows a notice whose buttons only close it; other results
		// are ignored.
		if(resultCode == RESULT_CANCELED){
			AlertDialog.Builder alertBuild = new AlertDialog.Builder(this);
			alertBuild.setTitle(R.string.no_mail_dialog_title);
			alertBuild.setMessage(R.string.no_mail_dialog_message);

			alertBuild.setPositiveButton(R.string.no_mail_dialog_ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {

				}
			});

			alertBuild.setNegativeButton(R.string.no_mail_dialog_cancel, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {

				}
			});
			alertBuild.show();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

}
